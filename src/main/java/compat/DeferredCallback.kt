package compat

import android.util.Log
import billing.PurchaseQueryResult
import billing.ResponseResult
import com.android.billingclient.api.Purchase
import coroutines.DeferredValue

/**
 * Completes [deferred] with a purchases query's answer; [tag] names the request in the log.
 */
class DeferredCallback(private val deferred: DeferredValue, private val tag: Int) {
    fun complete(result: ResponseResult, purchases: List<Purchase>) {
        if (result.code != 0) {
            Log.w("DeferredCallback", "request $tag: ${result.code} ${result.message}")
        }
        deferred.complete(PurchaseQueryResult(result, purchases))
    }
}
