/*
 * Drives an IronSource demand-only banner or rectangle for one instance id taken from mOptions.
 * initWorker initializes the demand-only SDK for rewarded video, interstitial and banner units and
 * stores the instance id. preload destroys any earlier banner for that id, creates a fresh layout
 * with a listener, and starts a load. The listener ignores every callback whose instance id
 * differs from the stored one, and its loaded callback sets adLoaded. isPrepared and play require
 * that flag together with a layout that is still reachable through the weak reference.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.utils.IronSourceUtils
import java.lang.ref.WeakReference

/**
 * Demand-only banner worker for IronSource. Each worker holds its own banner layout, so workers
 * with different instance ids never touch each other's banner.
 */
class BannerWorker_IronSource(override val adNetworkKey: String) : BannerWorker() {

    /**
     * False from the start of each preload until this instance's loaded callback arrives; a failed
     * load leaves it false.
     */
    private var adLoaded = false
    private var instanceId: String? = null
    /**
     * Weak, so the layout can be garbage-collected once nothing else holds it; getNativeAdView
     * then returns null, and isPrepared and play fail.
     */
    private var bannerLayoutRef = WeakReference<ISDemandOnlyBannerLayout>(null)

    override fun destroy() {
        super.destroy()

        // Only this worker's own layout and instance id are torn down; other workers' banners
        // are left alone.
        bannerLayoutRef.get()?.let {
            // Detaching the listener first keeps later callbacks of this layout away from the
            // destroyed worker; if the layout was already collected, neither call here runs.
            it.removeBannerListener()
            IronSource.destroyISDemandOnlyBanner(instanceId)
        }
        bannerLayoutRef = WeakReference(null)
    }

    override fun getAdNetworkName(): String = "IronSource"

