/*
 * Wraps a Play Billing client for a caller that starts an operation and later polls for its
 * outcome. Construction needs spActivity.ms_spActivity to be set first; it then binds to the Play
 * Store billing service and registers the purchase-update receiver. Query, purchase and consume
 * methods reset shared fields, submit work to the client, and let callbacks fill the detail lists,
 * m_purchases and m_Result. Callers poll the isFinished methods or read m_Result, whose code is
 * compared with OK. startPurchase uses the product-details path when isFeatureSupported reports
 * support and the SKU path otherwise, and consumePurchase first refreshes purchases synchronously
 * through updatePurchaseList.
 */
package dalnorix

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Build
import android.text.TextUtils
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.internal.play_billing.zzb
import com.google.android.gms.internal.play_billing.zzfb
import com.google.android.gms.internal.play_billing.zzff
import com.google.android.gms.internal.play_billing.zzfj
import com.google.android.gms.internal.play_billing.zzfw
import com.google.android.gms.internal.play_billing.zzm
import com.google.android.gms.internal.play_billing.zzu
import billing.Client
import billing.ClientConnection
import billing.ClientImpl
import billing.ConnectionListener
import billing.ConsumeListener
import billing.DetailsQueryTask
import billing.OptionsBuilder
import billing.ParamsBuilder
import billing.ProductEntry
import billing.ProductInfo
import billing.ProductParams
import billing.ProductQuery
import billing.PurchaseQueryResult
import billing.PurchasesListener
import billing.PurchasesQueryTask
import billing.ResponseResult
import billing.Results
import billing.UpdatesReceiver
import common.Holder
import compat.ContextHelper
import compat.DeferredCallback
import coroutines.DeferredValue
import coroutines.Runner
import flow.FlowBuilder
import logging.Logs
import tasks.TimeoutTask
import java.util.ArrayList
import java.util.HashSet

/**
 * Acts as the client's PurchasesListener and ConsumeListener, so purchase updates and consume
 * results from the client land in onPurchasesUpdated and onConsumeResponse.
 */
class BillingImpl<T> : PurchasesListener, ConsumeListener {
    companion object {
        /**
         * Success response code; the query and purchase callbacks and updatePurchaseList compare
         * received codes with this value.
         */
        const val OK = 0
    }

    /**
     * Set to false when querySkuDetailsBySkuList starts and to true by its callback, whatever the
     * response code; getSkuDetails returns null until it is true.
     */
    var skuDetailsQueryDone: Boolean = false
    /**
     * Set to false when queryProductDetailsByIdList starts and to true by its callback for any
     * response code; getProductDetails returns null until then.
     */
    var productDetailsQueryDone: Boolean = false
    
    /**
     * Written by the connection listener: true when setup finishes, false when the service
     * disconnects.
     */
    @JvmField var m_bIsLinkBillingService = false
    lateinit var m_billingClient : Client
    /**
     * Owned purchases. updatePurchaseList replaces them on an OK query, processPurchases replaces
     * them when a non-null list arrives, and startPurchase and consumePurchase clear them before
     * running.
     */
    @JvmField var m_purchases : MutableList<Purchase>? = null
    @JvmField var m_skudetails : SkuDetails? = null
    @JvmField var m_skudetailsList : MutableList<SkuDetails>? = null
    @JvmField var m_productDetails : ProductInfo? = null
    @JvmField var m_productDetailsList : MutableList<ProductInfo>? = null
    /**
     * One result slot shared by every operation. Each starter clears it, and the matching callback
     * or the setup listener writes it, so overlapping operations overwrite each other's outcome.
     */
    @JvmField var m_Result : ResponseResult? = null
    var m_productIds : List<String>? = null
    /**
     * True while a consume request is outstanding; isFinishedConsumePurchase needs it false and
     * m_Result set.
     */
    var m_entryConsume = false
    
