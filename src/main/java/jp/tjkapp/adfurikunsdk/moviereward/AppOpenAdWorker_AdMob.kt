/*
 * Worker that loads and shows AdMob app-open ads. initWorker reads ad_unit_id from adOptions,
 * preload asks AppOpenAd.load for a portrait ad and stores it on success, and play shows the
 * stored ad on the current activity. The load and show callbacks are each created once and reused.
 * The stored ad is used only once: dismissal or a failed show clears it, so isPrepared stays false
 * until the next successful load. Failed loads are not retried here.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

class AppOpenAdWorker_AdMob(override val adNetworkKey: String) : AppOpenAdWorker() {

	override val adNetworkName = "AdMob"

	override val isProvideTestMode = false

	private var adUnitId: String? = null

	/**
	 * Set in onAdLoaded; cleared on a failed load, on dismissal and on a failed show.
	 */
	private var appOpenAd: AppOpenAd? = null
	private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
	private var playCallback: FullScreenContentCallback? = null

	override fun initWorker() {
		LogUtil.debug("adfurikun", "${logPrefix()}: init")
		adUnitId = this.adOptions?.getString("ad_unit_id")
		AdNetworkSetting.setAdMob()

		var skipMessage = ""
		if (adUnitId.isNullOrBlank()) {
			skipMessage = "${logPrefix()}: init is failed. ad_unit_id is empty"
			LogUtil.debug("adfurikun", skipMessage)
		}
		// A missing ad unit id only sends a severe-error event; init goes on, and preload will
		// still load with an empty id.
		if (skipMessage.isNotBlank()) {
			AdfurikunEventTracker.sendSevereError(skipMessage, mGetInfo)
		}
	}

	public override fun isCheckParams(options: Bundle?): Boolean {
		return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.ADMOB)
	}

	override fun isPrepared(): Boolean {
		return (appOpenAd != null).also {
			LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $it")
		}
	}

	override fun play() {
		super.play()
		// Without a loaded ad or a current activity, play returns without any listener callback.
		val appOpenAd = this.appOpenAd ?: return
		val currentActivity = AdfurikunSdk.currentActivity ?: return
		mIsPlaying = true
		// Reset on each show so that an earlier failure does not suppress notifyPlayComplete for
		// this show.
		mIsFailedPlaying = false

		if (playCallback == null) {
			playCallback = object : FullScreenContentCallback() {
				override fun onAdDismissedFullScreenContent() {
					LogUtil.debug("adfurikun", "${logPrefix()}: FullScreenContentCallback.onAdDismissedFullScreenContent")
					// Cleared before notifying, so a listener that checks isPrepared sees false.
					this@AppOpenAdWorker_AdMob.appOpenAd = null
					// Completion is reported only if no show failure was flagged, but close is
					// always reported.
					if (!mIsFailedPlaying) notifyPlayComplete()
					notifyAdClose()
				}

				override fun onAdFailedToShowFullScreenContent(adError: AdError) {
					LogUtil.debug("adfurikun", "${logPrefix()}: FullScreenContentCallback.onAdFailedToShowFullScreenContent code: ${adError.code}")
					this@AppOpenAdWorker_AdMob.appOpenAd = null
					notifyPlayFail(adError.code, adError.message)
					// プリロードはここでは実施しない。
				}

				override fun onAdImpression() {
					LogUtil.debug("adfurikun", "${logPrefix()}: FullScreenContentCallback.onAdImpression")
					// The impression event, not onAdShowedFullScreenContent, starts the
					// start-playing callback.
					notifyPlaySuccess()
				}

				override fun onAdShowedFullScreenContent() {
					LogUtil.debug("adfurikun", "${logPrefix()}: FullScreenContentCallback.onAdShowedFullScreenContent")
				}

				override fun onAdClicked() {
					LogUtil.debug("adfurikun", "${logPrefix()}: FullScreenContentCallback.onAdClicked")
				}
			}
		}
		// Set on every show because each loaded AppOpenAd is a new object.
		appOpenAd.fullScreenContentCallback = playCallback
		appOpenAd.show(currentActivity)
	}

	override fun preload() {
		// Skips while the inherited mIsLoading flag is set.
		if (mIsLoading) {
			// 多重ロード防止
			LogUtil.debug("adfurikun", "${logPrefix()}: preload - already loading... skip")
			return
		}
		// Without an app context, preload returns before it records any lookup or start time.
		val context = AdfurikunSdk.appContext ?: return

		if (loadCallback == null) {
			loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
				override fun onAdFailedToLoad(adError : LoadAdError) {
					LogUtil.debug("adfurikun", "${logPrefix()}: AppOpenAdLoadCallback.onAdFailedToLoad code: ${adError.code}")
					notifyLoadError(adError.code, adError.message)
					// Cleared after the failure is reported.
					appOpenAd = null
					// 継続リトライは実施しない
				}

				override fun onAdLoaded(ad : AppOpenAd) {
					LogUtil.debug("adfurikun", "${logPrefix()}: AppOpenAdLoadCallback.onAdLoaded")
					appOpenAd = ad
					notifyLoadSuccess()
				}
			}
		}
		val callback = loadCallback ?: return

		// Runs only after the early exits, so the lookup id, start time and lookup event are
		// recorded only for loads that actually start.
		super.preload()
		AppOpenAd.load(
			context,
			adUnitId ?: "",
			AdRequest.Builder().build(),
			AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
			callback)
	}
}
