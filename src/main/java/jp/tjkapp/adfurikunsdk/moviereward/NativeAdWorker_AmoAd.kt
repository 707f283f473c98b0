/*
 * Wraps one native video ad network in the worker base class. initWorker reads the "sid" option
 * and builds the loader and the main video view, then attaches a playback listener. preload posts
 * loadAd to the main thread handler, which registers listeners and starts a load keyed by sid and
 * the view tag. Start, finish, click, success and failure callbacks go out through the base class
 * notify methods. The loaded flag, reset on each load and set on the first image Success, gates
 * isPrepared and setup, and destroy drops the loader so preload does nothing until initWorker runs
 * again.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import h.a.e
import h.a.f_2
import h.a.g_2
import h.a.i_2
import k.b.a.a.r6

/**
 * adNetworkKey is returned as the worker's key and passed into every AdNetworkError and
 * AdfurikunNativeAdInfo this class builds.
 */
class NativeAdWorker_AmoAd(
    private val adNetworkKey: String
) : NativeAdWorker() {

    /**
     * Read from the options in initWorker; preload returns without loading while it is null or
     * blank.
     */
    var sid: String? = null
    var adLoader: i_2? = null
    var mainVideoView: g_2? = null
    var nativeListener: f_2? = null
    var failureListener: e? = null
    var mainVideoViewListener: g_2.h_2? = null
    /**
     * False from the start of each loadAd until its first image Success; isPrepared and setup both
     * read it.
     */
    var loaded = false

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "AmoAd"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.AMOAD)
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: AfiO init")

        // Without an app context, init returns without notifying failure, so adLoader stays null
        // and preload does nothing.
        val context = AdfurikunSdk.getAppContext() ?: return

        sid = mOptions?.getString("sid")

        if (sid.isNullOrBlank()) {
            val logMsg = "${logPrefix()}: init is failed. sid is empty"
            LogUtil.debug("adfurikun", logMsg)
            notifyInitFail(logMsg)
            return
        }

        // Any exception thrown while building the loader or the view is reported as an init
        // failure with the invalid-sid message.
        try {
            AdNetworkSetting.setAmoAd(mIsTestMode)
            val loader = i_2.b(context)
            loader.c(sid, true, true)
            adLoader = loader

            val view = g_2(context)
            // The same tag string is passed with sid to the loader in loadAd, linking this view to
            // that load.
            view.tag = "AMoAdNativeViewMainVideo"
            // Created only once and reused if initWorker runs again, since destroy never clears
            // it.
            if (mainVideoViewListener == null) {
                mainVideoViewListener = object : g_2.h_2 {
                    override fun onComplete(videoView: g_2) {
                        LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdNativeMainVideoViewListener.onComplete")
                        // The mIsMovieFinished guard sends notifyMovieFinish at most once, because
                        // nothing in this class sets the flag back to false.
                        if (!mIsMovieFinished) {
                            notifyMovieFinish(true)
                            mIsMovieFinished = true
                        }
                    }

                    override fun onFailed(videoView: g_2) {
                        LogUtil.debug("adfurikun", "$adNetworkKey: AMoAdNativeMainVideoViewListener.onComplete")
                        notifyLoadFail(AdNetworkError(adNetworkKey))
                    }

                    override fun onStart(videoView: g_2) {
                        LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdNativeMainVideoViewListener.onStart")
                        // mIsPlaying works the same way, so a replayed video does not send a
                        // second movie start.
                        if (!mIsPlaying) {
                            notifyMovieStart()
                            mIsPlaying = true
                        }
                    }

                }
            }
            view.setListener(mainVideoViewListener)
            mainVideoView = view

            mSdkVersion = "5.2.25"
            LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:${mSdkVersion}")
        } catch (e: Exception) {
            val logMsg = "${logPrefix()}: init is failed. sid is invalid"
            LogUtil.debug("adfurikun", logMsg)
            notifyInitFail(logMsg)
        }
    }

    override fun preload() {
        // Both checks need a successful initWorker, so calling preload before it, or after
        // destroy, is a no-op.
        if (sid.isNullOrBlank()) return
        val loader = adLoader ?: return

        // If the main thread handler is null, nothing is posted and no load starts.
        AdfurikunSdk.getMainThreadHandler()?.post {
            loadAd(loader)
        }
    }

    private fun loadAd(loader: i_2) {
        super.preload()
        // Each load starts unloaded, so its own first Success is notified.
        loaded = false

        // Built once and reused by later loads; destroy clears nativeListener so it is rebuilt,
        // but failureListener is kept.
        if (failureListener == null) {
            failureListener = r6(this)
        }

        if (nativeListener == null) {
            nativeListener = object : f_2 {
                override fun onClicked(sid: String, tag: String, templateView: View) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdNativeListener.onClicked")
                    notifyClick()
                }

                override fun onIconReceived(sid: String, tag: String, templateView: View, result: f_2.a) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdNativeListener.onIconReceived")
                }

                override fun onImageReceived(sid: String, tag: String, templateView: View, result: f_2.a) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdNativeListener.onImageReceived : " + result.name)
                    // loaded is set on the first Success of a load, so later image callbacks report
                    // neither a second success nor a failure once the ad is ready.
                    if (!loaded) {
                        when (result) {
                            f_2.a.Success -> {
                                val adInfo = AdfurikunNativeAdInfo(this@NativeAdWorker_AmoAd, adNetworkKey, sid)
                                adInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Movie.name
                                notifyLoadSuccess(adInfo)
                                loaded = true
                            }
                            else -> {
                                // Each non-Success image result before the first success reports a
                                // failure with code 0 and the result name, so two failed images
                                // give two failure notices.
                                sendLoadFail(adNetworkKey, 0, result.name)
                                notifyLoadFail(AdNetworkError(adNetworkKey, message = result.name))
                            }
                        }
                    }
                }

                override fun onReceived(sid: String, tag: String, templateView: View, result: f_2.a) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdNativeListener.onReceived : " + result.name)
                    // Only failures are reported here; success comes from onImageReceived. For
                    // example, onReceived Success does nothing, then an image Success calls
                    // notifyLoadSuccess.
                    if (f_2.a.Success != result) {
                        sendLoadFail(adNetworkKey, 0, result.name)
                        notifyLoadFail(AdNetworkError(adNetworkKey, message = result.name))
                    }
                }
            }
        }

        // The view and both listeners must already be set here, which is why the listener checks
        // above come first.
        loader.d(sid, "AMoAdNativeViewMainVideo", mainVideoView, failureListener, nativeListener, null, null)
        loader.a(sid, "AMoAdNativeViewMainVideo").a()
    }

    override fun setup(width: Int, height: Int) {
        // Until the current load succeeds the size is dropped, and it is not applied later.
        if (loaded) {
            changeAdSize(width, height)
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        // Does nothing while the view is null, such as after destroy.
        mainVideoView?.layoutParams = FrameLayout.LayoutParams(width, height)
    }

    override fun isPrepared(): Boolean {
        // For example, after a load succeeds but before destroy this is true; once destroy nulls
        // the view it is false even though loaded stays true.
        val prepared = mainVideoView != null && loaded
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun getNativeAdView(): View? {
        return mainVideoView
    }

    override fun destroy() {
        // The base class is torn down first, and the view's listener is removed before the view
        // reference is dropped.
        super.destroy()
        adLoader = null
        mainVideoView?.removeAllViews()
        mainVideoView?.setListener(null)
        mainVideoView = null
        nativeListener = null
    }

    companion object

}
