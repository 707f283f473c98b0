/*
 * Adapts Mintegral's reward-video and new-interstitial handlers to the AdNetworkWorker lifecycle.
 * initWorker reads app_key, app_id, placement_id and unit_id from mOptions, starts the Mintegral
 * SDK and builds one handler, chosen by isInterstitial(). That handler's listener turns SDK events
 * into the base class notify calls. Afterwards preload, isPrepared and play take the branch that
 * matches the same isInterstitial() check, and destroy clears whichever handler is non-null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.mbridge.msdk.out.SDKInitStatusListener

/**
 * Each instance serves one network key; adNetworkKey is the key attached to every load-failure
 * report and AdNetworkError built below.
 */
class AdNetworkWorker_Mintegral(override val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Set only for non-interstitial placements in initWorker; it stays null before init, after
     * destroy, when init fails, or when the interstitial handler is built instead.
     */
    private var rewardVideoHandler: MBRewardVideoHandler? = null
    /**
     * Counterpart of rewardVideoHandler for interstitial placements; initWorker sets at most one
     * of the two fields.
     */
    private var newInterstitialHandler: MBNewInterstitialHandler? = null
    override val adNetworkName: String
        get() = "Mintegral"

    /**
     * super.destroy runs first, then caches are cleared (bitmap and video for reward, video only
     * for interstitial) and both fields are nulled, so afterwards preload and play do nothing and
     * isPrepared returns false.
     */
    override fun destroy() {
        super.destroy()
        rewardVideoHandler?.run {
            this.clearBitmapCache()
            this.clearVideoCache()
        }
        rewardVideoHandler = null

        newInterstitialHandler?.run {
            this.clearVideoCache()
        }
        newInterstitialHandler = null
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logPrefix: mintegral init")

        // When appContext is null the whole block is skipped: no handler is created and
        // notifyInitFailed is not called either.
        AdfurikunSdk.appContext?.let { context ->
            val appKey = mOptions?.getString("app_key") ?: ""
            val appID = mOptions?.getString("app_id") ?: ""
            if (appKey.isNotBlank() && appID.isNotBlank()) {
                val placementID = mOptions?.getString("placement_id") ?: ""
                val unitID = mOptions?.getString("unit_id") ?: ""
                // The same blank check applies to the placement and unit IDs; failing it reports
                // through notifyInitFailed with a message naming those two options.
                if (placementID.isNotBlank() && unitID.isNotBlank()) {
                    // Mintegral(MAL) init
                    val sdk = MBridgeSDKFactory.getMBridgeSDK()
                    // A null configuration map skips both AdNetworkSetting.setMintegral and
                    // sdk.init, but the handler below is still built.
                    val map = sdk.getMBConfigurationMap(appID, appKey)
                    if (map != null) {
                        AdNetworkSetting.setMintegral(context, sdk)
                        // Both init callbacks only log, so worker state does not depend on the
                        // init result and handler creation does not wait for it.
                        sdk.init(map, context, object : SDKInitStatusListener {

                            override fun onInitFail(message: String) {
                                LogUtil.debug("adfurikun", "$logPrefix: SDKInitStatusListener.onInitFail message: $message")
                            }

                            override fun onInitSuccess() {
                                LogUtil.debug("adfurikun", "$logPrefix: SDKInitStatusListener.onInitSuccess")
                            }
                        })
                    }

                    // The placement type picks which handler is built and which listener reports
                    // events; the other handler field stays null.
                    if (isInterstitial()) {
                        // Mintegral(MAL) movie instance
                        newInterstitialHandler = MBNewInterstitialHandler(context, placementID, unitID).apply {
                            setInterstitialVideoListener(object : NewInterstitialListener {

                                override fun onAdClicked(ids: MBridgeIds?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: NewInterstitialListener.onAdClicked placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                }

                                override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: NewInterstitialListener.onAdClose placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                    // Close is reported before finishAdClose, in the same order as
                                    // the reward listener; rewardInfo is not read.
                                    notifyAdClose()
                                    finishAdClose()
                                }

                                // Only logged; the close itself is handled in onAdClose.
                                override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: NewInterstitialListener.onAdCloseWithNIReward placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                }

                                override fun onAdShow(ids: MBridgeIds?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: NewInterstitialListener.onAdShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                    // Showing the ad is reported as the start of playback.
                                    notifyStartPlaying()
                                }

                                override fun onEndcardShow(ids: MBridgeIds?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: NewInterstitialListener.onEndcardShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                }

                                // Campaign load success is only logged; readiness is reported
                                // later from onResourceLoadSuccess.
                                override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: NewInterstitialListener.onLoadCampaignSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                }

                                override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: NewInterstitialListener.onResourceLoadFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                                    // A load failure is both sent with isError = true and passed
                                    // to notifyLoadFail; a null message becomes "" in each.
                                    sendLoadFail(this@AdNetworkWorker_Mintegral.adNetworkKey, message = message.orEmpty(), isError = true)
                                    notifyLoadFail(AdNetworkError(this@AdNetworkWorker_Mintegral.adNetworkKey, message = message.orEmpty()))
                                }

                                override fun onResourceLoadSuccess(ids: MBridgeIds?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: NewInterstitialListener.onResourceLoadSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                    // Resource load success is what tells the base class the
                                    // interstitial is ready to show.
                                    notifyPrepareSuccess()
                                }

                                override fun onShowFail(ids: MBridgeIds?, message: String?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: NewInterstitialListener.onShowFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                                    // A failed show is reported as failed playback, with a null
                                    // message turned into "".
                                    notifyFailedPlaying(errorMessage = message.orEmpty())
                                }

                                override fun onVideoComplete(ids: MBridgeIds?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: NewInterstitialListener.onVideoComplete placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                    // Video completion is reported as the end of playback.
                                    notifyFinishPlaying()
                                }
                            })
                        }
                    } else {
                        // Mintegral(MAL) movie instance
                        rewardVideoHandler = MBRewardVideoHandler(context, placementID, unitID).apply {
                            setRewardVideoListener(object : RewardVideoListener {

                                override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: RewardVideoListener.onAdClose placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                    notifyAdClose()
                                    finishAdClose()
                                }

                                override fun onAdShow(ids: MBridgeIds?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: RewardVideoListener.onAdShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                    notifyStartPlaying()
                                }

                                override fun onEndcardShow(ids: MBridgeIds?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: RewardVideoListener.onEndcardShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                }

                                // Only logged; readiness is reported from onVideoLoadSuccess, the
                                // reward counterpart of onResourceLoadSuccess.
                                override fun onLoadSuccess(ids: MBridgeIds?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: RewardVideoListener.onLoadSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                }

                                override fun onShowFail(ids: MBridgeIds?, message: String?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: RewardVideoListener.onShowFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                                    notifyFailedPlaying(errorMessage = message.orEmpty())
                                }

                                override fun onVideoAdClicked(ids: MBridgeIds?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: RewardVideoListener.onVideoAdClicked placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                }

                                override fun onVideoComplete(ids: MBridgeIds?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: RewardVideoListener.onVideoComplete placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                    notifyFinishPlaying()
                                }

                                override fun onVideoLoadFail(ids: MBridgeIds?, message: String?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: RewardVideoListener.onVideoLoadFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                                    // Mirrors the interstitial failure path: report with isError =
                                    // true, then notifyLoadFail, both using the message or "".
                                    sendLoadFail(this@AdNetworkWorker_Mintegral.adNetworkKey, message = message.orEmpty(), isError = true)
                                    notifyLoadFail(AdNetworkError(this@AdNetworkWorker_Mintegral.adNetworkKey, message = message.orEmpty()))
                                }

                                override fun onVideoLoadSuccess(ids: MBridgeIds?) {
                                    LogUtil.debug("adfurikun", "$logPrefix: RewardVideoListener.onVideoLoadSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                                    notifyPrepareSuccess()
                                }
                            })
                        }
                    }
                    // Recorded only when all four IDs pass the blank checks, whether or not the
                    // configuration map was null.
                    mSdkVersion = "MAL_16.5.71"
                } else {
                    val msg = "$logPrefix: init is failed. placement_id is empty or unit_id is empty"
                    LogUtil.debug("adfurikun", msg)
                    notifyInitFailed(msg)
                }
            } else {
                val msg = "$logPrefix: init is failed. app_key is empty or app_id is empty"
                LogUtil.debug("adfurikun", msg)
                notifyInitFailed(msg)
            }
        }
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun isPrepared(): Boolean {
        // Interstitial readiness is the handler's isReady alone. Reward readiness also requires
        // mIsPlaying to be false, so a ready reward ad reports false while one is playing. A null
        // handler gives false in both branches.
        val prepared = if (isInterstitial()) {
            newInterstitialHandler?.isReady ?: false
        } else {
            (rewardVideoHandler?.isReady ?: false) && !mIsPlaying
        }
        LogUtil.debug("adfurikun", "$logPrefix: try isPrepared: $prepared")
        return prepared
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun preload() {
        // Returns early while mIsLoading is true, so a second load is not started over a running
        // one.
        if (mIsLoading) {
            LogUtil.detail("adfurikun","$logPrefix : preload() already loading. skip")
            return
        }
        if (isInterstitial()) {
            newInterstitialHandler?.let {
                // super.preload and load run together and only when a load actually starts; a null
                // handler or an ad that is already ready skips both.
                if (!it.isReady) {
                    super.preload()
                    it.load()
                }
            }
        } else {
            rewardVideoHandler?.let {
                if (!it.isReady) {
                    super.preload()
                    it.load()
                }
            }
        }
    }

    override fun play() {
        // super.play runs before the readiness check, so it is called even when nothing is shown.
        super.play()
        if (isInterstitial()) {
            newInterstitialHandler?.let {
                if(it.isReady) {
                    // 2: play with sound, 1: play muted
                    when (AdfurikunMovieOptions.soundStatus) {
                        AdfurikunSdk.Sound.ENABLE -> {
                            it.playVideoMute(2)
                        }
                        AdfurikunSdk.Sound.DISABLE -> {
                            it.playVideoMute(1)
                        }
                        else -> {
                            // do nothing
                        }
                    }
                    // In this branch mIsPlaying is set after the sound setting; the reward branch
                    // sets it before. In both branches it is true by the time show runs.
                    mIsPlaying = true
                    it.show()
                }
            }
        } else {
            rewardVideoHandler?.let {
                if (it.isReady) {
                    // Once set, this flag makes isPrepared return false for the reward handler
                    // until mIsPlaying is false again.
                    mIsPlaying = true

                    // 2: play with sound, 1: play muted
                    when (AdfurikunMovieOptions.soundStatus) {
                        AdfurikunSdk.Sound.ENABLE -> {
                            it.playVideoMute(2)
                        }
                        AdfurikunSdk.Sound.DISABLE -> {
                            it.playVideoMute(1)
                        }
                        else -> {
                            // do nothing
                        }
                    }

                    it.show()
                }
            }
        }
    }
}
