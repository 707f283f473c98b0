package billing

import org.json.JSONObject

/**
 * One in-app product as the store's product details query describes it, from its JSON:
 * "productId", "title", "price" and "offerToken".
 */
class ProductInfo(json: String) {
    private val json = JSONObject(json)
    @JvmField val productId: String = this.json.optString("productId")
    @JvmField val title: String = this.json.optString("title")
    private val offer = Offer(this.json.optString("price"), this.json.optString("offerToken"))

    /** The one-time offer that the product is sold by. */
    class Offer(@JvmField val price: String, val offerToken: String)

    fun getPriceInfo() = offer

    /** The offer, or null when the store gave no token to buy it with. */
    fun offerDetails(): Offer? = if (offer.offerToken.isEmpty()) null else offer
}
