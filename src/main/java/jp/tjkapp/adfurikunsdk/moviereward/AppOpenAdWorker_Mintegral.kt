/*
 * Runs Mintegral splash ads as an app-open ad source. initWorker reads the keys from mOptions,
 * starts the Mintegral SDK and builds an MBSplashHandler with a load listener and an optional
 * logo. preload asks that handler to load, and the listener passes each result to the parent
 * through notifyLoadSuccess or notifyLoadError. play stores this worker in
 * AdfurikunAppOpenAdActivity and starts that activity, and onAdClose ends playback and reports the
 * close. mbSplashHandler is the shared state: until initWorker has created it, preload does
 * nothing and isPrepared is false, and destroy releases it and sets it back to null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.core.content.ContextCompat

import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

/**
 * AppOpenAdWorker(Mintegral)
 */

internal class AppOpenAdWorker_Mintegral(override val adNetworkKey: String) : AppOpenAdWorker() {

    /**
     * Created only when app_key, app_id, placement_id and unit_id are all non-blank and the
     * configuration map is non-null; in every other case it stays null. It is internal rather than
     * private, so code elsewhere in the module can reach the handler.
     */
    internal var mbSplashHandler: MBSplashHandler? = null
    /**
     * Built once on the first initWorker and reused if initWorker runs again; destroy clears it
     * together with the handler.
     */
    private var splashLoadListener: MBSplashLoadListener? = null

    override val adNetworkName: String
        get() = "Mintegral"

