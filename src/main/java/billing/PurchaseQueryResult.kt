package billing

import android.os.Bundle
import com.android.billingclient.api.Purchase
import com.android.vending.billing.IInAppBillingService

/**
 * The answer to a purchases query or a purchase.
 */
class PurchaseQueryResult(val result: ResponseResult, val purchases: List<Purchase>) {
    companion object {
        /** Reads a purchases bundle from the store. */
        fun from(answer: Bundle): PurchaseQueryResult {
            val json = answer.getStringArrayList(IInAppBillingService.PURCHASES).orEmpty()
            val signatures = answer.getStringArrayList(IInAppBillingService.SIGNATURES).orEmpty()
            val result = ResponseResult(answer.getInt(IInAppBillingService.CODE), answer.getString(IInAppBillingService.MESSAGE, ""))
            return PurchaseQueryResult(result, json.indices.map { Purchase(json[it], signatures[it]) })
        }
    }
}
