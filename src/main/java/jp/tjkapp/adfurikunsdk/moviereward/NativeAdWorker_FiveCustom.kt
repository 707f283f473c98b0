/*
 * Adapts the Five SDK's custom-layout native ad to the NativeAdWorker contract. initWorker reads
 * app_id and slot_id from m, initializes the shared FiveAd singleton if needed and records its
 * version. preload resets the retry counter and calls tryLoad, which re-posts itself every 3
 * seconds until the SDK is initialized and a slot id is set. It then posts loadAd to the main
 * thread, which builds a FiveAdNative, stores it in fiveAdNative and starts an asynchronous load.
 * The listeners turn load results into ad-info objects and view events into notifications, and
 * isPrepared and the listeners read the same fiveAdNative field.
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

/**
 * カスタムレイアウトのFiveAd
 */
open class NativeAdWorker_FiveCustom(private val adNetworkKey: String) : NativeAdWorker() {

    companion object {
        /**
         * Starting value for the retry counter w, assigned in preload.
         */
        private const val ZERO = 0
    }

    /**
     * SlotID
     */
    private var slotId: String? = null

    /**
     * Created on the first loadAd and reused for every later FiveAdNative until destroy clears it.
     */
    private var loadListener: FiveAdLoadListener? = null

    private var viewEventListener: FiveAdViewEventListener? = null

    /**
     * Always the most recent instance created by loadAd. isPrepared, the load-error check and each
     * FiveParts read this field rather than the instance that raised an event.
     */
    private var fiveAdNative: FiveAdNative? = null

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun isPrepared(): Boolean {
        // True only when the stored instance has finished loading. It is false before the first
        // loadAd, while loading, after an error and after destroy.
        val retValue = fiveAdNative?.state == FiveAdState.LOADED
        LogUtil.debug("adfurikun", "${f()}: try isPrepared: $retValue")
        return retValue
    }

    override fun getAdNetworkName(): String {
        return "FiveCustom"
    }

    override fun getNativeAdView(): View? {
        return null
    }

    /**
     * ※カスタムレイアウト版は無視
     */
    override fun play() {}

    /**
     * SDKバージョン、広告ID、その他必要情報の取得
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${f()}: init")

        val context = AdfurikunSdk.getAppContext()
        // With no context nothing is read, so slotId stays null and tryLoad keeps retrying until
        // it times out.
        if (context != null) {
            val appID = m?.getString("app_id")
            if (appID != null) {
                val slotID = m?.getString("slot_id")
                // Stored even when blank, so tryLoad treats a blank id the same as an
                // uninitialized SDK and keeps retrying.
                slotId = slotID
                if (slotID.isNullOrBlank()) {
                    val errMsg = "${f()}: init is failed. slot_id is empty"
                    LogUtil.debug_e("adfurikun", errMsg)
                    p(errMsg)
                } else {
                    // FiveAd is a process-wide singleton. If another caller already initialized
                    // it, this config and its test-mode setting are never applied.
                    if (!FiveAd.isInitialized()) {
                        val config = FiveAdConfig(appID).apply {
                            formats = EnumSet.of(
                                FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180,
                                FiveAdFormat.CUSTOM_LAYOUT
                            )
                        }
                        // Must run before initialize, since the config is handed to the SDK in the
                        // next call.
                        AdNetworkSetting.setFive(config, mIsTestMode)
                        FiveAd.initialize(context, config)
                    }
                    // Read on every successful init, whether or not this worker performed the
                    // initialization.
                    mSdkVersion = FiveAd.getSingleton().version.toString()
                    LogUtil.debug("adfurikun", "${f()}: >>>>>> sdk_version:$mSdkVersion")
                }
            } else {
                val errMsg = "${f()}: init is failed. app_id is empty"
                LogUtil.debug_e("adfurikun", errMsg)
                p(errMsg)
            }
            // Runs whenever a context exists, even if app_id or slot_id was missing.
            c(m?.getString("package_name"))
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(
            options,
            AdfurikunAdNetwork.AdNetwork.FIVE
        )
    }

    override fun preload() {
        // Resets the counter so each preload gets a fresh retry budget.
        w = ZERO
        tryLoad()
    }

    /**
     * FiveAdのセットアップ
     */
    @Suppress("UNNECESSARY_SAFE_CALL")
    fun tryLoad() {
        // A blank slot id also takes this path, so a missing slot_id only ends once the retry
        // window is used up.
        if (!FiveAd.isInitialized() || slotId.isNullOrBlank()) {
            // Retries continue while w*3000 ms is under x*1000 ms. For example, with x = 9 the
            // checks pass for w = 0, 1 and 2, giving three delayed retries before the time-out
            // branch.
            if (w * 3000L < x * 1000L) {
                val message = "${f()}: !isInitialized() Retry"
                w++
                val handler = AdfurikunSdk.getMainThreadHandler()
                // If no handler is returned, no retry is scheduled and the counter has still been
                // incremented.
                handler?.postDelayed({ tryLoad() }, 3000L)
                LogUtil.detail("adfurikun", message)
            } else {
                LogUtil.detail("adfurikun", "${f()}: Retry Time Out")
            }
        } else if (fiveAdNative?.state ?: FiveAdState.NOT_LOADED
            != FiveAdState.LOADING && fiveAdNative?.state ?: FiveAdState.NOT_LOADED
            != FiveAdState.LOADED
        ) {
            // Reached only when no instance exists (a null state counts as NOT_LOADED) or the
            // current one is neither loading nor loaded. This stops a second load from replacing
            // an ad in progress or ready.
            try {
                val handler = AdfurikunSdk.getMainThreadHandler()
                // Loading is always posted to the main thread, so loadAd runs later, not inside
                // tryLoad.
                handler?.post {
                    loadAd()
                }
            } catch (e: Exception) {
                return
            }
        }
    }

