/*
 * Connects the maio video SDK to the generic AdNetworkWorker flow. initWorker reads media_id and
 * spot_id from params, applies test mode and initializes the SDK with one cached listener. preload
 * then polls MaioAds.canShow every 3 seconds until the spot is ready or the retry timeout passes.
 * play marks the worker as playing, registers the listener again and shows the spot. The listener
 * turns SDK callbacks into the base class notify calls, and mIsPlaying decides whether a failure
 * is reported as a playback error.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import jp.maio.sdk.android.FailNotificationReason
import jp.maio.sdk.android.MaioAds
import jp.maio.sdk.android.MaioAdsListener

open class AdNetworkWorker_Maio(private val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Assigned only in initWorker; while it is null or blank, isPrepared returns false and
     * loadWithRetry does nothing.
     */
    private var spotId: String? = null
    /**
     * Created lazily by getAdsListener, so init, setMaioAdsListener and play all register the same
     * instance.
     */
    private var adsListener: MaioAdsListener? = null


    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName() = "Maio"

    override fun isProvideTestMode() = true

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: maio init")
        // With no current activity the whole block is skipped and no init failure is reported.
        AdfurikunSdk.getCurrentActivity()?.run {
            this@AdNetworkWorker_Maio.params?.getString("media_id")?.let { mediaId ->
                spotId = this@AdNetworkWorker_Maio.params?.getString("spot_id")
                if (spotId.isNullOrBlank()) {
                    LogUtil.debug("adfurikun", "$logTag: init is failed. spot_id is empty")
                    notifyInitFailed("$logTag: init is failed. spot_id is empty")
                } else {
                    // Test mode is applied before MaioAds.init so that init runs with that
                    // setting.
                    AdNetworkSetting.setMaio(mIsTestMode)

                    MaioAds.init(this, mediaId, getAdsListener())
                    MaioAds.setMaioAdsListener(getAdsListener())

                    this@AdNetworkWorker_Maio.mSdkVersion = MaioAds.getSdkVersion()
                    LogUtil.debug("adfurikun", "$logTag: >>>>>> sdk_version:${this@AdNetworkWorker_Maio.mSdkVersion}")
                }
            } ?: run {
                LogUtil.debug("adfurikun", "$logTag: init is failed. media_id is empty")
                notifyInitFailed("$logTag: init is failed. media_id is empty")
            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MAIO)
    }

    override fun isPrepared(): Boolean {
        // Short-circuits, so MaioAds.canShow is never called with a null or blank spot.
        val canShow = !spotId.isNullOrBlank()
                && MaioAds.canShow(spotId)
                && !mIsPlaying
        LogUtil.debug("adfurikun", "$logTag: try isPrepared: $canShow")
        return canShow
    }

    override fun preload() {
        // Resetting the counter gives each preload call a full timeout window.
        this.retryCount = 0
        loadWithRetry()
    }


    override fun play() {
        super.play()
        // Set before show so that isPrepared returns false during playback and onFailed treats
        // errors as playback failures.
        this.mIsPlaying = true
        MaioAds.setMaioAdsListener(getAdsListener())
        MaioAds.show(spotId)
    }

    private fun loadWithRetry() {
        if (mIsLoading) {
            LogUtil.detail("adfurikun", logTag + " : preload() already loading. skip")
            return
        }

        if (spotId.isNullOrBlank().not()) {
            super.preload()

            if (isPrepared()) {
                notifyPrepareSuccess()
            } else {
                // The elapsed time is estimated as retries times 3000 ms. For example, with
                // retryTimeoutSec = 30 the limit is 30000 ms, reached at retryCount 10 after ten
                // scheduled checks.
                if (this.retryCount * 3000L >= this.retryTimeoutSec * 1000L) {
                    LogUtil.detail("adfurikun", "$logTag: Retry Time Out")
                    sendLoadFail(adNetworkKey, isTimeout = true)
                    notifyLoadError(AdNetworkError(adNetworkKey))
                } else {
                    this.retryCount++
                    // check again in 3 seconds whether the ad can be shown
                    AdfurikunSdk.runOnMainThread(Runnable { loadWithRetry() }, 3000L)
                    LogUtil.detail("adfurikun", "$logTag: !canShow() Retry")
                }
            }
        }
    }

    /**
     * Builds the listener on first call and then returns the cached one.
     */
    private fun getAdsListener(): MaioAdsListener {
        if (adsListener == null) {
            adsListener = object : MaioAdsListener {
                override fun onInitialized() {
                    LogUtil.debug("adfurikun", "$logTag: MaioAdsListener.onInitialized")
                }

                override fun onChangedCanShow(zoneEid: String, newValue: Boolean) {
                    LogUtil.debug("adfurikun", "$logTag: MaioAdsListener.onChangedCanShow: zoneEid:$zoneEid, value:$newValue")
                }

                override fun onOpenAd(zoneEid: String) {
                    LogUtil.debug("adfurikun", "$logTag: MaioAdsListener.onOpenAd: zoneEid:$zoneEid")
                }

                override fun onStartedAd(zoneEid: String) {
                    LogUtil.debug("adfurikun", "$logTag: MaioAdsListener.onStartedAd: zoneEid:$zoneEid")
                    notifyPlayStart()
                }

                override fun onClickedAd(zoneEid: String) {
                    LogUtil.debug("adfurikun", "$logTag: MaioAdsListener.onClickedAd: zoneEid:$zoneEid")
                }

                override fun onClosedAd(zoneEid: String) {
                    LogUtil.debug("adfurikun", "$logTag: MaioAdsListener.onClosedAd: zoneEid:$zoneEid")
                    // Close is reported first and playing state is cleared after.
                    notifyAdClose()
                    finishPlaying()
                }

                override fun onFinishedAd(playtime: Int, skipped: Boolean, duration: Int, zoneEid: String) {
                    LogUtil.debug("adfurikun", "$logTag: MaioAdsListener.onFinishedAd: zoneEid:$zoneEid")
                    // Reward is granted only for unskipped views; closing is reported separately
                    // by onClosedAd.
                    if (!skipped) {
                        notifyRewardComplete()
                    }
                }

                override fun onFailed(reason: FailNotificationReason, zoneEid: String) {
                    LogUtil.debug("adfurikun", "$logTag: MaioAdsListener.onFailed: reason:${reason.name}, zoneEid:$zoneEid")
                    // Failures outside playback are only logged. During playback the reason
                    // ordinal becomes the error code, and playing state is cleared.
                    if (mIsPlaying) {
                        notifyFailedPlaying(reason.ordinal, "")
                        finishPlaying()
                    }
                }
            }
        }

        // Never null here, because the branch above assigns it when it is missing.
        return adsListener!!

    }

    companion object {

        @Suppress("unused")
        const val DEFAULT_VALUE = 0
    }
}
