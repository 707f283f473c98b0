package dalnorix

import billing.ResponseResult
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hands a details query's answer to [func] as the response code and the list. It answers once: an
 * answer that comes after a timeout has answered is dropped.
 */
class DetailsCallback<T>(private val func: (Int, List<T>?) -> Unit) {
    private val answered = AtomicBoolean()

    fun onProductDetails(result: ResponseResult, list: List<T>?) = onSkuDetails(result, list)

    fun onSkuDetails(result: ResponseResult, list: List<T>?) {
        if (answered.compareAndSet(false, true)) {
            func(result.code, list)
        }
    }
}
