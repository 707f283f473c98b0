package billing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import common.Holder

/**
 * Turns the store's PURCHASES_UPDATED broadcasts into [listener]'s onPurchasesUpdated. [owner] is
 * the client's pair of the context it is registered with and this receiver.
 */
class UpdatesReceiver(private val listener: PurchasesListener, val owner: Holder) : BroadcastReceiver() {
    var registered = false

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.android.vending.billing.PURCHASES_UPDATED") {
            val answer = PurchaseQueryResult.from(intent.extras!!)
            listener.onPurchasesUpdated(answer.result, answer.purchases)
        }
    }
}
