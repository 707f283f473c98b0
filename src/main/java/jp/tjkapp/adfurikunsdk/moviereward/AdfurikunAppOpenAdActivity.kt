/*
 * Shows a full-screen splash ad for an app-open placement, using a worker that callers must store
 * in the static field sAdWorker before this Activity starts. onCreate checks that the worker's
 * splash handler is ready, then gives it a FrameLayout as the ad container and registers the show
 * listener. The listener reports success, failure and close back to the worker. After a failure or
 * a dismiss, destroy detaches the listener, clears the shared worker reference and finishes the
 * Activity.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

class AdfurikunAppOpenAdActivity: Activity {
    private lateinit var contentLayout: FrameLayout
    /**
     * Makes destroy run only once, even if both the failure and the dismiss callbacks arrive.
     */
    private var destroyed = false

    constructor() : super()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there is no worker or handler, or the handler is not ready, playback fails at once
        // and the Activity closes before any layout is set.
        val handler = sAdWorker?.mbSplashHandler
        if (handler == null || !handler.isReady) {
            sAdWorker?.notifyPlayFail()
            finish()
            return
        }

        contentLayout = FrameLayout(this)
        setContentView(contentLayout)
        // The listener is set before show so that callbacks raised while showing are caught.
        sAdWorker?.mbSplashHandler?.setSplashShowListener(playListener)
        sAdWorker?.mbSplashHandler?.show(contentLayout)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is not passed to super, so it never takes the default path through this
            // method.
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    fun destroy() {
        if (!destroyed) {
            destroyed = true
            sAdWorker?.mbSplashHandler?.setSplashShowListener(null)
            // Clearing the shared field makes every later callback here a no-op, because each call
            // goes through sAdWorker?.
            sAdWorker = null
            finish()
        }
    }

    private val playListener = object : MBSplashShowListener {
        override fun onShowSuccessed(ids: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onShowSuccessed")
            sAdWorker?.notifyPlaySuccess()
        }

        override fun onShowFailed(ids: MBridgeIds?, message: String?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onShowFailed")
            sAdWorker?.notifyPlayFail(error = message)
            destroy()
        }

        override fun onDismiss(ids: MBridgeIds?, type: Int) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onDismiss")
            sAdWorker?.onAdClose()
            destroy()
        }

        override fun onAdClicked(ids: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onAdClicked")
        }

        override fun onZoomOutPlayFinish(ids: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onZoomOutPlayFinish")
        }

        override fun onZoomOutPlayStart(ids: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onZoomOutPlayStart")
        }

        override fun onAdTick(ids: MBridgeIds?, tick: Long) {
        }
    }

    companion object {
        /**
         * This field is static and shared, so it holds one worker at a time for the whole process.
         */
        internal var sAdWorker: AppOpenAdWorker_Mintegral? = null
    }
}
