package tasks

import billing.ClientImpl
import compat.DeferredCallback
import dalnorix.DetailsCallback

/**
 * Answers a request whose worker did not end in time, with the client's timeout result: [kind] 1
 * product details (an empty list), 2 SKU details (null), 3 purchases query (an empty list).
 * [interrupt] tells whether the late worker's thread is interrupted.
 */
class TimeoutTask(private val client: ClientImpl, private val kind: Int, private val callback: Any, val interrupt: Boolean) : Runnable {
    override fun run() {
        val result = client.timeoutResult()
        when (kind) {
            1 -> (callback as DetailsCallback<*>).onProductDetails(result, emptyList())
            2 -> (callback as DetailsCallback<*>).onSkuDetails(result, null)
            3 -> (callback as DeferredCallback).complete(result, emptyList())
        }
    }
}
