package billing

/**
 * One request parameter: [kind] 0 is a purchase token to consume, 1 a product id to query.
 */
class ParamsBuilder(val kind: Int) {
    var value: String? = null
}
