/*
 * Wraps a Mintegral native advanced ad handler as a NativeAdWorker. initWorker reads credentials,
 * starts the Mintegral SDK when a configuration map comes back, and builds and configures the
 * handler. preload then asks the handler to load. One shared listener turns load, click and
 * impression callbacks into the worker's notify calls and stores adInfo on success; isPrepared
 * needs adInfo together with the handler's view group. play, pause and resume pass lifecycle calls
 * on to the handler, setup and changeAdSize resize its view through fitAdSize, and destroy
 * releases the handler and clears all three fields, so the worker must be initialised again before
 * reuse.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.mbridge.msdk.out.MBMultiStateEnum
import com.mbridge.msdk.out.MBNativeAdvancedHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.NativeAdvancedAdListener
import com.mbridge.msdk.out.SDKInitStatusListener

/**
 * Extend NativeAdWorker (Mintegral can show a native ad)
 * Used when Mintegral is selected as an ad network
 *
 */
class NativeAdWorker_Mintegral(adNetworkKey: String) : NativeAdWorker() {

    override val adNetworkKey = adNetworkKey

    override val adNetworkName = "Mintegral"

    /**
     * Null until initWorker passes all of its checks, and null again after destroy; every use goes
     * through a null check, so methods do nothing in those states.
     */
    private var nativeHandler: MBNativeAdvancedHandler? = null

    /**
     * Created once and kept across repeated initWorker calls, so each new handler gets the same
     * listener; only destroy clears it.
     */
    private var adListener: NativeAdvancedAdListener? = null

    /**
     * Set only by a successful load with non-null ids; isPrepared needs it as well as the
     * handler's view.
     */
    private var adInfo: AdfurikunNativeAdInfo? = null

    override fun getNativeAdView(): View? {
        return nativeHandler?.adViewGroup
    }

    override val isProvideTestMode: Boolean
        get() = false

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${f()}: init")

        // With no current activity the method returns without logging a failure, unlike the
        // credential checks below, and no handler is created.
        val activity = AdfurikunSdk.getCurrentActivity() ?: return
        val appKey = m?.getString("app_key") ?: ""
        val appId = m?.getString("app_id") ?: ""
        // Missing values default to empty strings, so an absent key and a blank value are rejected
        // the same way.
        if (appKey.isBlank() || appId.isBlank()) {
            val errMsg = "${f()}: init is failed. app_key is empty or app_id is empty"
            LogUtil.debug("adfurikun", errMsg)
            p(errMsg)
            return
        }
        val placementId = m?.getString("placement_id") ?: ""
        val unitId = m?.getString("unit_id") ?: ""
        if (placementId.isBlank() || unitId.isBlank()) {
            val errMsg = "${f()}: init is failed. placement_id is empty or unit_id is empty"
            LogUtil.debug("adfurikun", errMsg)
            p(errMsg)
            return
        }

        // SDK start-up runs only when a configuration map comes back, but the handler below is
        // created either way; the init callbacks only log, so a failed start does not stop the
        // worker.
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        val map = sdk.getMBConfigurationMap(appId, appKey)
        if (map != null) {
            AdNetworkSetting.setMintegral(activity, sdk)
            sdk.init(map, activity.applicationContext, object : SDKInitStatusListener {
                override fun onInitFail(message: String?) {
                    LogUtil.debug("adfurikun", "${f()}: SDKInitStatusListener.onInitFail message: $message")
                }

                override fun onInitSuccess() {
                    LogUtil.debug("adfurikun", "${f()}: SDKInitStatusListener.onInitSuccess")
                }
            })
        }

        val nativeHandler = MBNativeAdvancedHandler(activity, placementId, unitId)