    init {
        // A null activity reference throws here, before any client exists.
        val context = spActivity.ms_spActivity ?: throw IllegalArgumentException("Please provide a valid Context.")
        // The client gets this object as its purchases listener, which routes purchase updates to
        // onPurchasesUpdated.
        val client = ClientImpl(context, this)
        m_billingClient = client
        val stateListener = object : ConnectionListener {
            override fun onBillingSetupFinished(billingResult: ResponseResult) {

                // Every setup outcome, success or failure, arrives here, so only m_Result's code
                // tells them apart.
                this@BillingImpl.m_Result = billingResult
                this@BillingImpl.m_bIsLinkBillingService = true

                this@BillingImpl.getMTag()
                val debugMessage = billingResult.debugMessage
            }
            override fun onBillingServiceDisconnected() {
                this@BillingImpl.m_bIsLinkBillingService = false

                this@BillingImpl.getMTag()
            }
        }

        // Connects to the billing service; the listener receives the setup result
        if (client.isReady()) {
            // A client that is already ready reports OK synchronously without binding again.
            zzb.zzi("BillingClient", "Service connection is valid. No need to re-initialize.")
            val entry = zzff.zzv()
            entry.zzj(6)
            client.logger.logSuccess(entry.zzc() as zzff)
            stateListener.onBillingSetupFinished(Results.ok)
        } else {
            // Defaults to 1 and is overwritten by whichever binding step fails; it is logged only
            // when no bind happens.
            var reason = 1
            // State 1 is written further down right before binding, so seeing it here means a bind
            // is pending and the listener gets the connecting result instead.
            if (client.connectionState == 1) {
                zzb.zzj("BillingClient", "Client is already in the process of connecting to billing service.")
                val result = Results.clientConnecting
                client.logger.logFailure(Logs.failure(37, 6, result))
                stateListener.onBillingSetupFinished(result)
            } else if (client.connectionState == 3) {
                zzb.zzj("BillingClient",
                    "Client was already closed and can't be reused. Please create another instance.")
                val result = Results.serviceDisconnected
                client.logger.logFailure(Logs.failure(38, 6, result))
                stateListener.onBillingSetupFinished(result)
            } else {
                // Marks the connection as in progress before registering and binding; the unbound
                // path below resets it to 0.
                client.connectionState = 1
                val broadcastManager = client.broadcastManager
                val filter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
                filter.addAction("com.android.vending.billing.ALTERNATIVE_BILLING")
                val receiver = broadcastManager.second as UpdatesReceiver
                // The registered flag stops the receiver from being registered twice when setup
                // runs again on the same client.
                if (!receiver.registered) {
                    val receiverContext = broadcastManager.first as Context
                    val owner = receiver.owner
                    // On API 33 and above registration goes through ContextHelper with the same
                    // receiver and filter; older versions call Context.registerReceiver directly.
                    if (Build.VERSION.SDK_INT >= 33) {
                        ContextHelper.registerReceiver(receiverContext, owner.second as UpdatesReceiver, filter)
                    } else {
                        receiverContext.registerReceiver(owner.second as UpdatesReceiver, filter)
                    }
                    receiver.registered = true
                }
                zzb.zzi("BillingClient", "Starting in-app billing setup.")
                // ClientConnection receives the state listener, and the same connection object is
                // passed to bindService below.
                client.serviceConnection = ClientConnection(client, stateListener)
                val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                intent.setPackage("com.android.vending")
                // Only the first resolved service is examined; a null or empty result sets reason
                // 41.
                val services: List<ResolveInfo>? = client.context.packageManager.queryIntentServices(intent, 0)
                var bound = false
                if (services != null && !services.isEmpty()) {
                    val serviceInfo: ServiceInfo? = services[0].serviceInfo
                    if (serviceInfo != null) {
                        val packageName = serviceInfo.packageName
                        val name = serviceInfo.name
                        // The service must belong to com.android.vending and have a class name, or
                        // reason becomes 40 and nothing is bound. A null serviceInfo skips both
                        // checks and keeps reason 1.
                        if ("com.android.vending" == packageName && name != null) {
                            val component = ComponentName(packageName, name)
                            val bindIntent = Intent(intent)
                            bindIntent.component = component
                            // The client's library version travels with the bind request as the
                            // playBillingLibraryVersion extra.
                            bindIntent.putExtra("playBillingLibraryVersion", client.libraryVersion)
                            if (client.context.bindService(bindIntent, client.serviceConnection, 1)) {
                                zzb.zzi("BillingClient", "Service was bonded successfully.")
                                bound = true
                            } else {
                                zzb.zzj("BillingClient", "Connection to Billing service is blocked.")
                                reason = 39
                            }
                        } else {
                            zzb.zzj("BillingClient", "The device doesn't have valid Play Store.")
                            reason = 40
                        }
                    }
                } else {
                    reason = 41
                }
                // Any path that did not bind restores state 0, so a later setup goes through the
                // binding branch again. The listener then gets billingUnavailable with the
                // recorded reason, for example 39 when bindService refuses.
                if (!bound) {
                    client.connectionState = 0
                    zzb.zzi("BillingClient", "Billing service unavailable on device.")
                    val result = Results.billingUnavailable
                    client.logger.logFailure(Logs.failure(reason, 6, result))
                    stateListener.onBillingSetupFinished(result)
                }
            }
        }
    }

