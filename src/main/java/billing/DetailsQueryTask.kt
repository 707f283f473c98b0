package billing

import com.android.billingclient.api.SkuDetails
import dalnorix.DetailsCallback

/**
 * Asks the store for product details ([kind] 1, [params] a ProductQuery) or SKU details ([kind] 0,
 * [params] the product ids) on the worker thread, and answers [callback] on the main looper.
 */
class DetailsQueryTask(
    private val client: ClientImpl,
    params: Any,
    callback: DetailsCallback<*>,
    private val kind: Int
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    private val callback = callback as DetailsCallback<Any>
    private val productIds = if (kind == 1) (params as ProductQuery).products.map { it.productId } else (params as List<*>).map { it as String }

    override fun run() {
        val list = try {
            if (kind == 1) client.service!!.getProductDetails(productIds).map { ProductInfo(it) }
            else client.service!!.getSkuDetails(productIds).map { SkuDetails(it) }
        } catch (e: Exception) {
            null
        }
        val result = if (list == null) Results.serviceDisconnected else Results.ok
        client.handler().post {
            if (kind == 1) callback.onProductDetails(result, list ?: emptyList()) else callback.onSkuDetails(result, list)
        }
    }
}
