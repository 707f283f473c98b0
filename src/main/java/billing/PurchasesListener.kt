package billing

import com.android.billingclient.api.Purchase

interface PurchasesListener {
    fun onPurchasesUpdated(billingResult: ResponseResult, purchases: List<Purchase>?)
}