    /**
     * Consumes the purchase for one product id asynchronously; callers poll
     * isFinishedConsumePurchase and read m_Result. The purchase list is refreshed first by a
     * blocking updatePurchaseList call.
     */
    fun consumePurchase(productId: String) {

        this.m_productIds = listOf(productId)
        // Because the list is cleared first, a failed refresh leaves it null, getPurchase finds
        // nothing, and only the test-product branch can still consume.
        this.m_purchases = null
        this.m_Result = null

        this.updatePurchaseList()

        val purchase = getPurchase(productId)

        this.m_entryConsume = false

        if (purchase != null) {

            // A purchase whose purchaseState reads 4 is not consumed; a missing key defaults to 1
            // and proceeds.
            if (purchase.c.optInt("purchaseState", 1) != 4) {
                // The token comes from the token key and falls back to purchaseToken when that key
                // is absent.
                val purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"))

                purchaseToken ?: throw IllegalArgumentException("Purchase token must be set")

                val consumeParams = ParamsBuilder(0)
                consumeParams.value = purchaseToken

                this.m_billingClient.consume(consumeParams, this)

                // Set only after the request is handed to the client; onConsumeResponse clears it
                // again.
                this.m_entryConsume = true
            }
        }
        else {
            // With no matching purchase, the static test product is still consumed through a token
            // built from the package name, e.g. package com.example.app gives
            // inapp:com.example.app:android.test.purchased.
            if (productId == "android.test.purchased") {
                val packageName = spActivity.ms_spActivity.packageName
                val debugToken = "inapp:$packageName:$productId"

                val consumeParams = ParamsBuilder(0)
                consumeParams.value = debugToken

                this.m_billingClient.consume(consumeParams, this)

                this.m_entryConsume = true
            }
        }

        // When no consume request was sent, m_Result gets code 5 at once and m_entryConsume stays
        // false, so isFinishedConsumePurchase returns true immediately.
        if(!this.m_entryConsume) {
            val responseCode = 5
            val resultBuilder = ResponseResult.newBuilder()
            resultBuilder.responseCode = responseCode
            this.m_Result = resultBuilder.build()
        }
    }

    fun getMTag(): String { return "BillingImpl"; }

    fun getM_finished_productDetailsList(): Boolean { return productDetailsQueryDone; }
    fun getM_finished_skudetailsList(): Boolean { return skuDetailsQueryDone; }
    /**
     * Looks up cached details after queryProductDetailsByIdList. The done flag is part of the
     * match, so before the callback runs the result is null, and that null also overwrites
     * m_productDetails.
     */
    fun getProductDetails(productId: String): ProductInfo? {

        this.m_productDetails = this.m_productDetailsList?.firstOrNull {
            this.isFinishedQueryProductDetailsByIdList() && productId == it.productId
        }

        return this.m_productDetails
    }

    /**
     * Matches productId against the first element returned by each purchase's a(); the answer
     * reflects whatever the latest refresh or purchase update stored.
     */
    fun getPurchase(productId: String): Purchase? {

        return this.m_purchases?.firstOrNull() { productId == it.a().get(0) }
    }

    /**
     * Same lookup as getProductDetails for SkuDetails, reading the id from the productId key of
     * each entry's b and caching the match in m_skudetails.
     */
    fun getSkuDetails(productId: String): SkuDetails? {

        this.m_skudetails = this.m_skudetailsList?.firstOrNull {
            this.isFinishedQuerySkuDetailsBySkuList() && productId == it.b.optString("productId")
        }

        return this.m_skudetails
    }

