/*
 * Connects the Vungle SDK to the AdNetworkWorker contract. initWorker reads application_id and
 * placement_reference_id from mOptions, starts Vungle if it is not yet initialized, and builds
 * adConfig once init succeeds. preload resets the retry budget and calls loadWithRetry, which
 * loads the placement or, while Vungle is still uninitialized, re-schedules itself every 3 seconds
 * until loadTimeoutSeconds is used up. isPrepared and play both rely on the placementReferenceId
 * and adConfig fields set during init. Every load and play callback is forwarded to the base-class
 * notify methods only when its reported placement ID equals the stored one.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.vungle.warren.AdConfig
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

class AdNetworkWorker_Vungle(private val adNetworkKey: String) : AdNetworkWorker() {
    companion object {
        /**
         * Error code reported when Vungle hands back a null VungleException, so
         * notifyFailedPlaying, recordAdNetworkError and notifyLoadFail always get an Int.
         */
        const val DEFAULT_CODE = 0
    }
    /**
     * Stays null until InitCallback.onSuccess runs in this worker, so loadAd and playAd may
     * receive null and the setMuted calls in play are skipped.
     */
    private var adConfig: AdConfig? = null
    /**
     * Filled in by initWorker; while it is null, isPrepared returns false and both play and
     * loadWithRetry do nothing.
     */
    private var placementReferenceId: String? = null

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Vungle"
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        // Parameter validation is delegated to the shared AdNetworkSetting check for the VUNGLE
        // network.
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.VUNGLE)
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()} : Vungle init")

        // When there is no application context the whole method does nothing, and initFailed is
        // not called either.
        AdfurikunSdk.getAppContext()?.let { applicationContext ->

            mOptions?.getString("application_id")?.let { vungleId ->

                placementReferenceId = mOptions?.getString("placement_reference_id")

                // A missing or blank placement ID ends in initFailed, and no Vungle initialization
                // is attempted.
                if (!placementReferenceId.isNullOrBlank()) {
                    // Initialize Vungle
                    AdNetworkSetting.setVungle()
                    // Init is skipped when Vungle is already initialized, so no state is saved and
                    // adConfig is not created on this path.
                    if (!Vungle.isInitialized()) {
                        // INITIALIZING is saved before init starts, and each of the three
                        // callbacks resets the state to NOTHING, whether or not init succeeded.
                        FileUtil.saveAdnwState(apiKey = apiKey, adnwKey = adNetworkKey, state = FileUtil.AdnwState.INITIALIZING)
                        Vungle.init(vungleId, applicationContext, object : InitCallback {
                            override fun onAutoCacheAdAvailable(placementId: String?) {
                                FileUtil.saveAdnwState(apiKey = apiKey, adnwKey = adNetworkKey, state = FileUtil.AdnwState.NOTHING)
                                LogUtil.debug("adfurikun", "${logPrefix()}: InitCallback.onAutoCacheAdAvailable")
                            }

                            override fun onError(throwable: VungleException?) {
                                FileUtil.saveAdnwState(apiKey = apiKey, adnwKey = adNetworkKey, state = FileUtil.AdnwState.NOTHING)
                                LogUtil.debug_e("adfurikun", "${logPrefix()}: InitCallback.onError, reason: ${throwable?.localizedMessage}")
                            }

                            override fun onSuccess() {
                                FileUtil.saveAdnwState(apiKey = apiKey, adnwKey = adNetworkKey, state = FileUtil.AdnwState.NOTHING)
                                LogUtil.debug("adfurikun", "${logPrefix()}: InitCallback.onSuccess")

                                // adConfig is created only here: the back button is not enabled
                                // immediately and immersive mode is turned on.
                                adConfig = AdConfig()
                                adConfig?.apply {
                                    setBackButtonImmediatelyEnabled(false)
                                    setImmersiveMode(true)
                                }
                            }
                        })
                    }
                } else {
                    val failedReason = "${logPrefix()}: init is failed. placement_id is empty"
                    LogUtil.debug("adfurikun", failedReason)
                    initFailed(failedReason)
                }

            } ?: run {
                val failedReason = "${logPrefix()}: init is failed. application_id is empty"
                LogUtil.debug("adfurikun", failedReason)
                initFailed(failedReason)
                // Returns from initWorker itself, not only from the run block.
                return
            }
        }
    }

    override fun isPrepared(): Boolean {
        // Ready means a placement ID is set, the SDK is initialized and Vungle reports the
        // placement as playable; a null ID short-circuits to false.
        val vungleIsLoaded = placementReferenceId?.let {
            Vungle.isInitialized() && Vungle.canPlayAd(it)
        } ?: run {
            false
        }
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $vungleIsLoaded")

        return vungleIsLoaded
    }

    override fun play() {
        super.play()

        placementReferenceId?.let {
            // ENABLE unmutes and DISABLE mutes; any other sound status leaves adConfig's mute
            // setting as it was.
            if (AdfurikunMovieOptions.getSoundStatus() == AdfurikunSdk.Sound.ENABLE) {
                adConfig?.setMuted(false)
            } else if (AdfurikunMovieOptions.getSoundStatus() == AdfurikunSdk.Sound.DISABLE) {
                adConfig?.setMuted(true)
            }

            // Marked as playing before playAd is called, so the flag is already set when the
            // callbacks fire.
            mIsPlaying = true

            Vungle.playAd(it, adConfig, object : PlayAdCallback {

                override fun onAdStart(placementReferenceId: String?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PlayAdCallback.onAdStart")

                    // The qualified this reaches the worker's field, because the callback
                    // parameter shadows it; a blank or non-matching ID is ignored.
                    if (!this@AdNetworkWorker_Vungle.placementReferenceId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementReferenceId == placementReferenceId) {
                        notifyStartPlaying()
                    }
                }

                // This overload only logs; close handling happens in the single-argument onAdEnd.
                override fun onAdEnd(placementReferenceId: String?, completed: Boolean, isCTAClicked: Boolean) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PlayAdCallback.onAdEnd, completed:$completed, isCTAClicked:$isCTAClicked")
                }

                override fun onAdEnd(placementReferenceId: String?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PlayAdCallback.onAdEnd")

                    if (!this@AdNetworkWorker_Vungle.placementReferenceId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementReferenceId == placementReferenceId) {
                        // Finish is reported on close only when the base class asks for it;
                        // otherwise onAdRewarded is the path that reports it.
                        if (shouldNotifyFinishOnClose()) {
                            notifyFinishPlaying()
                        }

                        // The close is notified first, and afterClose runs after it.
                        notifyAdClose()
                        afterClose()
                    }
                }

                override fun onAdRewarded(placementReferenceId: String?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PlayAdCallback.onAdRewarded")

                    if (!this@AdNetworkWorker_Vungle.placementReferenceId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementReferenceId == placementReferenceId) {
                        notifyFinishPlaying()
                    }
                }

                override fun onAdViewed(id: String?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PlayAdCallback.onAdViewed")
                }

                override fun onError(placementReferenceId: String?, throwable: VungleException?) {
                    LogUtil.debug_e("adfurikun", "${logPrefix()}: PlayAdCallback.onError, reason: ${throwable?.localizedMessage}")

                    if (!this@AdNetworkWorker_Vungle.placementReferenceId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementReferenceId == placementReferenceId) {
                        // A null exception falls back to DEFAULT_CODE and an empty error body.
                        notifyFailedPlaying(errorCode = throwable?.exceptionCode ?: DEFAULT_CODE, errorBody = throwable?.localizedMessage ?: "")
                    }
                }

                override fun onAdClick(id: String?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PlayAdCallback.onAdClick")
                }

                override fun onAdLeftApplication(id: String?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PlayAdCallback.onAdLeftApplication")
                }

                override fun creativeId(creativeId: String?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PlayAdCallback.creativeId, creativeId:$creativeId")
                }

            })
        }
    }

    override fun preload() {
        // Each explicit preload starts with a fresh retry budget.
        retryCount = 0
        loadWithRetry()
    }

    private fun loadWithRetry() {

        // A load that is still in flight is not started a second time.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }

        if (Vungle.isInitialized()) {
            placementReferenceId?.let {
                // The base preload runs only when a request actually goes to Vungle, not on the
                // retry path.
                super.preload()

                Vungle.loadAd(it, adConfig, object : LoadAdCallback {
                    override fun onAdLoad(placementReferenceId: String?) {
                        LogUtil.debug("adfurikun", "${logPrefix()}: LoadAdCallback.onAdLoad placementReferenceId:$placementReferenceId")

                        if (!this@AdNetworkWorker_Vungle.placementReferenceId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementReferenceId == placementReferenceId) {
                            // Success is reported only for this worker's placement.
                            notifyPrepareSuccess()
                        }
                    }

                    override fun onError(placementReferenceId: String?, throwable: VungleException?) {
                        LogUtil.debug_e("adfurikun", "${logPrefix()}: LoadAdCallback.onError placementReferenceId:$placementReferenceId")
                        LogUtil.debug_e("adfurikun", "$throwable")

                        if (!this@AdNetworkWorker_Vungle.placementReferenceId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementReferenceId == placementReferenceId) {
                            // The error is recorded first and then reported as a load failure with
                            // notifyError set.
                            recordAdNetworkError(AdNetworkError(adNetworkKey = adNetworkKey, errorCode = throwable?.exceptionCode ?: DEFAULT_CODE, errorBody = throwable?.localizedMessage))
                            notifyLoadFail(adNwKey = adNetworkKey, errCode = throwable?.exceptionCode ?: DEFAULT_CODE, errMsg = throwable?.localizedMessage, notifyError = true)
                        }
                    }
                })
            }
        } else {
            // タイムアウトしたらリトライしない
            if (3000L * retryCount >= loadTimeoutSeconds * 1000L) {
                LogUtil.detail("adfurikun", "${logPrefix()}: Retry Time Out")
                return
            }

            // Worked example: with loadTimeoutSeconds 10 the check passes at counts 0 to 3 (0 to
            // 9000 ms is below 10000) and stops at 4 (12000), so four re-attempts are scheduled 3
            // s apart.
            retryCount++

            AdfurikunSdk.runOnMainThread({ loadWithRetry() }, 3000L)
            // This log line runs after the retry has already been queued on the main thread.
            LogUtil.detail("adfurikun", "${logPrefix()}: !isInitialized() Retry")
        }
    }
}
