/*
 * Adapts an interstitial video object from the AmoAd library to the AdNetworkWorker lifecycle.
 * initWorker reads the sid and tag options, builds the object held in interstitialVideo, and
 * attaches a listener. That listener turns the object's load, show, complete, dismiss and fail
 * callbacks into the base class notify calls. preload posts preloadAd to the main thread,
 * isPrepared reads the object's h_4 flag, and play launches AMoAdInterstitialVideoActivity with
 * the same sid and tag. initWorker must run first, because the later steps return early or do
 * nothing while interstitialVideo is null; destroy broadcasts a dismiss action and drops the
 * object.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import android.os.Looper

import com.amoad.AMoAdInterstitialVideoActivity

import g.p.a.a

import h.a.b
import h.a.i_2
import h.a.k_2

open class AdNetworkWorker_AmoAd(private val adNetworkKey: String) : AdNetworkWorker() {
    companion object {
        const val PLATFORM_NAME = "AmoAd"
    }

    /**
     * Created by initWorker and set to null by destroy; the other methods treat null as nothing to
     * do.
     */
    private var interstitialVideo: b? = null

    /**
     * Raw sid option. When it is null or blank, initWorker stops with notifyInitFail, so no
     * interstitialVideo is ever built.
     */
    private var sid: String? = null

    /**
     * Runs on the main thread via preload. It does nothing when the app context is missing, when
     * interstitialVideo is null (a null h_4 is not equal to false), or when h_4 is already true.
     */
    private fun preloadAd() {
        val context = AdfurikunSdk.getAppContext() ?: return
        if (interstitialVideo?.h_4 == false) {
            super.preload()
            // The object is given the context, then i_2.b(context).d is called with the object's
            // b_3, c_3, d and i values and nulls in the other slots. b_3 and c_3 are the same
            // values play passes as the sid and tag extras.
            interstitialVideo?.a(context)
            i_2.b(context)
                .d(
                    interstitialVideo?.b_3, interstitialVideo?.c_3, interstitialVideo?.d, null, interstitialVideo?.i, null, null
                )
        }
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        val context = AdfurikunSdk.getAppContext() ?: return
        // A tag option holding the literal text "null" is treated as no tag, so that string never
        // reaches b.d.
        val tag = mOptions?.getString("tag")?.let { if (it == "null") null else it }
        sid = mOptions?.getString("sid")

        val mSid = sid
        if (mSid.isNullOrBlank()) {
            val msg = "${logPrefix()}: init is failed. sid is empty"
            LogUtil.debug("adfurikun", msg)
            notifyInitFail(msg)
            return
        }

        // Called before the interstitial object is built, passing the worker's test-mode flag.
        AdNetworkSetting.setAmoAd(mIsTestMode)

        interstitialVideo = b.d(context, mSid, tag).also {
            // g is set to the inverse of isRewardType(): true for non-reward placements, false for
            // reward ones.
            it?.g = ! isRewardType()
            it?.f = object : b.j_2 {
                override fun onClick(amoadInterstitialVideo: b) {
                    LogUtil.detail("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onClick")
                }

                override fun onComplete(amoadInterstitialVideo: b) {
                    LogUtil.detail("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onComplete")
                    // While mIsNotifiedComplete stays true, a repeated onComplete does not call
                    // notifyPlayComplete again.
                    if (!mIsNotifiedComplete) {
                        notifyPlayComplete()
                        mIsNotifiedComplete = true
                    }
                }

                override fun onDismissed(amoadInterstitialVideo: b) {
                    LogUtil.detail("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onDismissed")
                    // A dismissal both reports the close and ends the playing state via
                    // finishPlaying.
                    notifyAdClose()
                    finishPlaying()
                }

                override fun onFailed(amoadInterstitialVideo: b) {
                    LogUtil.detail("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onFailed")
                    // Failures outside a play, for example during loading, are only logged here;
                    // load failures reach the worker through onLoad instead.
                    if (mIsPlaying) {
                        notifyFailedPlaying()
                        finishPlaying()
                    }
                }

                override fun onLoad(amoadInterstitialVideo: b, result: k_2) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdInterstitialVideo.Listener().onLoad : ${result.name}")
                    // ordinal 2 is a finished load, ordinals 1 and 0 are failed loads
                    when (result.ordinal) {
                        2 -> {
                            notifyPrepareSuccess()
                        }
                        // A failed load is reported twice: once through sendLoadFail with isNotify
                        // true, then through notifyLoadFail. Both carry "onLoad : " plus the
                        // result name. An ordinal other than 0, 1 or 2 matches no branch and is
                        // only logged.
                        1, 0 -> {
                            val errorLoadMsg = "onLoad : ${result.name}"
                            sendLoadFail(getAdNetworkKey(), errorMessage = errorLoadMsg, isNotify = true)
                            notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorMessage = errorLoadMsg))
                        }
                    }
                }

                override fun onShown(amoadInterstitialVideo: b) {
                    LogUtil.detail("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onShown")
                    // Play start is reported when the library reports the ad shown, not when
                    // play() starts the activity.
                    notifyPlayStart()
                }

                override fun onStart(amoadInterstitialVideo: b) {
                    LogUtil.detail("adfurikun", "${logPrefix()} AMoAdInterstitialVideo.Listener() onStart")
                }
            }
        }

        // The version string is fixed here rather than read from the library.
        mSdkVersion = "5.2.25"
        LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")
    }

    override fun preload() {
        // A second preload is skipped while a load is in flight. Otherwise preloadAd is posted to
        // the main thread, and nothing happens if getMainThreadHandler() returns null.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }

        AdfurikunSdk.getMainThreadHandler()?.post {
            preloadAd()
        }
    }

    override fun isPrepared(): Boolean {
        // Ready means h_4 is true and no play is in progress; a missing interstitialVideo counts
        // as not ready. Example: h_4 true with mIsPlaying true gives false.
        val result = (interstitialVideo?.h_4 ?: false) && !mIsPlaying
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $result")
        return result
    }

    override fun play() {
        super.play()

        val context = AdfurikunSdk.getAppContext() ?: return
        // mIsPlaying is set before the null check below, so it becomes true even when
        // interstitialVideo is null and no activity starts.
        mIsPlaying = true

        val interstitialVideo = interstitialVideo ?: return

        // Any thread other than the main one gets a RuntimeException before the activity can
        // start.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw RuntimeException("Called from wrong thread.")
        }

        // Launching requires j to be false, and j is set to true just before launching. Repeated
        // play() calls on the same object therefore start the activity only once.
        if (interstitialVideo.h_4 && !interstitialVideo.j) {
            interstitialVideo.j = true
            val i = Intent(context, AMoAdInterstitialVideoActivity::class.java)
            // The context is the application context, and Android requires FLAG_ACTIVITY_NEW_TASK
            // to start an activity from a non-activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.putExtra("com.amoad.AMoAdInterstitialVideoActivity.extra.sid", interstitialVideo.b_3)
            i.putExtra("com.amoad.AMoAdInterstitialVideoActivity.extra.tag", interstitialVideo.c_3)
            context.startActivity(i)
        }
    }

    override fun destroy() {
        super.destroy()

        val context = AdfurikunSdk.getAppContext() ?: return

        // The dismiss action is sent only when an object exists; the reference is cleared
        // afterwards in either case.
        if (interstitialVideo != null) {
            val intent = Intent(context, AMoAdInterstitialVideoActivity::class.java)
            intent.action = "com.amoad.AMoAdInterstitialVideoActivity.action.dismiss"
            // local broadcast of the dismiss action to every matching receiver
            val broadcastManager = a.a(context)
            // Under the manager's d lock, receivers registered in e for the action are filtered.
            // Each receiver whose c flag is false and whose match result is zero or more is
            // collected and flagged, so a receiver listed twice is taken once. The flags are then
            // cleared, and the intent with its list goes into f. Message 1 is sent to g unless one
            // is already queued, so several broadcasts share one pending message. With no
            // receivers or no matches, nothing is queued.
            synchronized(broadcastManager.d) {
                val action = intent.action
                val type = intent.resolveTypeIfNeeded(broadcastManager.c.contentResolver)
                val data = intent.data
                val scheme = intent.scheme
                val categories = intent.categories
                val receivers = broadcastManager.e[intent.action]
                if (receivers != null) {
                    var matched: ArrayList<a.c>? = null
                    for (index in 0 until receivers.size) {
                        val receiver = receivers[index] as a.c
                        if (!receiver.c) {
                            val match = receiver.a.match(action, type, scheme, data, categories, "LocalBroadcastManager")
                            if (match >= 0) {
                                if (matched == null) {
                                    matched = ArrayList()
                                }
                                matched.add(receiver)
                                receiver.c = true
                            }
                        }
                    }
                    if (matched != null) {
                        for (index in 0 until matched.size) {
                            matched[index].c = false
                        }
                        broadcastManager.f.add(a.b(intent, matched))
                        if (!broadcastManager.g.hasMessages(1)) {
                            broadcastManager.g.sendEmptyMessage(1)
                        }
                    }
                }
            }
        }
        interstitialVideo = null
    }

    override fun getAdNetworkName(): String {
        return PLATFORM_NAME
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.AMOAD)
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }
}