    /**
     * Reports whether the connected client supports product details, and logs each outcome through
     * the client logger. startPurchase uses it to choose between the two purchase paths.
     */
    fun isFeatureSupported(): Boolean {

        val client = m_billingClient as ClientImpl

        val result: ResponseResult
        // A client that is not ready yields serviceDisconnected and therefore false, even if
        // product details would be supported once connected.
        if (!client.isReady()) {
            result = Results.serviceDisconnected
            if (result.code != 0) {
                client.logger.logFailure(Logs.failure(2, 5, result))
            } else {
                val entry = zzff.zzv()
                entry.zzj(5)
                client.logger.logSuccess(entry.zzc() as zzff)
            }
        } else {
            // Only a ready client with productDetailsSupported returns true; the failure log entry
            // carries the result code and debug message.
            result = if (client.productDetailsSupported) Results.ok else Results.featureNotSupported
            if (result.code != 0) {
                val failure = zzfb.zzv()
                val details = zzfj.zzv()
                details.zzj(result.code)
                details.zzi(result.debugMessage)
                details.zzk(20)
                failure.zzi(details)
                failure.zzk(5)
                val feature = zzfw.zzv()
                feature.zzi(10)
                failure.zzj(feature.zzc() as zzfw)
                client.logger.logFailure(failure.zzc() as zzfb)
            } else {
                val entry = zzff.zzv()
                entry.zzj(5)
                val feature = zzfw.zzv()
                feature.zzi(10)
                entry.zzi(feature.zzc() as zzfw)
                client.logger.logSuccess(entry.zzc() as zzff)
            }
        }

        return result.code == 0
    }

    /**
     * True once a consume response has arrived, or when consumePurchase found nothing to consume
     * and set code 5 itself; m_Result then holds the outcome.
     */
    fun isFinishedConsumePurchase(): Boolean {

        return this.m_Result != null && !this.m_entryConsume
    }
    fun isFinishedQueryProductDetailsByIdList(): Boolean { return this.productDetailsQueryDone }
    fun isFinishedQuerySkuDetailsBySkuList(): Boolean { return this.skuDetailsQueryDone }
    fun isUnchangedPurchaseList(purchasesList: List<Purchase>?): Boolean { return false }
    /**
     * Stores the consume outcome, then clears the pending flag, which makes
     * isFinishedConsumePurchase report completion.
     */
    override fun onConsumeResponse(billingResult: ResponseResult, purchaseToken: String) {
        this.m_Result = billingResult

        this.m_entryConsume = false
    }
    /**
     * Receives purchase updates from the client, including those that follow a flow launched by
     * startPurchase. The result is stored whatever its code, but the list is processed only on
     * code 0.
     */
    override fun onPurchasesUpdated(billingResult: ResponseResult, purchases: List<Purchase>?) {

        if (billingResult.code == 0) {
            if (purchases != null) {
                processPurchases(purchases)
            } else {
                processPurchases(null)
            }
        }
        this.m_Result = billingResult
    }

    /**
     * A non-null list replaces m_purchases with a copy; null leaves the previous list in place.
     */
    fun processPurchases(purchasesList: List<Purchase>?) {
        if (purchasesList != null) {
            this.m_purchases = ArrayList()
            this.m_purchases?.addAll(purchasesList)
        }

        purchasesList?.size

        if (this.isUnchangedPurchaseList(purchasesList)) {
            return
        }
        purchasesList?.forEach {
            if (it.c.optBoolean("acknowledged", true)) {
                return@forEach
            }
        }
    }

