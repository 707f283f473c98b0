package billing

/**
 * A product details query.
 */
class ProductQuery {
    var products: List<ProductEntry> = emptyList()
}
