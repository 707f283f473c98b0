/*
 * Adapts the Fyber Inneractive full-screen ad spot to the AdNetworkWorker lifecycle. initWorker
 * checks the app_id and placement_id options and starts the Inneractive SDK. preload builds a
 * fresh spot with a full-screen unit controller and a video content controller, then requests an
 * ad for the placement. play wires event, reward and video listeners to the selected unit
 * controller and shows it on the current activity. Listener objects are created lazily and reused
 * until clearAd, which runs on dismissal and on destroy, tears down the spot and controller and
 * drops every listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.VideoContentListener

import adnetwork.fyber.worker.callback.InitializationCallback
import adnetwork.fyber.worker.callback.RewardedCallback

open class AdNetworkWorker_Fyber(private val adNetworkKey: String) : AdNetworkWorker() {
    companion object {
        private const val PLATFORM_NAME = "Fyber"
        const val defaultFlags = 0
    }

    /**
     * The listeners are built on first use and kept across calls; clearAd nulls them, so the
     * following preload or play creates new ones.
     */
    private var requestListener: InneractiveAdSpot.RequestListener? = null
    private var eventsListener: InneractiveFullscreenAdEventsListener? = null
    private var videoContentListener: VideoContentListener? = null
    private var rewardedListener: InneractiveFullScreenAdRewardedListener? = null

    private var adSpot : InneractiveAdSpot? = null
    private var videoController: InneractiveFullscreenVideoContentController? = null
    /**
     * Set by initWorker from the placement_id option and used for every ad request.
     */
    private var placementId: String = ""

    /**
     * Destroys the video controller before the spot that holds it, then drops all references. It
     * is called from onAdDismissed and destroy; a second call finds everything null and only
     * reassigns null.
     */
    fun clearAd(){
        videoController?.destroy()
        videoController = null
        adSpot?.destroy()
        adSpot = null
        requestListener = null
        eventsListener = null
        videoContentListener = null
        rewardedListener = null
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: fyber init")
        val context = AdfurikunSdk.getAppContext() ?: return
        val appId = mOptions?.getString("app_id")
        val placement = mOptions?.getString("placement_id")

        // Both options are required. If either is null or blank, initialization fails and
        // placementId keeps its previous value.
        if (appId.isNullOrBlank() || placement.isNullOrBlank()) {
            val msg = "${logPrefix()}: init is failed. app_id or spot_id is empty"
            LogUtil.debug("adfurikun", msg)
            notifyInitFail(msg)
            return
        }

        placementId = placement
        AdNetworkSetting.setFyber()
        // InitializationCallback is handed this worker, and mSdkVersion is read from the SDK right
        // after initialize is called.
        InneractiveAdManager.initialize(context, appId, InitializationCallback(this))
        InneractiveAdManager.getVersion().also { mSdkVersion = it }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }

        // Every preload() creates a new spot and a new video controller, destroying the ones held
        // in adSpot and videoController before replacing them.
        videoController?.destroy()
        adSpot?.destroy()
        // The spot and controllers are built before the adSpot null check, and super.preload() is
        // called only once a spot exists.
        val spotManager = InneractiveAdSpotManager.get()
        adSpot = spotManager.createSpot()

        val unitController = InneractiveFullscreenUnitController().also {
            videoController = InneractiveFullscreenVideoContentController()
            it.addContentController(videoController)
        }
        adSpot?.let { spot ->
            super.preload()
            spot.addUnitController(unitController)
            val request = InneractiveAdRequest(placementId)

            // The request listener is created once and kept. A failed request sends the failure
            // with isNotify true and also calls notifyLoadFail, each carrying the error code name,
            // which may be null.
            if (requestListener == null) {
                requestListener = object : InneractiveAdSpot.RequestListener {
                    override fun onInneractiveFailedAdRequest(
                        spot: InneractiveAdSpot?,
                        errorCode: InneractiveErrorCode?
                    ) {
                        LogUtil.debug("adfurikun", "${logPrefix()}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${spot?.requestedSpotId}, errorCode: ${errorCode?.name}")

                        sendLoadFail(getAdNetworkKey(), errorMessage = errorCode?.name, isNotify = true)
                        notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorMessage = errorCode?.name))
                    }

                    override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot?) {
                        LogUtil.debug("adfurikun", "${logPrefix()}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${spot?.requestedSpotId}")
                        notifyPrepareSuccess()
                    }
                }
            }
            spot.setRequestListener(requestListener)
            spot.requestAd(request)
        }
    }

    override fun isPrepared(): Boolean {
        // Readiness comes only from the spot's isReady; a null spot, for example after clearAd,
        // reports false.
        val result = (adSpot?.isReady ?: false)
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $result")
        return result
    }

    override fun play() {
        super.play()
        // show needs an Activity, so with no current activity play returns after super.play()
        // without showing anything.
        val activity = AdfurikunSdk.getCurrentActivity() ?: return

        // Only a full-screen unit controller can be shown. A missing or different selected
        // controller makes play return without setting mIsPlaying.
        val unitController = (adSpot?.selectedUnitController as? InneractiveFullscreenUnitController) ?: return
        if (eventsListener == null) {
            eventsListener = object : InneractiveFullscreenAdEventsListener {
                override fun onAdClicked(spot: InneractiveAdSpot?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdClicked adSpotId: ${spot?.requestedSpotId}")
                }

                // Dismissal reports the close, ends playing and then calls clearAd, so the next
                // preload starts with a new spot and new listeners.
                override fun onAdDismissed(spot: InneractiveAdSpot?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdDismissed adSpotId: ${spot?.requestedSpotId}")
                    notifyAdClose()
                    finishPlaying()
                    clearAd()
                }

                // Display errors are only logged here; play failures reach the worker through the
                // video listener's onPlayerError.
                override fun onAdEnteredErrorState(spot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdEnteredErrorState adSpotId: ${spot?.requestedSpotId}, message: ${error?.message}")
                }

                override fun onAdImpression(spot: InneractiveAdSpot?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdImpression adSpotId: ${spot?.requestedSpotId}")
                    // Play start is reported on impression, not when show is called.
                    notifyPlayStart()
                }

                override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdWillCloseInternalBrowser adSpotId: ${spot?.requestedSpotId}")
                }

                override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdWillOpenExternalApp adSpotId: ${spot?.requestedSpotId}")
                }
            }
        }
        // Inside apply, this is the unit controller, so the worker's listener fields are reached
        // through this@AdNetworkWorker_Fyber.
        unitController.apply {
            setEventsListener(this@AdNetworkWorker_Fyber.eventsListener)
            // The reward listener is attached only for reward placements; RewardedCallback is
            // handed this worker.
            if (isRewardType()) {
                if (this@AdNetworkWorker_Fyber.rewardedListener == null) {
                    this@AdNetworkWorker_Fyber.rewardedListener = RewardedCallback(this@AdNetworkWorker_Fyber)
                }
                setRewardedListener(this@AdNetworkWorker_Fyber.rewardedListener)
            }
            // The video listener goes on the controller created by the last preload. If that
            // controller is null, no completion or player error is reported.
            videoController?.let {
                if (videoContentListener == null) {
                    videoContentListener = object : VideoContentListener {
                        override fun onCompleted() {
                            //再生完了をコールバックにて判断する
                            LogUtil.debug("adfurikun", "${logPrefix()}: VideoContentListener.onCompleted")
                            notifyPlayComplete()
                        }

                        override fun onPlayerError() {
                            LogUtil.debug("adfurikun", "${logPrefix()}: VideoContentListener.onPlayerError")
                            notifyFailedPlaying()
                        }

                        override fun onProgress(totalDurationInMsec: Int, positionInMsec: Int) = Unit
                    }
                }
                it.setEventsListener(videoContentListener)
            }
            // mIsPlaying is set right after show is called on the unit controller.
            show(activity)
            mIsPlaying = true
        }
    }

    override fun destroy() {
        super.destroy()
        // clearAd destroys the spot and controller, so a later play finds no spot and returns.
        clearAd()
    }

    override fun getAdNetworkName(): String {
        return PLATFORM_NAME
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(options: Bundle?): Boolean =
        AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FYBER)
}