    /**
     * Builds an in-app product query from productIds and passes func, wrapped in DetailsCallback,
     * to the client. Failures found before submission call it synchronously with an empty list;
     * otherwise the answer comes from the submitted work.
     */
    fun queryProductDetails(
        productIds: List<String>,
        func: (responseCode: Int, productDetailsList: List<ProductInfo>?) -> Unit
    ) {
        // Each id becomes a ProductEntry built from a ParamsBuilder(1) that holds the id.
        val productList = ArrayList<ProductEntry>()

        for (id in productIds) {
            val productBuilder = ParamsBuilder(1)
            productBuilder.value = id
            if (id == null) {
                throw IllegalArgumentException("Product id must be provided.")
            }
            val params = ProductEntry(productBuilder)
            productList.add(params)
        }

        val queryBuilder = ProductQuery()
        // An empty productIds list throws here, before the client is checked.
        if (productList.isEmpty()) {
            throw IllegalArgumentException("Product list cannot be empty.")
        }
        val productTypes = HashSet<String>()
        for (product in productList) {
            productTypes.add("inapp")
        }
        if (productTypes.size > 1) {
            throw IllegalArgumentException("All products should be of the same product type.")
        }
        queryBuilder.products = zzu.zzj(productList)

        // A second ProductQuery carries only the product list into the submitted task.
        val queryProductDetailsParams = ProductQuery().apply {
            products = queryBuilder.products
        }

        val billingClient = this.m_billingClient as ClientImpl

        val internalFunc = DetailsCallback(func)

        // Readiness is checked before feature support, so a disconnected client reports
        // serviceDisconnected even where product details are unsupported.
        if (!billingClient.isReady()) {
            billingClient.logger.logFailure(
                Logs.failure(
                    2,
                    7,
                    Results.serviceDisconnected
                )
            )
            internalFunc.onProductDetails(Results.serviceDisconnected, ArrayList())
        } else if (!billingClient.productDetailsSupported) {
            zzb.zzj(
                "BillingClient",
                "Querying product details is not supported."
            )
            billingClient.logger.logFailure(
                Logs.failure(
                    20,
                    7,
                    Results.featureNotSupported
                )
            )
            internalFunc.onProductDetails(Results.featureNotSupported, ArrayList())
        } else if (billingClient.submit(DetailsQueryTask(billingClient, queryProductDetailsParams, internalFunc, 1), 30000L, TimeoutTask(
                billingClient, 1, internalFunc, false
            ), billingClient.handler()
            ) == null
        ) {
            // A null return from submit is reported with the client's timeout result and an empty
            // list.
            val result = billingClient.timeoutResult()
            billingClient.logger.logFailure(
                Logs.failure(
                    25,
                    7,
                    result
                )
            )
            internalFunc.onProductDetails(result, ArrayList())
        }
    }

    /**
     * Starts a polled product-details query. The reset means the isFinished and get methods see no
     * stale data until the callback runs.
     */
    fun queryProductDetailsByIdList(productIds: List<String>) {

        this.m_productIds = productIds
        this.m_productDetailsList = null
        this.m_Result = null
        this.productDetailsQueryDone = false

        // Copies the list only on OK with a non-null list, then writes m_Result and raises the
        // done flag in that order. On any other code the flag still rises and the list stays null.
        // For example, code 0 with two entries leaves a two-item list and done true.
        var fn: (product_ad: Int, list: List<ProductInfo>?) -> Unit = { product_ad: Int, list: List<ProductInfo>? ->

            this@BillingImpl.getMTag()
            this@BillingImpl.getMTag()
            this@BillingImpl.getMTag()

            if (product_ad == OK && list != null) {
                this@BillingImpl.getMTag()
                this@BillingImpl.m_productDetailsList = ArrayList<ProductInfo>()
                this@BillingImpl.m_productDetailsList?.addAll(list)
            }
            this@BillingImpl.getMTag()
            val resultBuilder = ResponseResult.newBuilder()
            resultBuilder.responseCode = product_ad
            this@BillingImpl.m_Result = resultBuilder.build()
            this@BillingImpl.setM_finished_productDetailsList( true )
        }

        // The cast relies on m_productIds being assigned a few lines above.
        this.queryProductDetails(this.m_productIds as List<String>, fn)

    }

    /**
     * SKU counterpart of queryProductDetails. Its failure paths pass a null list instead of an
     * empty one, and submission uses DetailsQueryTask mode 0 with TimeoutTask mode 2.
     */
    fun querySkuDetails(productIds: List<String>, func: (responseCode: Int, skuDetailsList: List<SkuDetails>?) -> Unit) {

        OptionsBuilder()

        // The ids are copied, so later changes to the caller's list do not reach the task.
        val productIdList = ArrayList<String>(productIds)

        val billingClient = this.m_billingClient as ClientImpl

        val internalFunc = DetailsCallback(func)

        if (!billingClient.isReady()) {

            val result = Results.serviceDisconnected
            billingClient.logger.logFailure(
                Logs.failure(
                    2,
                    8,
                    result
                )
            )
            internalFunc.onSkuDetails(result, null)
        } else {
            val productType = "inapp"
            if (TextUtils.isEmpty(productType)) {
                zzb.zzj(
                    "BillingClient",
                    "Please fix the input params. SKU type can't be empty."
                )
                val result = Results.invalidSkuType
                billingClient.logger.logFailure(
                    Logs.failure(
                        49,
                        8,
                        result
                    )
                )
                internalFunc.onSkuDetails(result, null)
            } else if (billingClient.submit(DetailsQueryTask(billingClient, productIdList, internalFunc, 0), 30000L, TimeoutTask(
                    billingClient, 2, internalFunc, false
                ), billingClient.handler()
                ) == null
            ) {
                // A null return from submit is reported with the client's timeout result and a
                // null list.
                val result = billingClient.timeoutResult()
                billingClient.logger.logFailure(
                    Logs.failure(
                        25,
                        8,
                        result
                    )
                )
                internalFunc.onSkuDetails(result, null)
            }
        }
    }

