package billing

import compat.DeferredCallback

/**
 * Asks the store for the owned in-app purchases and completes [callback] from the worker thread,
 * on every path, since the caller may be blocking the main thread while it waits.
 */
class PurchasesQueryTask(private val client: ClientImpl, private val callback: DeferredCallback) : Runnable {
    override fun run() {
        val answer = try {
            PurchaseQueryResult.from(client.service!!.getPurchases())
        } catch (e: Exception) {
            PurchaseQueryResult(Results.serviceDisconnected, emptyList())
        }
        callback.complete(answer.result, answer.purchases)
    }
}
