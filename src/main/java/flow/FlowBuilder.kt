package flow

import billing.OptionsBuilder
import billing.ProductParams
import com.android.billingclient.api.SkuDetails
import common.Holder

/**
 * The product that a purchase flow buys, given by its product details or by its SKU details.
 */
class FlowBuilder {
    var updateParams: OptionsBuilder? = null
    var skuDetails: List<SkuDetails>? = null
    var productParamsList: List<ProductParams>? = null

    /** The product id (first) and the offer token (second, null on the SKU path) to buy. */
    fun build() = Holder().apply {
        val product = productParamsList?.firstOrNull()
        if (product != null) {
            first = product.details.productId
            second = product.offerToken
        } else {
            first = skuDetails!![0].b.optString("productId")
        }
    }
}
