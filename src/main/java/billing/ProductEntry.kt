package billing

/**
 * One in-app product of a product details query.
 */
class ProductEntry(params: ParamsBuilder) {
    val productId: String = params.value!!
}