    /**
     * FiveAdNativeを生成してリスナーを設定し、ロードを開始する
     */
    private fun loadAd() {
        val context = AdfurikunSdk.getAppContext()
        if (context != null) {
            // Replaces any previous instance in fiveAdNative before listeners are attached, so
            // events from an older instance are judged against this new one.
            val five = FiveAdNative(context, slotId).apply {
                fiveAdNative = this
            }
            // Runs only after the new instance is stored, once tryLoad's checks have passed.
            super.preload()

            if (loadListener == null) {
                loadListener = object : FiveAdLoadListener {
                    /**
                     * FiveAdが再生可能になった段階で呼ばれます
                     */
                    override fun onFiveAdLoad(fiveAdInterface: FiveAdInterface) {
                        val slotId = fiveAdInterface.slotId
                        LogUtil.debug(
                            "adfurikun",
                            "${f()}: FiveAdLoadListener.onFiveAdLoad slotId:$slotId"
                        )
                        // i() picks the wrapper type. A true result gives native ad info with a
                        // media type, and otherwise rectangle ad info with no media type; both
                        // wrap FiveParts holding the current fiveAdNative.
                        if (i()) {
                            val adInfo = AdfurikunNativeAdInfo(
                                this@NativeAdWorker_FiveCustom,
                                getAdNetworkKey(), slotId,
                                FiveParts(this@NativeAdWorker_FiveCustom, fiveAdNative = fiveAdNative)
                            )
                            // Stores the enum name as text. For example, CreativeType.MOVIE gives
                            // "Movie", IMAGE gives "Image", and any other creative type gives
                            // "Unknown".
                            adInfo.mediaTypeStatus = when (fiveAdInterface.creativeType) {
                                CreativeType.MOVIE -> AdNetworkWorkerCommon.MediaType.Movie.name
                                CreativeType.IMAGE -> AdNetworkWorkerCommon.MediaType.Image.name
                                else -> AdNetworkWorkerCommon.MediaType.Unknown.name
                            }
                            notifyLoadSuccess(adInfo)
                        } else {
                            val adInfo = AdfurikunRectangleAdInfo(
                                this@NativeAdWorker_FiveCustom,
                                getAdNetworkKey(), slotId,
                                FiveParts(this@NativeAdWorker_FiveCustom, fiveAdNative = fiveAdNative)
                            )
                            notifyLoadSuccess(adInfo)
                        }
                    }

                    /**
                     * 広告ロード中にエラーが発生した際に呼ばれます
                     */
                    override fun onFiveAdLoadError(fiveAdInterface: FiveAdInterface, fiveAdErrorCode: FiveAdErrorCode) {
                        LogUtil.debug(
                            "adfurikun",
                            "${f()}: FiveAdLoadListener.onFiveAdLoadError slotId:${fiveAdInterface.slotId}, errorCode: ${fiveAdErrorCode.value}"
                        )
                        // A load error is ignored when the stored instance already reports LOADED,
                        // so a late error cannot turn a ready ad into a failure.
                        if (fiveAdNative?.state != FiveAdState.LOADED) {
                            sendLoadFail(getAdNetworkKey(), fiveAdErrorCode.value)
                            notifyLoadFail(AdNetworkError(getAdNetworkKey(), fiveAdErrorCode.value))
                        }
                    }
                }
            }
            // The cast is needed because the property is a mutable var and cannot be smart-cast.
            // It is non-null here because it was assigned just above if it was empty.
            five.setLoadListener(loadListener as FiveAdLoadListener)

            if (viewEventListener == null) {
                viewEventListener = object : FiveAdViewEventListener {
                    /**
                     * 広告が表示されたことを通知するイベント
                     */
                    override fun onFiveAdImpression(fiveAdInterface: FiveAdInterface) {
                        LogUtil.debug(
                            "adfurikun",
                            "${f()}: FiveAdViewEventListener.onFiveAdImpression"
                        )
                        // Impressions are not forwarded directly. Only the viewable checker is
                        // started here.
                        createViewableChecker()
                    }

                    /**
                     * 広告がクリックされたことを通知するイベント
                     */
                    override fun onFiveAdClick(fiveAdInterface: FiveAdInterface) {
                        LogUtil.debug(
                            "adfurikun",
                            "${f()}: FiveAdViewEventListener.onFiveAdClick"
                        )
                        notifyClick()
                    }

                    /**
                     * 広告再生中にエラーが発生したことを通知するイベント
                     */
                    override fun onFiveAdViewError(fiveAdInterface: FiveAdInterface, fiveAdErrorCode: FiveAdErrorCode) {
                        LogUtil.debug(
                            "adfurikun",
                            "${f()}: FiveAdViewEventListener.onFiveAdViewError slotId:${fiveAdInterface.slotId}, errorCode:${fiveAdErrorCode.value}"
                        )
                        // A playback error is sent with sendLoadFail, but notifyLoadFail is not
                        // called, unlike the load-error path.
                        sendLoadFail(getAdNetworkKey(), fiveAdErrorCode.value)
                    }

                    /**
                     * 動画の再生が完了したことを通知するイベント
                     */
                    override fun onFiveAdViewThrough(fiveAdInterface: FiveAdInterface) {
                        LogUtil.debug(
                            "adfurikun",
                            "${f()}: FiveAdViewEventListener.onFiveAdViewThrough"
                        )
                        // onFiveAdReplay sets l to true, so once a replay begins, later
                        // view-through events no longer report a finish.
                        if (!l) {
                            notifyMovieFinish(true)
                        }
                    }

                    /**
                     * 広告再生が開始したことを通知するイベント
                     */
                    override fun onFiveAdStart(fiveAdInterface: FiveAdInterface) {
                        LogUtil.debug(
                            "adfurikun",
                            "${f()}: FiveAdViewEventListener.onFiveAdStart: slotId:${fiveAdInterface.slotId}"
                        )
                        // Uses the same guard as the view-through event, so start is reported only
                        // while no replay has set l.
                        if (!l) {
                            notifyMovieStart()
                        }
                    }

                    /**
                     * 広告が閉じられたことを通知するイベント
                     */
                    override fun onFiveAdClose(fiveAdInterface: FiveAdInterface) {
                        LogUtil.debug(
                            "adfurikun",
                            "${f()}: FiveAdViewEventListener.onFiveAdClose"
                        )
                    }

                    /**
                     * 広告再生が一時停止されたことを通知するイベント
                     */
                    override fun onFiveAdPause(fiveAdInterface: FiveAdInterface) {
                        LogUtil.debug(
                            "adfurikun",
                            "${f()}: FiveAdViewEventListener.onFiveAdPause"
                        )
                    }

                    /**
                     * 広告再生中に発生するイベントです。広告再生エラーのリトライ中や、広告再生中のネットワークエラー等で再生一時停止中に呼ばれます
                     */
                    override fun onFiveAdStall(fiveAdInterface: FiveAdInterface) {
                        LogUtil.debug(
                            "adfurikun",
                            "${f()}: FiveAdViewEventListener.onFiveAdStall"
                        )
                    }

                    /**
                     * 広告再生中に一時停止中状態から復帰したイベントです
                     */
                    override fun onFiveAdResume(fiveAdInterface: FiveAdInterface) {
                        LogUtil.debug(
                            "adfurikun",
                            "${f()}: FiveAdViewEventListener.onFiveAdResume"
                        )
                    }

                    /**
                     * 広告のリプレイ開始を通知するイベント
                     */
                    override fun onFiveAdReplay(fiveAdInterface: FiveAdInterface) {
                        LogUtil.debug(
                            "adfurikun",
                            "${f()}: FiveAdViewEventListener.onFiveAdReplay"
                        )
                        // Suppresses the start and finish notifications of every later event on
                        // this worker, because nothing shown here resets l.
                        l = true
                    }

                    /**
                     * 広告再生の復帰を通知するイベント
                     */
                    override fun onFiveAdRecover(fiveAdInterface: FiveAdInterface) {
                        LogUtil.debug(
                            "adfurikun",
                            "${f()}: FiveAdViewEventListener.onFiveAdRecover"
                        )
                    }
                }
            }
            // Same smart-cast reason as the load listener. Both listeners must be attached before
            // loadAdAsync so that no callback is missed.
            five.setViewEventListener(viewEventListener as FiveAdViewEventListener)

            // Results arrive later through the load listener, and fiveAdNative moves through
            // LOADING while isPrepared stays false.
            five.loadAdAsync()
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
    }

    override fun destroy() {
        // Clearing fiveAdNative makes isPrepared return false and lets tryLoad start a new load.
        // Clearing the listeners makes the next loadAd create fresh ones.
        super.destroy()
        fiveAdNative = null
        loadListener = null
        viewEventListener = null
    }
}
