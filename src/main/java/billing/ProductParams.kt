package billing

import common.Holder

/**
 * The product to buy: the holder's first is its ProductInfo, its second the offer token.
 */
class ProductParams(params: Holder) {
    val details = params.first as ProductInfo
    val offerToken = params.second as String
}
