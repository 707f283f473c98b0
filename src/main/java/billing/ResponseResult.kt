package billing

/**
 * The outcome of a billing request: a response code (0 is OK) and its message.
 */
class ResponseResult(@JvmField val code: Int, @JvmField val message: String) {
    /** The message, under the name the listeners read it by. */
    val debugMessage: String get() = message

    class Builder {
        var responseCode = 0

        fun build() = ResponseResult(responseCode, "")
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