    /**
     * SKU version of queryProductDetailsByIdList, with the same reset, callback order and
     * done-flag behaviour, feeding getSkuDetails.
     */
    fun querySkuDetailsBySkuList(productIds: List<String>) {
        this.m_productIds = productIds
        this.m_skudetailsList = null
        this.m_Result = null
        this.skuDetailsQueryDone = false

        var fn: (product_ad: Int, list: List<SkuDetails>?) -> Unit = { product_ad: Int, list: List<SkuDetails>? ->

            this@BillingImpl.getMTag()
            this@BillingImpl.getMTag()
            this@BillingImpl.getMTag()

            if (product_ad == OK && list != null) {
                this@BillingImpl.getMTag()

                this@BillingImpl.m_skudetailsList = ArrayList<SkuDetails>()
                this@BillingImpl.m_skudetailsList?.addAll(list)
            }

            this@BillingImpl.getMTag()
            val resultBuilder = ResponseResult.newBuilder()
            resultBuilder.responseCode = product_ad
            this@BillingImpl.m_Result = resultBuilder.build()
            this@BillingImpl.setM_finished_skudetailsList( true )
        }

        this.querySkuDetails(this.m_productIds as List<String>, fn)
    }

    fun setM_finished_productDetailsList(finished: Boolean) {
        productDetailsQueryDone = finished
    }

    fun setM_finished_skudetailsList(finished: Boolean) {
        skuDetailsQueryDone = finished
    }