    override fun getNativeAdView(): View? = bannerLayoutRef.get()

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        // Without a current activity, init does nothing at all and sends neither a success nor a
        // failure notification.
        AdfurikunSdk.getCurrentActivity()?.let { localActivity ->
            mOptions?.getString("app_key")?.let { ironSourceAppKey ->
                instanceId = mOptions?.getString("instance_id")
                // instance_id is read only when app_key is present and may be null, in which case
                // every listener callback returns early; the application context is passed rather
                // than the activity.
                IronSource.initISDemandOnly(
                    localActivity.applicationContext,
                    ironSourceAppKey,
                    arrayOf(
                        IronSource.AD_UNIT.REWARDED_VIDEO,
                        IronSource.AD_UNIT.INTERSTITIAL,
                        IronSource.AD_UNIT.BANNER
                    )
                )
                AdNetworkSetting.setIronSource()
                mSdkVersion = IronSourceUtils.getSDKVersion()

                LogUtil.debug("adfurikun", "${logPrefix()}: init success")
            } ?: run {
                // Reached only when app_key is absent; a key that is present but empty still takes
                // the init path above.
                val message = "${logPrefix()}: init is failed. app_key is empty"
                LogUtil.debug_e("adfurikun", message)
                notifyInitFailed(message)
            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.IRONSOURCE)
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isPrepared(): Boolean {
        // Both conditions are needed: this worker's layout is still reachable and it received
        // the loaded callback of its latest load.
        val localPrepared = (bannerLayoutRef.get() != null) &&
                adLoaded

        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $localPrepared")

        return localPrepared
    }

    override fun play() {
        // These are the same two conditions as isPrepared; mIsPlaying below then keeps repeated
        // calls from starting another viewable checker.
        if ((bannerLayoutRef.get() == null) ||
            !adLoaded
        ) {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
            return
        }

        if (!mIsPlaying) {
            mIsPlaying = true
            createViewableChecker()
        }
    }

    override fun preload() {
        // Overlapping preloads are dropped while a load is in progress; mIsLoading is set below
        // only when an activity is current.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${logPrefix()}: preload - already loading... skip")
            return
        }

        AdfurikunSdk.getCurrentActivity()?.let { localActivity ->

            super.preload()
            mIsLoading = true

            // Any earlier banner for this instance id is destroyed first, and the reference and
            // loaded flag cleared, before a new layout is created.
            IronSource.destroyISDemandOnlyBanner(instanceId)
            bannerLayoutRef = WeakReference(null)
            adLoaded = false

            // isRectangle selects the RECTANGLE size; every other worker gets BANNER.
            val localBannerLayout = IronSource.createBannerForDemandOnly(
                localActivity,
                if (isRectangle()) {
                    ISBannerSize.RECTANGLE
                } else {
                    ISBannerSize.BANNER
                }
            )
            // The listener is attached before loadISDemandOnlyBanner, so the load callbacks for
            // this layout reach it.
            localBannerLayout.setBannerDemandOnlyListener(object : ISDemandOnlyBannerListener {
                override fun onBannerAdLoaded(instanceId: String?) {
                    val id = this@BannerWorker_IronSource.instanceId
                    // For example, with a stored id of A, a callback for B returns here; with a
                    // blank stored id, every callback returns.
                    if (id.isNullOrBlank() || (instanceId != id)) {
                        return
                    }

                    LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyBannerListener.onBannerAdLoaded instanceId: $instanceId")

                    val localAdfurikunNativeAdInfo = if (this@BannerWorker_IronSource.isRectangle()) {
                        AdfurikunRectangleAdInfo(
                            this@BannerWorker_IronSource,
                            adNetworkKey,
                            this@BannerWorker_IronSource.instanceId
                        )
                    } else {
                        AdfurikunBannerAdInfo(
                            this@BannerWorker_IronSource,
                            adNetworkKey,
                            this@BannerWorker_IronSource.instanceId
                        )
                    }
                    notifyLoadSuccess(localAdfurikunNativeAdInfo)

                    // Set after notifyLoadSuccess, so code running inside that notification still
                    // sees isPrepared as false.
                    adLoaded = true
                }

                override fun onBannerAdLoadFailed(
                    instanceId: String?,
                    error: IronSourceError?
                ) {
                    val id = this@BannerWorker_IronSource.instanceId
                    if (id.isNullOrBlank() || (instanceId != id)) {
                        return
                    }

                    LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyBannerListener.onBannerAdLoadFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")

                    // A missing error falls back to code 0 and an empty message, both for the
                    // failure report and for the error passed on.
                    sendLoadError(adNetworkKey, error?.errorCode ?: 0, error?.errorMessage ?: "")

                    val adError = AdNetworkError(adNetworkKey, error?.errorCode ?: 0, error?.errorMessage ?: "")
                    notifyLoadFail(adError)
                }

                override fun onBannerAdShown(instanceId: String?) {
                    val id = this@BannerWorker_IronSource.instanceId
                    if (id.isNullOrBlank() || (instanceId != id)) {
                        return
                    }

                    LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyBannerListener.onBannerAdShown instanceId: $instanceId")
                }

                override fun onBannerAdClicked(instanceId: String?) {
                    val id = this@BannerWorker_IronSource.instanceId
                    if (id.isNullOrBlank() || (instanceId != id)) {
                        return
                    }

                    LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyBannerListener.onBannerAdClicked instanceId: $instanceId")
                    // Apart from load results, clicks are the only banner events forwarded to the
                    // base worker.
                    notifyClick()
                }

                override fun onBannerAdLeftApplication(instanceId: String?) {
                    val id = this@BannerWorker_IronSource.instanceId
                    if (id.isNullOrBlank() || (instanceId != id)) {
                        return
                    }

                    LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyBannerListener.onBannerAdLeftApplication instanceId: $instanceId")
                }
            })

            // The local variable keeps the layout strongly reachable while it is handed to
            // loadISDemandOnlyBanner, so get() cannot be null here.
            bannerLayoutRef = WeakReference(localBannerLayout)
            IronSource.loadISDemandOnlyBanner(
                localActivity,
                bannerLayoutRef.get(),
                instanceId
            )
        }
    }
}
