package billing

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.android.vending.billing.IInAppBillingService

/**
 * The connection to the Play Store's billing service: it hands the bound store to [client] and
 * tells [listener] how setup ended.
 */
class ClientConnection(private val client: ClientImpl, private val listener: ConnectionListener) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        val service = IInAppBillingService.asInterface(binder)
        client.productDetailsSupported = service.isProductDetailsSupported
        client.service = service
        client.connectionState = 2
        listener.onBillingSetupFinished(Results.ok)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        client.service = null
        client.connectionState = 0
        listener.onBillingServiceDisconnected()
    }
}