    /**
     * Looks up the product and, when it is found, launches the purchase flow on activity. After a
     * launch the outcome reaches m_Result through onPurchasesUpdated; otherwise the callback
     * writes it directly.
     */
    fun startPurchase(productId: String, activity: Activity) {

        this.m_productIds = listOf(productId)
        this.m_skudetails = null
        this.m_productDetails = null
        this.m_purchases = null
        this.m_Result = null

        // Callback for the SKU path. On OK it picks the entry whose productId matches and launches
        // a flow with that single SkuDetails.
        var fnByper2: (responseCode: Int, skuDetailsList: List<SkuDetails>?) -> Unit = { responseCode: Int, skuDetailsList: List<SkuDetails>? ->

            this@BillingImpl.getMTag()
            this@BillingImpl.getMTag()

            val resultBuilder = ResponseResult.newBuilder()
            resultBuilder.responseCode = responseCode
            var Result: ResponseResult? = resultBuilder.build()


            if (OK != responseCode) {
                this@BillingImpl.getMTag()
            }
            else {
                this@BillingImpl.getMTag()

                // If the code is OK but no entry matches, no flow starts and m_Result receives the
                // OK code.
                if (!skuDetailsList.isNullOrEmpty()) {
                   this@BillingImpl.m_skudetails =  skuDetailsList?.firstOrNull {
                        productId == it.b.optString("productId")
                    }

                    if( this@BillingImpl.m_skudetails != null ) {

                        val skuDetailsParamsList = ArrayList<SkuDetails>()
                        skuDetailsParamsList.add(this@BillingImpl.m_skudetails as SkuDetails)

                        val params = FlowBuilder().apply {
                            updateParams = OptionsBuilder()
                            skuDetails = skuDetailsParamsList
                        }.build()

                        this@BillingImpl.m_billingClient.launchFlow(activity, params)
                        // Clearing the local result keeps m_Result null after a launch, leaving it
                        // for onPurchasesUpdated to fill.
                        Result = null
                    }
                }

            }
            if( Result != null ) {
                this@BillingImpl.m_Result = Result
            }

            this@BillingImpl.getMTag()
        }
        // Callback for the product-details path. It matches on productId and builds ProductParams
        // for the flow.
        var fnByper3 : (responseCode: Int, productDetailsList: List<ProductInfo>?) -> Unit  = { responseCode: Int, productDetailsList: List<ProductInfo>? ->

            this@BillingImpl.getMTag()
            this@BillingImpl.getMTag()

            val resultBuilder = ResponseResult.newBuilder()
            resultBuilder.responseCode = responseCode
            var Result: ResponseResult? = resultBuilder.build()

            if (OK != responseCode) {

                this@BillingImpl.getMTag()
            }
            else {
                this@BillingImpl.getMTag()

                if (!productDetailsList.isNullOrEmpty()) {
                    this@BillingImpl.m_productDetails =  productDetailsList?.firstOrNull {
                        productId == it.productId
                    }

                    if( this@BillingImpl.m_productDetails != null ) {

                        val skuDetailsParamsList =  ArrayList<ProductParams>()

                        // The first slot holds the matched ProductInfo and the second its offer
                        // token, which stays unset when offerDetails() returns null.
                        val productDetailsParams = Holder().apply {
                            first = this@BillingImpl.m_productDetails
                            if( this@BillingImpl.m_productDetails?.offerDetails() != null ) {
                                second = this@BillingImpl.m_productDetails?.offerDetails()?.offerToken
                            }
                        }
                        zzm.zzc(productDetailsParams.first, "ProductDetails is required for constructing ProductDetailsParams.")
                        zzm.zzc(productDetailsParams.second, "offerToken is required for constructing ProductDetailsParams.")

                        skuDetailsParamsList.add(ProductParams(productDetailsParams))

                        val params = FlowBuilder().apply {
                            updateParams = OptionsBuilder()
                            productParamsList = ArrayList(skuDetailsParamsList)
                        }.build()

                        this@BillingImpl.m_billingClient.launchFlow(activity, params)
                        Result = null
                    }
                }
            }
            if( Result != null ) {
                this@BillingImpl.m_Result = Result
            }

            this@BillingImpl.getMTag()
        }

        // A not-ready client also reports false here, so it takes the SKU path, whose own
        // readiness check then reports serviceDisconnected.
        if (this.isFeatureSupported()) {
            this.queryProductDetails(this.m_productIds as List<String>, fnByper3)
        } else {
            this.querySkuDetails(this.m_productIds as List<String>, fnByper2)
        }
    }

    /**
     * Refreshes m_purchases with owned in-app purchases and blocks the caller until a result
     * exists.
     */
    fun updatePurchaseList() {

        // Queries the owned in-app purchases and blocks until the result arrives
        Runner.runBlocking {

            OptionsBuilder()
            val client = this@BillingImpl.m_billingClient as ClientImpl
            OptionsBuilder()

            // The caller awaits this deferred value. The early-failure branches complete it
            // through retBulider, and the submitted PurchasesQueryTask and TimeoutTask both
            // receive retBulider.
            val paramBuilder = DeferredValue(true)
            paramBuilder.attach(null)

            val retBulider = DeferredCallback(paramBuilder, 10)

            // Early failures complete the callback at once, so the await below returns without
            // waiting.
            if (!client.isReady()) {
                val result = Results.serviceDisconnected
                client.logger.logFailure(Logs.failure(2, 9, result))
                retBulider.complete(result, zzu.zzk())
            } else if (TextUtils.isEmpty("inapp")) {
                zzb.zzj("BillingClient", "Please provide a valid product type.")
                val result = Results.invalidProductType
                client.logger.logFailure(Logs.failure(50, 9, result))
                retBulider.complete(result, zzu.zzk())
            } else if (client.submit(PurchasesQueryTask(client, retBulider), 30000L, TimeoutTask(
                    client, 3, retBulider, false
                ), client.handler()
                ) == null
            ) {
                val result = client.timeoutResult()
                client.logger.logFailure(Logs.failure(25, 9, result))
                retBulider.complete(result, zzu.zzk())
            }

            // A non-OK result leaves m_purchases unchanged, which is null when consumePurchase is
            // the caller.
            val repsonObj = paramBuilder.await() as PurchaseQueryResult

            if (repsonObj.result.code == OK) {
                this@BillingImpl.m_purchases = repsonObj.purchases.toMutableList()
            }

        };

        m_purchases.toString();

    }

}