    override val isProvideTestMode: Boolean
        get() = false

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override val isPrepared: Boolean
        get() {
            // A handler that was never created counts as not ready.
            val prepared = mbSplashHandler?.isReady ?: false
            LogUtil.debug("adfurikun", "${tag()}: try isPrepared: $prepared")
            return prepared
        }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${tag()}: init")
        AdfurikunSdk.appContext?.let { appContext ->
            val appKey = mOptions?.getString("app_key") ?: ""
            val appId = mOptions?.getString("app_id") ?: ""
            if (appKey.isNotBlank() && appId.isNotBlank()) {
                val placementId = mOptions?.getString("placement_id") ?: ""
                val unitId = mOptions?.getString("unit_id") ?: ""
                if (placementId.isNotBlank() && unitId.isNotBlank()) {
                    val mbridge = MBridgeSDKFactory.getMBridgeSDK()
                    // When the map is null, neither the SDK init nor the handler is set up, but
                    // mSdkVersion below is still assigned.
                    val map = mbridge.getMBConfigurationMap(appId, appKey)
                    if (map != null) {

                        // set AdNetworkSetting
                        AdNetworkSetting.setMintegral(appContext, mbridge)

                        // The init result is only logged; the handler is built right after this
                        // call without waiting for either callback.
                        mbridge.init(map, appContext, object  : SDKInitStatusListener {
                            override fun onInitFail(message: String?) {
                                LogUtil.debug("adfurikun", "${tag()}: SDKInitStatusListener.onInitFail message: $message")
                            }

                            override fun onInitSuccess() {
                                LogUtil.debug("adfurikun", "${tag()}: SDKInitStatusListener.onInitSuccess")
                            }
                        })
                        mbSplashHandler = MBSplashHandler(placementId, unitId).also { handler ->
                            handler.setOrientation(1)
                            // The null check keeps a single listener object across repeated
                            // initWorker calls instead of allocating a new one each time.
                            if (splashLoadListener == null) {
                                splashLoadListener = object : MBSplashLoadListener {
                                    override fun isSupportZoomOut(mBridgeIds: MBridgeIds?, isSupport: Boolean) {
                                        LogUtil.debug("adfurikun", "${tag()}: MBSplashLoadListener.isSupportZoomOut")
                                    }

                                    // The Mintegral status code and message are passed to the
                                    // parent unchanged.
                                    override fun onLoadFailed(mBridgeIds: MBridgeIds?, errorMsg: String?, status: Int) {
                                        LogUtil.debug("adfurikun", "${tag()}: MBSplashLoadListener.onLoadFailed code: $status, message: $errorMsg")
                                        // AppOpenAdWorkerの親クラスにエラーを通知する
                                        notifyLoadError(status, errorMsg)
                                    }

                                    override fun onLoadSuccessed(mBridgeIds: MBridgeIds?, local: Int) {
                                        LogUtil.debug("adfurikun", "${tag()}: MBSplashLoadListener.onLoadSuccessed")
                                        // AppOpenAdWorkerの親クラスに成功を通知する
                                        notifyLoadSuccess()
                                    }
                                }
                            }
                            // The listener is attached before any preLoad, so every load result
                            // reaches notifyLoadSuccess or notifyLoadError.
                            handler.setSplashLoadListener(splashLoadListener)

                            // The logo is optional: with no mAppLogoIcon this block is skipped,
                            // and any exception is swallowed, so the handler stays usable without
                            // a logo.
                            try {
                                mAppLogoIcon?.let { appIcon ->
                                    val drawable = ContextCompat.getDrawable(appContext, appIcon)
                                    val w: Int
                                    val h: Int
                                    if (drawable != null) {
                                        w = drawable.intrinsicWidth
                                        h = drawable.intrinsicHeight
                                    } else {
                                        w = 0
                                        h = 0
                                    }
                                    // A drawable with a positive intrinsic size is used at that
                                    // size, so a 192x192 icon gives a 192x192 logo; a missing
                                    // drawable, or one reporting zero or a negative size, takes
                                    // the fallback branch.
                                    if (w > 0 && h > 0) {
                                        val view = ImageView(appContext).also {
                                            it.setImageResource(appIcon)
                                        }
                                        handler.setLogoView(view, w, h)
                                    } else {
                                        // Fallback square of 48 dp on each side, converted to
                                        // pixels by Util.convertDpToPx.
                                        val wh = Util.convertDpToPx(appContext, 48)
                                        val view = ImageView(appContext).also {
                                            it.setImageResource(appIcon)
                                        }
                                        handler.setLogoView(view, wh, wh)
                                    }
                                }
                            } catch (e: Exception) {}
                        }
                    }
                    // sdkVersionを設定する
                    mSdkVersion = "MAL_16.5.71"
                } else {
                    // In both failure branches the handler stays null, so later preload calls do
                    // nothing; the error is logged and also reported as a severe error.
                    val errLog = "${tag()}: init is failed. placement_id is empty or unit_id is empty"
                    LogUtil.debug("adfurikun", errLog)
                    AdfurikunEventTracker.sendSevereError(message = errLog, getInfo = mGetInfo)
                }
            } else {
                val errLog = "${tag()}: init is failed. app_key is empty or app_id is empty"
                LogUtil.debug("adfurikun", errLog)
                AdfurikunEventTracker.sendSevereError(message = errLog, getInfo = mGetInfo)
            }
        }
    }

    override fun preload() {
        // Skips the call while a load is already marked in progress, so the handler is not asked
        // to load twice at once.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${tag()}: preload - already loading... skip")
            return
        }
        // super.preload runs only when a handler exists, so no loading state starts without one.
        mbSplashHandler?.let { handler ->
            // preloadする
            super.preload()
            handler.preLoad()
        }
    }

    override fun play() {
        // If there is no current activity, nothing is shown and the play flags below are left
        // unchanged.
        super.play()
        AdfurikunSdk.currentActivity?.let { activity ->
            // 再生フラグを設定
            mIsFailedPlaying = false
            mIsPlaying = true
            // 再生状況通知用のリスナーを設定
            AdfurikunAppOpenAdActivity.sAdWorker = this
            val intent = Intent(activity, AdfurikunAppOpenAdActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun destroy() {
        super.destroy()
        // The handler is destroyed before the reference is dropped; afterwards isPrepared is false
        // and preload does nothing until initWorker runs again.
        mbSplashHandler?.onDestroy()
        mbSplashHandler = null
        splashLoadListener = null
    }

    fun onAdClose() {
        // When playing has failed, finishPlaying is skipped, but notifyAdClose below still runs in
        // both cases.
        if (!mIsFailedPlaying) {
            finishPlaying()
        }
        // AppOpenAdWorkerの親クラスに閉じた事を通知する
        notifyAdClose()
    }

}
