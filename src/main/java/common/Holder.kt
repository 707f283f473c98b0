package common

/**
 * A pair of values that are set one by one.
 */
class Holder {
    var first: Any? = null
    var second: Any? = null
}
