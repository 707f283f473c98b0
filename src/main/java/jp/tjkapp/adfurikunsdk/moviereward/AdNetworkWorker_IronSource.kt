/*
 * Connects the ad framework to the IronSource demand-only SDK for both interstitial and rewarded
 * video ads, choosing the format per call with isInterstitial(). initWorker() must run first: it
 * reads app_key and instance_id from mInitParams and initializes the SDK. preload() and play()
 * then register a listener with the SDK and load or show the ad. SDK results come back through the
 * two listener classes, which call this worker's notify methods. While an ad plays,
 * notifyActivityCreated() and notifyActivityDestroyed() pause and resume IronSource around the
 * activity opened during playback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

/**
 * IronSourceの処理を行うクラス.
 */
internal open class AdNetworkWorker_IronSource(private val adNetworkKey: String): AdNetworkWorker() {

    /**
     * Created on first use in preload() or play() and reused afterwards, so the SDK is always
     * handed the same listener object for this worker.
     */
    lateinit var rewardedVideoListener: ISDemandOnlyRewardedVideoListener
    lateinit var interstitialListener: ISDemandOnlyInterstitialListener

    var instanceId: String? = null

    /**
     * Class name of the activity recorded while playing; blank means no activity is being watched,
     * and onResume is owed only when it is set.
     */
    private var pausedActivityName: String? = null

    override fun getAdNetworkKey(): String { return adNetworkKey }
    override fun getAdNetworkName(): String { return "IronSource" }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Workerを初期化する.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")
        val activity = AdfurikunSdk.getCurrentActivity()
        // With no current activity, nothing is initialized and no failure is reported, so
        // instanceId stays null.
        if (activity != null) {

            // When app_key is present, let runs and yields Unit, which skips the failure branch;
            // when it is null, let yields null, which differs from Unit and reports the failure.
            if (mInitParams?.getString("app_key")?.let {

                // Read only on this path. While instanceId is null or blank, both listeners drop
                // every callback.
                instanceId = mInitParams?.getString("instance_id")
                IronSource.initISDemandOnly(
                    activity.getApplicationContext(),
                    it,
                    IronSource.AD_UNIT.REWARDED_VIDEO,
                    IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER)
                AdNetworkSetting.setIronSource()
                mSdkVersion = IronSourceUtils.getSDKVersion()

                LogUtil.debug("adfurikun", "${logPrefix()}: init success")
                Unit
            } != Unit) {
                val message = "${logPrefix()}: init is failed. app_key is empty"
                LogUtil.debug_e("adfurikun", message)
                notifyFailedPreparing(message)
            }
        }
    }

    /**
     * アプリIDなどのパラメーターが情報が設定されているかのチェックを行う.
     *
     * @param params グローバル設定したパラメーター.
     */
    override fun isCheckParams(params: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(params, AdfurikunAdNetwork.AdNetwork.IRONSOURCE)
    }

    /**
     * 広告データが準備できているかを返す.
     *
     * @return 広告が再生可能な状態ならtrue.
     */
    override fun isPrepared(): Boolean {
        // Both SDK checks take the instanceId read during init, so a worker that failed init
        // reports false here.
        val prepared: Boolean = if (isInterstitial()) {
            IronSource.isISDemandOnlyInterstitialReady(instanceId)
        } else {
            IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)
        }
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    /**
     * 広告の再生を行う.
     */
    override fun play() {
        super.play()

        // mIsPlaying must be set before the SDK shows the ad, because notifyActivityCreated()
        // ignores any activity created while it is false.
        mIsPlaying = true
        // Cleared so the activity the SDK opens for this play is tracked, not one left from a
        // previous play.
        pausedActivityName = null

        if (isInterstitial()) {
            if (!this::interstitialListener.isInitialized) {
                interstitialListener = AdNetworkWorker_IronSourceInterstitialListener(this)
            }
            IronSource.setISDemandOnlyInterstitialListener(interstitialListener)
            IronSource.showISDemandOnlyInterstitial(instanceId)

        } else {
            if (!this::rewardedVideoListener.isInitialized) {
                rewardedVideoListener = AdNetworkWorker_IronSourceRewardListener(this)
            }
            IronSource.setISDemandOnlyRewardedVideoListener(rewardedVideoListener)
            IronSource.showISDemandOnlyRewardedVideo(instanceId)
        }
    }

    override fun notifyActivityCreated(activity: Activity?) {
        super.notifyActivityCreated(activity)

        // Only activities created during playback are tracked; a null activity is ignored.
        if (activity == null || !mIsPlaying) {
            return
        }

        // 既に動画再生状態を監視しているのでなければ更新する
        if (pausedActivityName.isNullOrBlank()) {
            // IronSource.onPause() して、再生が終わるまで監視(onDestroy())する
            pausedActivityName = activity.javaClass.name
            // The name is set only while blank. So if another activity opens during playback, the
            // first one stays recorded, and each pause is matched by one resume.
            IronSource.onPause(activity)
        }
    }

    override fun notifyActivityDestroyed(activity: Activity?) {
        super.notifyActivityDestroyed(activity)

        // アプリ画面に戻ってきた
        val name = activity?.javaClass?.name ?: ""
        // A null activity becomes an empty name, which can never equal a non-blank recorded name,
        // so it never triggers resume.
        if (!pausedActivityName.isNullOrBlank() && pausedActivityName == name) {
            IronSource.onResume(activity)
            // Resetting lets the next playback record a fresh activity.
            pausedActivityName = null
        }
    }

    /**
     * 広告の読み込みを行う.
     */
    override fun preload() {
        // A second preload during an active load returns early, so the SDK never gets two
        // overlapping load requests from this worker.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${logPrefix()}: preload - already loading... skip")
            return
        }

        val activity = AdfurikunSdk.getCurrentActivity()
        // Without a current activity the load is skipped silently; no load failure is reported.
        if (activity != null) {
            super.preload()

            if (isInterstitial()) {
                if (!this::interstitialListener.isInitialized) {
                    interstitialListener = AdNetworkWorker_IronSourceInterstitialListener(this)
                }
                IronSource.setISDemandOnlyInterstitialListener(interstitialListener)
                // The outcome arrives asynchronously through onInterstitialAdReady or
                // onInterstitialAdLoadFailed on the listener set just above.
                IronSource.loadISDemandOnlyInterstitial(activity, instanceId)

            } else {
                if (!this::rewardedVideoListener.isInitialized) {
                    rewardedVideoListener = AdNetworkWorker_IronSourceRewardListener(this)
                }
                IronSource.setISDemandOnlyRewardedVideoListener(rewardedVideoListener)
                IronSource.loadISDemandOnlyRewardedVideo(activity, instanceId)
            }
        }
    }
}
