package billing

import android.app.Activity
import common.Holder

/**
 * The billing requests that answer through a listener.
 */
interface Client {
    /** Consumes the purchase whose token is [params]' value; the answer goes to [listener]. */
    fun consume(params: ParamsBuilder, listener: ConsumeListener)

    /** Buys the product of [params] (see FlowBuilder.build); the answer is a PURCHASES_UPDATED broadcast. */
    fun launchFlow(activity: Activity, params: Holder)
}
