/*
 * Bridges the Five ad SDK into the LightAdWorker framework for custom-layout native and rectangle
 * ads. initWorker reads app_id and slot_id from adParams and initializes the Five SDK only if it
 * is not already initialized. preload resets retryCount and calls retryLoadUntilReady, which
 * either posts a RetryLoadTask on the main thread or, while the SDK or slot is not ready,
 * reschedules a DelayedRetryTask every 3 s until retryTimeout. LoadListener and ViewEventListener
 * turn Five callbacks into this worker's notify calls, and the state of fiveAdNative decides
 * isPrepared.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdErrorCode
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdLoadListener
import com.five_corp.ad.FiveAdNative
import com.five_corp.ad.FiveAdState
import com.five_corp.ad.FiveAdViewEventListener
import java.util.EnumSet
import sdk.internal.worker.tasks.DelayedRetryTask
import sdk.internal.worker.tasks.RetryLoadTask

class LightAdWorker_FiveCustom(override val adNetworkKey: String) : LightAdWorker() {
    companion object {
        /**
         * Value that preload resets retryCount to, which gives each preload a full retry window.
         */
        const val INITIAL_COUNT = 0
    }

    /**
     * Set from adParams in initWorker; retryLoadUntilReady will not load while it is null or
     * blank.
     */
    var slotId: String? = null

    // for FiveAdCustom
    var fiveAdNative: FiveAdNative? = null

    // for FiveAdCustom
    class LoadListener(
        private val outerWorker: LightAdWorker_FiveCustom,
        private val listenerWorker: LightAdWorker_FiveCustom
    ) : FiveAdLoadListener {
        /**
         * isNativeAd picks the result type: native ads get an AdfurikunNativeAdInfo with a media
         * type, other ads an AdfurikunRectangleAdInfo. Both wrap listenerWorker and the worker's
         * current fiveAdNative in FiveParts.
         */
        override fun onFiveAdLoad(fiveAdInterface: FiveAdInterface) {
            val slotId = fiveAdInterface.slotId
            LogUtil.debug("adfurikun", "${outerWorker.logTag()}: FiveAdLoadListener.onFiveAdLoad slotId:$slotId")
            if (outerWorker.isNativeAd()) {
                val adInfo = AdfurikunNativeAdInfo(
                    null, outerWorker.adNetworkKey, slotId,
                    FiveParts(null, listenerWorker, outerWorker.fiveAdNative)
                )
                adInfo.mediaTypeStatus =
                    when (fiveAdInterface.creativeType) {
                        CreativeType.IMAGE -> {
                            AdNetworkWorkerCommon.MediaType.Image.name
                        }
                        CreativeType.MOVIE -> {
                            AdNetworkWorkerCommon.MediaType.Movie.name
                        }
                        else -> {
                            AdNetworkWorkerCommon.MediaType.Unknown.name
                        }
                    }

                outerWorker.notifyLoadSuccess(adInfo)
            } else {
                val adInfo = AdfurikunRectangleAdInfo(
                    null, outerWorker.adNetworkKey, slotId,
                    FiveParts(null, listenerWorker, outerWorker.fiveAdNative)
                )
                outerWorker.notifyLoadSuccess(adInfo)
            }
        }

        override fun onFiveAdLoadError(fiveAdInterface: FiveAdInterface, fiveAdErrorCode: FiveAdErrorCode) {
            LogUtil.debug(
                "adfurikun",
                outerWorker.logTag() + ": FiveAdLoadListener.onFiveAdLoadError slotId:" + fiveAdInterface.slotId + ", errorCode: " + fiveAdErrorCode.value
            )
            // A load error that arrives while fiveAdNative is already LOADED is not forwarded, so
            // a ready ad is not reported as failed.
            if (outerWorker.fiveAdNative?.state != FiveAdState.LOADED) {
                outerWorker.notifyLoadFail(AdNetworkError(outerWorker.adNetworkKey, fiveAdErrorCode.value))
            }
        }
    }

    // for FiveAdCustom
    class ViewEventListener(private val outerWorker: LightAdWorker_FiveCustom) : FiveAdViewEventListener {

        override fun onFiveAdClick(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${outerWorker.logTag()}: FiveAdViewEventListener.onFiveAdClick")
            outerWorker.notifyClick()
        }

        override fun onFiveAdClose(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${outerWorker.logTag()}: FiveAdViewEventListener.onFiveAdClose")
        }

        override fun onFiveAdImpression(fiveAdInterface: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${outerWorker.logTag()}: FiveAdViewEventListener.onFiveAdImpression")
            // The viewable checker starts at impression; pause() and resume() later stop and
            // restart it.
            outerWorker.createViewableChecker()
        }

        override fun onFiveAdPause(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${outerWorker.logTag()}: FiveAdViewEventListener.onFiveAdPause")
        }

        override fun onFiveAdRecover(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${outerWorker.logTag()}: FiveAdViewEventListener.onFiveAdRecover")
        }

        override fun onFiveAdReplay(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${outerWorker.logTag()}: FiveAdViewEventListener.onFiveAdReplay")
            // Once set, onFiveAdStart and onFiveAdViewThrough stop forwarding, so replays do not
            // repeat start or view-through notifications.
            outerWorker.isReplayed = true
        }

        override fun onFiveAdResume(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${outerWorker.logTag()}: FiveAdViewEventListener.onFiveAdResume")
        }

        override fun onFiveAdStall(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${outerWorker.logTag()}: FiveAdViewEventListener.onFiveAdStall")
        }

        override fun onFiveAdStart(fiveAd: FiveAdInterface) {
            LogUtil.debug(
                "adfurikun",
                "${outerWorker.logTag()}: FiveAdViewEventListener.onFiveAdStart: slotId:" + fiveAd.slotId
            )
            if (!outerWorker.isReplayed) {
                outerWorker.notifyStart()
            }
        }

        override fun onFiveAdViewError(fiveAdInterface: FiveAdInterface, fiveAdErrorCode: FiveAdErrorCode) {
            LogUtil.debug(
                "adfurikun",
                "${outerWorker.logTag()}: FiveAdViewEventListener.onFiveAdViewError slotId:" + fiveAdInterface.slotId + ", errorCode:" + fiveAdErrorCode.value
            )
            // Playback errors are reported through the same load-failure path as load errors.
            outerWorker.notifyLoadFail(AdNetworkError(outerWorker.adNetworkKey, fiveAdErrorCode.value))
        }

        override fun onFiveAdViewThrough(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${outerWorker.logTag()}: FiveAdViewEventListener.onFiveAdViewThrough")
            if (!outerWorker.isReplayed) {
                // Passes true to notifyViewThrough only for the first playback.
                outerWorker.notifyViewThrough(true)
            }
        }
    }

    // for FiveAdCustom
    var fiveAdLoadListener: FiveAdLoadListener? = null

    // for FiveAdCustom
    var fiveAdViewEventListener: FiveAdViewEventListener? = null
    override val adNetworkName: String
        get() = "FiveCustom"

    /**
     * Null because this worker supplies no view of its own; rendering goes through the ad info
     * objects.
     */
    override val adView: View?
        get() = null

    /**
     * No-op: this worker has no view to resize.
     */
    override fun changeAdSize(width: Int, height: Int) {}

    /**
     * Runs the superclass teardown first, then drops the SDK object and listeners so they are not
     * kept alive.
     */
    override fun destroy() {
        super.destroy()
        this.fiveAdNative = null
        this.fiveAdLoadListener = null
        this.fiveAdViewEventListener = null
    }

    /**
     * Does nothing without an application context. A missing app_id or blank slot_id logs an error
     * and skips SDK setup, but the package name at the end is still set.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", logTag() + ": init")
        AdfurikunSdk.getAppContext()?.let {
            val appId = adParams?.getString("app_id")
            if (appId != null) {
                slotId = adParams?.getString("slot_id")
                if (!slotId.isNullOrBlank()) {
                    if (!FiveAd.isInitialized()) {
                        val config = FiveAdConfig(appId)
                        // Registers the video-reward, 320x180 and custom-layout formats on the
                        // shared config.
                        val formats: EnumSet<FiveAdFormat> = EnumSet.of(FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180, FiveAdFormat.CUSTOM_LAYOUT)

                        config.formats = formats
                        // Applies network settings and test mode to the config before initialize.
                        AdNetworkSetting.setFive(config, mIsTestMode)
                        FiveAd.initialize(it, config)
                        // mSdkVersion is only recorded when this worker is the one that
                        // initializes the SDK.
                        mSdkVersion = FiveAd.getSingleton().getVersion().toString()
                        LogUtil.debug("adfurikun", logTag() + ": >>>>>> sdk_version:" + mSdkVersion)
                    }
                } else {
                    LogUtil.debug_e("adfurikun", logTag() + ": init is failed. slot_id is empty")
                }
            } else {
                LogUtil.debug_e("adfurikun", logTag() + ": init is failed. app_id is empty")
            }
            setPackageName(adParams?.getString("package_name"))
        }
    }

    override fun isCheckParams(extras: Bundle?): Boolean {
        // Parameter validation is delegated and checked against the FIVE network.
        return AdNetworkSetting.isCheckParams(extras, AdfurikunAdNetwork.AdNetwork.FIVE)
    }

    override fun isPrepared(): Boolean {
        // False while fiveAdNative is null or in any state other than LOADED.
        val prepared = (fiveAdNative?.state == FiveAdState.LOADED)
        LogUtil.debug("adfurikun", "${logTag()}: try isPrepared: $prepared")
        return prepared
    }

    fun retryLoadUntilReady() {
        // Without a current activity, nothing happens: no load, no retry and no failure notice.
        if (AdfurikunSdk.getCurrentActivity() != null) {
            if (FiveAd.isInitialized() && !slotId.isNullOrBlank()) {
                // A null fiveAdNative counts as NOT_LOADED so that a first load is attempted.
                val state = if (fiveAdNative == null) FiveAdState.NOT_LOADED else fiveAdNative!!.state
                // Skips posting while a load is in flight or done, which avoids starting a second
                // load.
                if (state != FiveAdState.LOADING && state != FiveAdState.LOADED) {
                    try {
                        // If the main-thread handler is null, nothing is posted and no failure is
                        // reported.
                        AdfurikunSdk.getMainThreadHandler()?.post(RetryLoadTask(this))

                    } catch (e: Exception) {
                        notifyLoadFail(AdNetworkError(adNetworkKey))
                    }
                }
            } else {
                // retry every 3 seconds until the retry timeout (in seconds) is reached
                if ((retryCount * 3000L) >= (retryTimeout * 1000L)) {
                    notifyLoadFail(AdNetworkError(adNetworkKey))
                    LogUtil.detail("adfurikun", "${logTag()}: Retry Time Out")
                } else {
                    retryCount++
                    AdfurikunSdk.getMainThreadHandler()?.postDelayed(DelayedRetryTask(this), 3000L)
                    LogUtil.detail("adfurikun", "${logTag()}: !isInitialized() Retry")
                }
            }
        }
    }

    /**
     * Reports that this network supports test mode, which initWorker passes on via mIsTestMode.
     */
    override val isProvideTestMode: Boolean
        get() = true

    override fun pause() {
        // Stops viewability tracking before the superclass pause runs.
        stopViewableChecker()
        super.pause()
    }

    /**
     * No-op: playback is driven by the Five SDK through the listener callbacks.
     */
    override fun play() {}
    override fun preload() {
        // Resetting before retrying gives each preload the full timeout instead of what is left
        // from an earlier call.
        retryCount = INITIAL_COUNT
        retryLoadUntilReady()
    }

    override fun resume() {
        super.resume()
        startViewableChecker()
    }
}
