/*
 * Base class for app-open ad workers, with a factory that maps a network key to a network name and
 * creates the subclass named AppOpenAdWorker_<name> in this package by reflection. After creation,
 * init must run before preload or play: it stores the config, timeout, app id and AppOpenAdData,
 * then calls the subclass's initWorker. Subclasses report results through the notify methods,
 * which send tracker events and then call workerListener. Load results reach the listener on the
 * calling thread, while play results are posted to the main thread handler. destroy clears the
 * listener, so runnables that run after it deliver nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

abstract class AppOpenAdWorker : AdNetworkWorkerCommon() {

	// コールバック通知先
	interface WorkerListener {
		fun onLoadFail(adNetworkError: AdNetworkError?)
		fun onLoadSuccess(adNetworkKey: String?)
		fun onStartPlaying(data: AppOpenAdData)
		fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?)
		fun onAdClose(data: AppOpenAdData)
	}

	/**
	 * Runnables read this field when they run, not when they are posted, so clearing it in destroy
	 * silences callbacks that are still pending.
	 */
	var workerListener: WorkerListener? = null
	var mGetInfo: GetInfo? = null
	private var appOpenAdData: AppOpenAdData? = null
	var mAppLogoIcon: Int? = null

	/**
	 * Set in preload and read by notifyLoadSuccess to report how long the load took.
	 */
	private var loadStartTime: Long = 0
	/**
	 * Defaults to 3; init replaces it with the configured adnwTimeout when the whole config chain
	 * is present.
	 */
	var adnwTimeout = 3

	companion object {
		/**
		 * Several keys can map to one network, and an unknown key gives an empty string, which
		 * getWorkerClassName treats as having no worker.
		 */
		fun convertAdNetworkKeyToName(adNetworkKey: String) : String {
			return when (adNetworkKey) {
				"6017", "6090", "6091", "6092", "6093", "6094" -> "Pangle"

				"6019" -> "AdMob"
				"6120", "6121", "6122", "6123", "6124", "6125",
				"6160", "6161", "6162", "6163", "6164" -> "Mintegral"

				else -> ""
			}
		}
		fun getWorkerClassName(adNetworkKey: String) : String {
			val networkClassName = when (convertAdNetworkKeyToName(adNetworkKey)) {
				"Pangle" -> arrayOf("Pangle", "com.bytedance.sdk.openadsdk.api.init.PAGSdk")
				"AdMob" -> arrayOf("AdMob", "com.google.android.gms.ads.admanager.AdManagerAdView")
				"Mintegral" -> arrayOf("Mintegral", "com.mbridge.msdk.MBridgeSDK")
				else -> arrayOf("", "")
			}
			// Example: "6019" maps to "AdMob", giving "<package>.AppOpenAdWorker_AdMob", but only
			// if isEnable accepts the key with the AdManagerAdView class name; otherwise the
			// result is "".
			return if (isEnable(adNetworkKey, networkClassName[1]) && !networkClassName[0].isNullOrBlank())
				"${AppOpenAdWorker::class.java.`package`?.name}.AppOpenAdWorker_${networkClassName[0]}"
			else
				""
		}

		fun createWorker(adNetworkKey: String): AppOpenAdWorker? {
			try {
				val workerName = getWorkerClassName(adNetworkKey)
				if (workerName.isNullOrBlank()) {
					LogUtil.debug_e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
					return null
				}
				LogUtil.debug("adfurikun", "AppOpenAdWorker_ workerName[$workerName]")
				val workerClass = Class.forName(workerName)
				// The subclass needs a constructor that takes the key String. Any reflection
				// exception returns null, and as? also gives null if the class is not an
				// AppOpenAdWorker.
				return workerClass.getConstructor(String::class.java).newInstance(adNetworkKey) as? AppOpenAdWorker
			} catch (e: Exception) {
				LogUtil.debug_e("adfurikun", "createWorker failed. $adNetworkKey")
			}
			return null
		}
	}

	fun getAppOpenAdData(): AppOpenAdData {
		// Before init or after destroy, this builds a new object on every call instead of
		// returning a stored one.
		return appOpenAdData ?: AppOpenAdData(appId, adNetworkKey, adNetworkName)
	}

	override fun destroy() {
		super.destroy()
		workerListener = null
		mGetInfo = null
		appOpenAdData = null
	}

	fun init(adInfoDetail: AdInfoDetail?, getInfo: GetInfo?, appId: String?, userAgent: String?, adType: Int, appLogoIcon: Int?) {
		AdfurikunDebugLogEventManager.addDebugLogEvent(this.appId, "appopenad worker init called. adNetworkKey: $adNetworkKey")
		super.initCommon(adInfoDetail)
		mAdInfoDetail = adInfoDetail
		mGetInfo = getInfo

		adnwTimeout = getInfo?.adInfo?.adInfoConfig?.adnwTimeout ?: 3

		this.appId = appId ?: ""
		this.userAgent = userAgent ?: ""
		this.adType = adType
		// Uses the raw appId argument, which may be null, while the fallback in getAppOpenAdData
		// uses this.appId.
		appOpenAdData = AppOpenAdData(appId, adNetworkKey, adNetworkName)
		mAppLogoIcon = appLogoIcon

		// Called last so the subclass sees every field set above.
		initWorker()
	}

	open fun notifyLoadSuccess() {
		// Integer division drops the remainder, so a 2500 ms load reports 2.
		val loadTime = (System.currentTimeMillis() - loadStartTime)/1000
		AdfurikunEventTracker.sendAdReady(adNetworkKey, 0, loadTime, mGetInfo)
		AdfurikunEventTracker.sendAdFill(mGetInfo)
		workerListener?.onLoadSuccess(adNetworkKey)
	}

	open fun notifyLoadError(errorCode: Int?, errorMessage: String?) {
		// Unlike the play events, load failures are not posted to the main thread.
		workerListener?.onLoadFail(AdNetworkError(adNetworkKey, errorCode, errorMessage))
	}

	open fun notifyAdClose() {
		LogUtil.debug_i("adfurikun", "onAdClose: [コールバック]広告を閉じた(アドネットワーク:$mOriginalAdNetworkName, アドネットワークキー:$adNetworkKey)")
		AdfurikunEventTracker.sendVideoClose(adNetworkKey, customParams, mGetInfo, mImpressionLookupId)
		// The close event is tracked at once, but the listener is called later on the main thread.
		// If mainThreadHandler is null, the listener is never called.
		AdfurikunSdk.mainThreadHandler?.post(AdCloseRunnable(this))
	}

	open fun notifyPlaySuccess() {
		LogUtil.debug_i("adfurikun", "onStartPlaying: [コールバック]動画視聴開始(アドネットワーク:$mOriginalAdNetworkName, アドネットワークキー:$adNetworkKey)")
		// Keeps this impression's lookup id, which notifyAdClose sends with the close event.
		mImpressionLookupId = mLookupId
		prepareImpression()
		AdfurikunEventTracker.sendVideoImpression(adNetworkKey, customParams, mGetInfo)

		AdfurikunSdk.mainThreadHandler?.post(PlaySuccessRunnable(this))
	}

	open fun notifyPlayFail(errorCode: Int = 0, errorMessage: String = "") {
		// Subclasses read this flag; the AdMob worker skips notifyPlayComplete when it is set.
		mIsFailedPlaying = true

		val eei = EventErrorInfo("play_error", errorCode, errorMessage)
		AdfurikunEventTracker.sendVideoError(adNetworkKey, eei, mGetInfo, mLookupId)

		AdfurikunSdk.mainThreadHandler?.post(PlayFailRunnable(this, errorCode, errorMessage))
	}

	// 動画再生失敗によりコールバック(通知時のパラメータを外部に出す）
	private class PlayFailRunnable(private val mWorker: AppOpenAdWorker, private val mErrorCode: Int, private val mMsg: String?) : Runnable {
		override fun run() {
			mWorker.workerListener?.onFailedPlaying(mWorker.getAppOpenAdData(), AdfurikunMovieError(mErrorCode, mMsg))
		}
	}

	// 動画視聴開始でコールバック
	private class PlaySuccessRunnable(private val mWorker: AppOpenAdWorker) : Runnable {
		override fun run() {
			mWorker.workerListener?.onStartPlaying(mWorker.getAppOpenAdData())
		}
	}

	// 動画視聴終了でコールバック
	private class AdCloseRunnable(private val mWorker: AppOpenAdWorker) : Runnable {
		override fun run() {
			mWorker.workerListener?.onAdClose(mWorker.getAppOpenAdData())
		}
	}

	override fun preload() {
		super.preload()
		AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad preload init called. adNetworkKey: $adNetworkKey")
		createLookupId()
		// Start time for the load-time figure in notifyLoadSuccess.
		loadStartTime = System.currentTimeMillis()
		AdfurikunEventTracker.sendAdLookup(adNetworkKey, mGetInfo)
	}

	override fun play() {
		super.play()
		AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad play init called. adNetworkKey: $adNetworkKey")
	}

	override fun isPrepared(): Boolean {
		// Base default that always reports ready; subclasses override it with a real check.
		return true
	}
}
