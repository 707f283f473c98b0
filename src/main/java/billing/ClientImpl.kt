package billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.vending.billing.IInAppBillingService
import com.google.android.gms.internal.play_billing.zzfb
import com.google.android.gms.internal.play_billing.zzff
import common.Holder
import tasks.TimeoutTask
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException

/**
 * The billing client. BillingImpl binds it to the Play Store's billing service through
 * [serviceConnection]; requests run on a worker thread and answer on the main looper, never inside
 * the call that asked.
 */
class ClientImpl(val context: Context, purchasesListener: PurchasesListener) : Client {
    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    var connectionState = 0
    val logger = Logger()
    /** The context that the updates receiver is registered with, and that receiver. */
    val broadcastManager = Holder()
    lateinit var serviceConnection: ClientConnection
    val libraryVersion = "1.0"
    /** Set on connection: whether the store answers product details queries. */
    var productDetailsSupported = false
    /** The bound store, set by [serviceConnection] while connected. */
    @Volatile var service: IInAppBillingService? = null
    private val worker = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    init {
        broadcastManager.first = context
        broadcastManager.second = UpdatesReceiver(purchasesListener, broadcastManager)
    }

    fun isReady() = connectionState == 2 && service != null

    /** Where answers and timeouts are posted: the main looper. */
    fun handler() = main

    fun timeoutResult() = if (connectionState == 0 || connectionState == 3) Results.serviceDisconnected else Results.timeout

    /**
     * Runs [task] on the worker thread. If it has not ended [timeoutMs] later, [handler] runs
     * [onTimeout] instead. Null when the worker takes no more tasks.
     */
    fun submit(task: Runnable, timeoutMs: Long, onTimeout: TimeoutTask, handler: Handler): Future<*>? {
        val future = try {
            worker.submit(task)
        } catch (e: RejectedExecutionException) {
            return null
        }
        handler.postDelayed({ if (future.cancel(onTimeout.interrupt)) onTimeout.run() }, timeoutMs)
        return future
    }

    override fun consume(params: ParamsBuilder, listener: ConsumeListener) {
        val token = params.value!!
        worker.execute {
            val result = try {
                ResponseResult(service!!.consume(token), "")
            } catch (e: Exception) {
                Results.serviceDisconnected
            }
            main.post { listener.onConsumeResponse(result, token) }
        }
    }

    override fun launchFlow(activity: Activity, params: Holder) {
        worker.execute {
            val answer = try {
                service!!.purchase(params.first as String, params.second as String?)
            } catch (e: Exception) {
                Bundle().apply {
                    putInt(IInAppBillingService.CODE, Results.serviceDisconnected.code)
                    putString(IInAppBillingService.MESSAGE, Results.serviceDisconnected.message)
                }
            }
            val intent = Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(activity.packageName)
            main.post { activity.sendBroadcast(intent.putExtras(answer)) }
        }
    }

    /** Writes the client's call records to the Android log. */
    class Logger {
        fun logSuccess(entry: zzff) = Log.v("BillingClient", entry.toString())

        fun logFailure(entry: zzfb) = Log.w("BillingClient", entry.toString())
    }
}