        if (this.adListener == null) {
            this.adListener = object : NativeAdvancedAdListener {
                override fun closeFullScreen(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${f()}: NativeAdvancedAdListener.closeFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onClick(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${f()}: NativeAdvancedAdListener.onClick placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    notifyClick()
                }

                override fun onClose(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${f()}: NativeAdvancedAdListener.onClose placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onLeaveApp(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${f()}: NativeAdvancedAdListener.onLeaveApp placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
                    LogUtil.debug("adfurikun", "${f()}: NativeAdvancedAdListener.onLoadFailed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: ${message}")
                    // No numeric error code is available from this callback, so 0 is passed.
                    sendLoadFail(adNetworkKey, 0, message)
                    notifyLoadFail(AdNetworkError(
                            adNetworkId = adNetworkKey,
                            errMsg = message
                    ))
                }

                override fun onLoadSuccessed(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${f()}: NativeAdvancedAdListener.onLoadSuccessed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    // With null ids the success is dropped, adInfo stays unset and isPrepared
                    // keeps returning false.
                    if (ids != null) {
                        val info = AdfurikunNativeAdInfo(this@NativeAdWorker_Mintegral, adNetworkKey, ids.placementId)
                        notifyLoadSuccess(info)
                        adInfo = info
                    }
                }

                override fun onLogImpression(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${f()}: NativeAdvancedAdListener.onLogImpression placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    notifyMovieStart()
                }

                override fun showFullScreen(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${f()}: NativeAdvancedAdListener.showFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }
            }
        }
        nativeHandler.setAdListener(adListener)
        // The default 320x180 dp box is fitted to a 1.28 ratio; at density 2 that is 640x360 px,
        // which fitAdSize turns into 460x360.
        val px = fitAdSize(Util.convertDpToPx(activity, 320), Util.convertDpToPx(activity, 180))
        nativeHandler.setNativeViewSize(px[0], px[1])
        nativeHandler.setCloseButtonState(MBMultiStateEnum.negative)
        // Starts in the same state that play sets for Sound.DISABLE; play may switch it later.
        nativeHandler.setPlayMuteState(1)
        nativeHandler.autoLoopPlay(3)
        this.nativeHandler = nativeHandler
        setMSdkVersion("MAL_16.5.71")
    }

    override fun preload() {
        // Does nothing, not even the base preload, when initWorker failed or destroy has run.
        nativeHandler?.let { nativeHandler ->
            super.preload()

            nativeHandler.load()
        }
    }

    override fun isPrepared(): Boolean {
        val isPrepared = nativeHandler?.adViewGroup != null && adInfo != null

        LogUtil.debug("adfurikun", "${f()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun play() {
        super.play()

        // Sound statuses other than ENABLE and DISABLE leave the handler's mute state unchanged.
        if (AdfurikunMovieOptions.getSoundStatus() == AdfurikunSdk.Sound.ENABLE) {
            nativeHandler?.setPlayMuteState(2)
        } else if (AdfurikunMovieOptions.getSoundStatus() == AdfurikunSdk.Sound.DISABLE) {
            nativeHandler?.setPlayMuteState(1)
        }

        nativeHandler?.onResume()
        // Only FrameLayout params are re-centred; assigning them back makes the view lay out again
        // with the new gravity.
        val layoutParams = getNativeAdView()?.layoutParams as? FrameLayout.LayoutParams
        if (layoutParams != null) {
            layoutParams.gravity = Gravity.CENTER
            getNativeAdView()?.layoutParams = layoutParams
        }
    }

    override fun pause() {
        super.pause()

        nativeHandler?.onPause()
    }

    override fun resume() {
        super.resume()

        nativeHandler?.onResume()
    }

    override fun setup(width: Int, height: Int) {
        applyAdSize(width, height)
    }

    override fun changeAdSize(width: Int, height: Int) {
        applyAdSize(width, height)
    }

    /**
     * Builds fresh FrameLayout params from the fitted size; before initWorker or after destroy
     * there is no view, so nothing happens.
     */
    fun applyAdSize(width: Int, height: Int) {
        val px = fitAdSize(width, height)
        val layoutParams = FrameLayout.LayoutParams(px[0], px[1])
        layoutParams.gravity = Gravity.CENTER
        nativeHandler?.adViewGroup?.layoutParams = layoutParams
    }

    override fun destroy() {
        super.destroy()

        nativeHandler?.release()
        nativeHandler = null
        adListener = null
        adInfo = null
    }

    // Shrinks the size so that the width/height ratio does not exceed 1.28
    fun fitAdSize(width: Int, height: Int): IntArray {
        // Both branches produce a size with a ratio of about 1.28 that fits inside the given box:
        // either the width is cut to height times 1.28 or the height is cut to width divided by
        // 1.28.
        val fitted = IntArray(2)
        val ratio = (width.toFloat() / height)
        val maxRatio = 1.28f
        // Example: 640x360 gives ratio 1.78, so the width becomes 360*1.28=460 and the height
        // stays 360; 300x300 gives ratio 1, so the height becomes 300/1.28=234. A zero height
        // makes the ratio infinite and yields 0x0.
        if (ratio > maxRatio) {
            fitted[0] = (width / ratio * maxRatio).toInt()
            fitted[1] = height
        } else {
            fitted[0] = width
            fitted[1] = (height / maxRatio * ratio).toInt()
        }
        return fitted
    }
}
