/*
 * Runs Pangle app-open ads for the SDK's app-open flow. initWorker reads the app id and slot id
 * from mOptions and starts PAGSdk. preload requests an ad for adSlotId through one reused load
 * listener, and that listener stores the loaded PAGAppOpenAd. play shows the stored ad with one
 * reused interaction callback, which passes show, dismiss and show-failure events to the parent's
 * notify methods. play clears the stored ad, so each loaded ad is shown at most once and another
 * preload is needed before the next play; destroy drops the ad and both listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest

/**
 * AppOpenAdWorker(Pangle)
 */

internal class AppOpenAdWorker_Pangle(override val adNetworkKey: String) : AppOpenAdWorker() {

    /**
     * Assigned from the options before validation, so it holds the ad_slot_id value even when
     * appid turns out to be blank.
     */
    private var adSlotId: String? = null
    private var pagAppOpenAd: PAGAppOpenAd? = null
    private var loadListener: PAGAppOpenAdLoadListener? = null
    private var interactionCallback: PAGAppOpenAdInteractionCallback? = null

    override val adNetworkName: String
        get() = "Pangle"

    override val isProvideTestMode: Boolean
        get() = false

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.PANGLE)
    }

    override val isPrepared: Boolean
        get() {
            // Ready only when there is a slot id and a loaded ad that has not yet been used by
            // play.
            val prepared = !adSlotId.isNullOrBlank() && pagAppOpenAd != null
            LogUtil.debug("adfurikun", "${tag()}: try isPrepared: $prepared")
            return prepared
        }


    override fun initWorker() {
        LogUtil.debug("adfurikun", "${tag()}: init")
        // Pangleの初期化
        val appContext = AdfurikunSdk.appContext
        if (appContext != null) {
            // This worker reads the key appid, while the error message below refers to it as
            // app_id.
            val appId = mOptions?.getString("appid")
            adSlotId = mOptions?.getString("ad_slot_id")
            if (!appId.isNullOrBlank() && !adSlotId.isNullOrBlank()) {
                val builder = PAGConfig.Builder()
                // The app icon is passed to Pangle only when mAppLogoIcon is set.
                mAppLogoIcon?.let { appIcon ->
                    builder.appIcon(appIcon)
                }
                builder.appId(appId)

                builder.useTextureView(true)

                // set AdNetworkSetting
                AdNetworkSetting.setPangle(builder, mIsTestMode)

                val config = builder.build()
                // The init callbacks only log, so preload does not wait for init to succeed.
                PAGSdk.init(appContext, config, object : PAGSdk.PAGInitCallback {
                    override fun success() {
                        LogUtil.debug("adfurikun", "${tag()}: PAGInitCallback.success")
                    }

                    override fun fail(code: Int, msg: String?) {
                        LogUtil.debug("adfurikun", "${tag()}: PAGInitCallback.fail code: $code, message: $msg")
                    }
                })
                // sdkVersionを取得する
                mSdkVersion = PAGSdk.getSDKVersion() ?: ""
                // If getSDKVersion returns null, the recorded version is an empty string.
                LogUtil.debug("adfurikun", "${tag()}: >>>>>> sdk_version:$mSdkVersion")
            } else {
                val errLog = "${tag()}: init is failed. app_id or ad_slot_id is empty"
                LogUtil.debug_e("adfurikun", errLog)
                AdfurikunEventTracker.sendSevereError(message = errLog, getInfo = mGetInfo)
            }
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${tag()}: preload - already loading... skip")
            return
        }
        // A blank slot id ends the preload without notifying an error, and super.preload is not
        // called.
        if (adSlotId.isNullOrBlank()) {
            // 設定不備のため次に行く
            return
        }
        // Created on the first preload and reused afterwards, so every load reports through the
        // same object.
        if (loadListener == null) {
            // 広告を読み込む
            loadListener = object : PAGAppOpenAdLoadListener {
                override fun onAdLoaded(pagAppOpenAd: PAGAppOpenAd?) {
                    LogUtil.debug("adfurikun", "${tag()}: PAGAppOpenAdLoadListener.onAdLoaded")
                    // A null ad is ignored: neither success nor error is reported to the parent.
                    pagAppOpenAd?.let {
                        this@AppOpenAdWorker_Pangle.pagAppOpenAd = it
                        // AppOpenAdWorkerの親クラスに成功を通知する
                        notifyLoadSuccess()
                    }
                }

                // The Pangle error code and message are passed to the parent unchanged.
                override fun onError(code: Int, message: String?) {
                    LogUtil.debug("adfurikun", "${tag()}: PAGAppOpenAdLoadListener.onError code: $code, message: $message")
                    // AppOpenAdWorkerの親クラスにエラーを通知する
                    notifyLoadError(code, message)
                }
            }
        }
        // The field is copied to a local value so it can be checked for null and passed to loadAd
        // as non-null.
        val listener = loadListener
        if (listener != null) {
            super.preload()
            PAGAppOpenAd.loadAd(adSlotId, PAGAppOpenRequest().apply {
                // adnwTimeout is multiplied by 1000 before it is passed, so a value of 5 becomes
                // 5000.
                setTimeout(adnwTimeout * 1000)
            }, listener)
        }
    }

    override fun play() {
        super.play()
        // When no ad is loaded or there is no current activity, nothing is shown, but the ad is
        // still cleared below.
        pagAppOpenAd?.let { ad ->
            AdfurikunSdk.currentActivity?.let { activity ->
                // 再生フラグを設定
                mIsPlaying = true

                // Built on the first play and reused for later ads.
                if (interactionCallback == null) {
                    interactionCallback = object : PAGAppOpenAdInteractionCallback() {

                        override fun onAdClicked() {
                            LogUtil.debug("adfurikun", "${tag()}: PAGAppOpenAdInteractionCallback.onAdClicked")
                        }

                        override fun onAdShowed() {
                            // 成功を通知する
                            LogUtil.debug("adfurikun", "${tag()}: PAGAppOpenAdInteractionCallback.onAdShowed")
                            notifyPlaySuccess()
                        }

                        // Dismissal ends playback first, then reports the close.
                        override fun onAdDismissed() {
                            LogUtil.debug("adfurikun", "${tag()}: PAGAppOpenAdInteractionCallback.onAdDismissed")
                            // 再生終了通知を送る
                            finishPlaying()
                            // 閉じた事を通知する
                            notifyAdClose()
                        }

                        // 表示失敗時
                        override fun onAdShowFailed(error: PAGErrorModel) {
                            // The error code and message from PAGErrorModel are passed to
                            // notifyPlayFail.
                            LogUtil.debug("adfurikun", "${tag()}: PAGAppOpenAdInteractionCallback.onAdShowFailed errorCode: ${error.errorCode}, errorMessage: ${error.errorMessage}")
                            // 失敗を通知する
                            notifyPlayFail(error.errorCode, error.errorMessage)
                        }
                    }
                }
                // The listener is set before show, so the show callbacks reach this worker.
                ad.setAdInteractionListener(interactionCallback)
                ad.show(activity)
            }
        }
        // Clearing the ad makes isPrepared false until the next successful load.
        pagAppOpenAd = null
    }

    /**
     * Dropping both listeners means the next preload and play calls create new ones.
     */
    override fun destroy() {
        super.destroy()
        loadListener = null
        interactionCallback = null
        pagAppOpenAd = null
    }
}
