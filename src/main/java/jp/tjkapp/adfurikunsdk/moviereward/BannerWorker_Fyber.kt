/*
 * Wraps a Fyber ad spot as a banner or rectangle worker for the mediation layer. initWorker reads
 * app_id and placement_id from mOptions, initializes the Fyber SDK, and creates one spot that
 * carries a view unit controller. preload then requests an ad for the stored placement id through
 * that spot. On a successful request the worker reports load success and, when a current activity
 * exists, binds a new FrameLayout to the spot's selected view controller. play only starts the
 * viewable check once that layout exists, and after destroy releases the spot, preload does
 * nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController

class BannerWorker_Fyber(override val adNetworkKey: String) : BannerWorker() {

    /**
     * Set only after a successful request finds both a current activity and a view unit
     * controller; until then it is null, so getNativeAdView returns null and play reports a play
     * failure.
     */
    private var adView: FrameLayout? = null

    /**
     * Empty until initWorker passes its option check; preload builds every request from this
     * value.
     */
    private var placementId = ""

    /**
     * The base teardown runs first, then the spot is released and the view and listener are
     * dropped; with the spot null, any later preload returns at once.
     */
    override fun destroy() {
        super.destroy()
        adSpot?.destroy()
        adSpot = null
        adView = null
        requestListener = null
    }

    override fun getAdNetworkName(): String = "Fyber"

    override fun getNativeAdView(): View? = adView

    override fun initWorker() {

        LogUtil.debug("adfurikun", "${logPrefix()}: fyber init")

        // Without an application context, init stops here without any notification and leaves
        // adSpot null, so preload does nothing.
        val context = AdfurikunSdk.getAppContext() ?: return

        val fyberAppId = mOptions?.getString("app_id")
        val fyberPlacementId = mOptions?.getString("placement_id")
        // Both values must be non-blank: for example, an app_id with a blank placement_id fails
        // init, and nothing on the Fyber side is created.
        if (fyberAppId.isNullOrBlank() ||
            fyberPlacementId.isNullOrBlank()) {
            val message = "${logPrefix()}: init is failed. app_id or placement_id is empty"
            LogUtil.debug("adfurikun", message)
            notifyInitFailed(message)
            return
        }

        placementId = fyberPlacementId
        AdNetworkSetting.setFyber()
        // The completion callback only logs its status; the spot creation below does not wait for
        // it.
        InneractiveAdManager.initialize(context, fyberAppId) { status ->
            LogUtil.debug("adfurikun", "${logPrefix()}: fyber init status: $status")
        }
        adSpot = InneractiveAdSpotManager.get().createSpot()
        // preload's success callback later looks for this view unit controller as the spot's
        // selected controller; without it, no view would be bound.
        val controller = InneractiveAdViewUnitController()
        adSpot?.addUnitController(controller)

        mSdkVersion = InneractiveAdManager.getVersion()
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FYBER)
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isPrepared(): Boolean {
        // Readiness comes from the spot alone, so it can be true while adView is still null, for
        // example when no activity was current at load time; play then reports a failure.
        val localPrepared = adSpot?.isReady ?: false

        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $localPrepared")

        return localPrepared
    }

    override fun play() {

        // mIsPlaying keeps repeated play calls from starting a second viewable checker.
        if (adView != null) {
            if (!mIsPlaying) {
                mIsPlaying = true
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun preload() {
        // The spot is null when initWorker failed or stopped early, or after destroy, so there is
        // nothing to request.
        if (adSpot == null) {
            return
        }

        super.preload()

        // A new request is built on every call, but the listener below is created once and reused
        // for this worker's later preloads.
        val req = InneractiveAdRequest(placementId)
        if (requestListener == null) {
            requestListener = object : InneractiveAdSpot.RequestListener {
                override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?, errorCode: InneractiveErrorCode?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${adSpot?.requestedSpotId}, errorCode: ${errorCode?.name}")

                    // A missing error code gives a null message to both the failure report and the
                    // error passed on.
                    sendLoadFail(adNetworkKey, errorMessage = errorCode?.name)

                    val adError = AdNetworkError(adNetworkKey, errorMessage = errorCode?.name)
                    notifyLoadFail(adError)
                }

                override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${adSpot?.requestedSpotId}")

                    // isBanner picks the banner info type; any other size is reported as a
                    // rectangle.
                    val localAdfurikunNativeAdInfo = if (isBanner()) {
                        AdfurikunBannerAdInfo(
                            this@BannerWorker_Fyber,
                            adNetworkKey,
                            adSpot?.requestedSpotId
                        )
                    } else {
                        AdfurikunRectangleAdInfo(
                            this@BannerWorker_Fyber,
                            adNetworkKey,
                            adSpot?.requestedSpotId
                        )
                    }
                    // Every Fyber load is tagged as image media.
                    localAdfurikunNativeAdInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                    // Load success is reported before the view is bound, so code reacting to it
                    // may still see the previous layout or null in adView.
                    notifyLoadSuccess(localAdfurikunNativeAdInfo)

                    // 表示設定
                    AdfurikunSdk.getCurrentActivity()?.let { localActivity ->
                        val localAdSpot = this@BannerWorker_Fyber.adSpot
                        val localSelectUnitController = localAdSpot?.selectedUnitController
                        // The type check means only a view controller gets bound; any other
                        // selected controller leaves adView unchanged.
                        val localUnitController = if (localSelectUnitController is InneractiveAdViewUnitController) {
                            localSelectUnitController
                        } else {
                            null
                        }

                        localUnitController?.let { unitController ->
                            val listener = object : InneractiveAdViewEventsListener {
                                override fun onAdImpression(adSpot: InneractiveAdSpot?) {
                                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdImpression adSpotId: ${adSpot?.requestedSpotId}")
                                }

                                override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
                                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdWillOpenExternalApp adSpotId: ${adSpot?.requestedSpotId}")
                                }

                                override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
                                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdWillCloseInternalBrowser adSpotId: ${adSpot?.requestedSpotId}")
                                }

                                override fun onAdCollapsed(adSpot: InneractiveAdSpot?) {
                                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdCollapsed adSpotId: ${adSpot?.requestedSpotId}")
                                }

                                override fun onAdEnteredErrorState(
                                    adSpot: InneractiveAdSpot?,
                                    error: InneractiveUnitController.AdDisplayError?
                                ) {
                                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdEnteredErrorState adSpotId: ${adSpot?.requestedSpotId}, message: ${error?.message}")
                                }

                                override fun onAdResized(adSpot: InneractiveAdSpot?) {
                                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdResized adSpotId: ${adSpot?.requestedSpotId}")
                                }

                                override fun onAdExpanded(adSpot: InneractiveAdSpot?) {
                                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdExpanded adSpotId: ${adSpot?.requestedSpotId}")
                                }

                                override fun onAdClicked(adSpot: InneractiveAdSpot?) {
                                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdClicked adSpotId: ${adSpot?.requestedSpotId}")
                                    notifyClick()
                                }
                            }

                            unitController.setEventsListener(listener)
                            // Each successful load creates a fresh FrameLayout that replaces any
                            // earlier one, and bindView places the ad into it.
                            adView = FrameLayout(localActivity)
                            unitController.bindView(adView)
                        } // end of local unit controller
                    } // end of get current activity
                }
            }
        }
        // The listener is set again on every preload before the request, so the callbacks for this
        // request reach it.
        adSpot?.setRequestListener(requestListener)
        adSpot?.requestAd(req)
    }

    /**
     * Created in initWorker and cleared in destroy; preload and isPrepared treat null as meaning
     * that no spot exists.
     */
    private var adSpot: InneractiveAdSpot? = null

    /**
     * Built lazily by the first preload and dropped in destroy.
     */
    private var requestListener: InneractiveAdSpot.RequestListener? = null

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
