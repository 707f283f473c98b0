/*
 * Loads and shows an app-open ad. The constructor starts SDK init and builds two GetInfo fetchers
 * that share one session ID: one feeds loading, the other feeds initialization. load and play post
 * tasks to the main thread. A successful fetch during a load checks playback frequency, orders the
 * ad network details, then walks them with loadNextWorker, one worker per network, until one
 * reports success. Worker callbacks feed back here: a failure moves to the next detail or ends
 * with a failure, and a success keeps the worker as prepared. destroy releases the fetchers, the
 * workers and the background looper.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.util.UUID

class AdfurikunAppOpenAd(appId: String?, context: Context) {

    /**
     * アプリID
     */
    val appId: String? = appId

    /**
     * アプリ起動広告コールバック
     */
    private var listener: AdfurikunAppOpenAdListener? = null

    /**
     * getinfo情報
     */
    private var loadGetInfo: GetInfo? = null
    /**
     * Listener bound to loadGetInfo in init; destroy nulls it with the fetcher.
     */
    private var getInfoListener: GetInfo.GetInfoListener? = null
    
    /**
     * getinfo情報(初期化)
     */
    private var initializeGetInfo: GetInfo? = null
    private var getInfoInitializeListener: GetInfo.GetInfoListener? = null

    /**
     * Worker for the detail currently being loaded; handleTimeout and destroy destroy it and clear
     * the reference.
     */
    private var worker: AppOpenAdWorker? = null
    /**
     * Set only in onLoadSuccess, so isPrepared turns true only after some worker has loaded.
     */
    private var preparedWorker: AppOpenAdWorker? = null
    /**
     * Ordered details for the current load; handleAdInfo builds it only while it is null, so it is
     * rebuilt only after handleTimeout or destroy reset it.
     */
    private var adInfoDetails: MutableList<AdInfoDetail>? = null
    /**
     * -1 means no detail tried yet; loadNextWorker pre-increments, so the first worker uses index
     * 0.
     */
    private var detailIndex: Int = -1
    /**
     * Wall-clock deadline for a load; a value of 0 or less turns the expiry check in handleTimeout
     * off.
     */
    private var expireTimeMillis: Long = 0

    private var appLogoIcon: Int? = null
    private var userId: String? = null

    /**
     * 再生ステータス
     */
    private var isInitialized: Boolean = false
    /**
     * Makes sure the AppInit event is sent at most once per instance.
     */
    private var isInitSend: Boolean = false
    private var isLoading: Boolean = false
    private var isPlaying: Boolean = false
    /**
     * True from initialize until initialization info is handed on or the initialization fetch
     * fails; it gates handleInitializeInfo.
     */
    private var isInitializePlaying: Boolean = false

    /**
     * タイムアウト用ハンドラ
     */
    private var handler: Handler? = null
    /**
     * Runs on the background handler and acts only while a load is running; success, failure and
     * destroy remove it.
     */
    private val checkTimeoutTask = Runnable {
        if (isLoading) {
            handleTimeout()
        }
    }

    /**
     * worker用コールバック
     */
    private val workerListener = object : AppOpenAdWorker.WorkerListener {
        override fun onAdClose(data: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onAdClose returned. adnetworkKey: ${data.adnetworkKey}")
            FileUtil.removeAdfCrashFlg(appId)
            isPlaying = false
            listener?.onAdClose(data)
            // getinfo呼び出し
            initializeGetInfo?.forceUpdate()
        }

        override fun onFailedPlaying(data: AppOpenAdData, movieError: AdfurikunMovieError?) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onFailedPlaying returned. adnetworkKey: ${data.adnetworkKey}, error: ${movieError?.errorType?.name}")
            isPlaying = false
            listener?.onFailedPlaying(data, movieError)
        }

        override fun onLoadFail(adNetworkError: AdNetworkError?) {
            // Example with 3 details: after the third fails, detailIndex is 2 and 3 > 2, so
            // loadNextWorker runs, makes the index 3, finds no detail and calls onLoadFail(null).
            // Now 3 > 3 is false, so the failure branch ends the load.
            val detailCount = adInfoDetails?.size ?: 0
            if (adNetworkError != null) {
                // When the list is null, the error is dropped by the safe call.
                adNetworkErrors?.add(adNetworkError)
            }
            // 次へ
            if (detailCount > detailIndex) {
                loadNextWorker()
            } else {
                FileUtil.removeAdfCrashFlg(appId)
                // handleTimeout sends its own NO_AD failure once expired, so this sends NO_AD only
                // when the deadline has not passed, giving one notice either way.
                if (!handleTimeout()) {
                    notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.NO_AD)
                }
            }
        }

        override fun onLoadSuccess(adNetworkKey: String?) {
            handler?.removeCallbacks(checkTimeoutTask)
            FileUtil.removeAdfCrashFlg(appId)
            // A success after the deadline is discarded: handleTimeout destroys the worker and
            // reports failure instead.
            if (!handleTimeout()) {
                isLoading = false
                // preparedWorker is set before the success task is posted to the main thread.
                preparedWorker = worker
                AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareSuccess returned. adnetworkKey: $adNetworkKey")
                AdfurikunSdk.getMainThreadHandler()?.post(PrepareSuccessTask(this@AdfurikunAppOpenAd))
            }
        }

        override fun onStartPlaying(data: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onStartPlaying returned. adnetworkKey: ${data.adnetworkKey}")
            listener?.onStartPlaying(data)
        }
    }

    /**
     * AppOpenAdエラーリスト
     */
    private var adNetworkErrors: MutableList<AdNetworkError>? = null

    init {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad init called")

        AdfurikunEventTracker.setInitTime(appId)

        // The SDK is initialized before the main thread handler is requested on the next lines.
        AdfurikunSdk.init(context)

        // One session ID is shared by both GetInfo instances and saved per appId.
        val sessionId = UUID.randomUUID().toString()

        AdfurikunSdk.getMainThreadHandler()?.post(AppOpenInitTask(this))

        // セッションIDを保存
        appId?.let {
            FileUtil.saveSessionId(it, sessionId)
        }

        // [全体配信] Get情報設定
        loadGetInfo = GetInfo(appId?:"", userId, 27, sessionId)
        // The elvis keeps an existing listener; during construction the field is null, so a new
        // object is always made.
        getInfoListener = getInfoListener ?: object : GetInfo.GetInfoListener {
            // [全体配信] Get 失敗
            override fun updateFail(responseCode: Int, responseMessage: String?, digest: Exception?) {
                // Fetch failures are reported only while a load is running.
                if (isLoading) {
                    notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                }
            }

            // [全体配信] Get 成功
            override fun updateSuccess(adinfo: AdInfo?) {
                // プリロードしてない場合は何もしない
                if (!isLoading) {
                    return
                }
                adinfo?.let {
                    // checkPlaybackFrequency sends its own failure when it returns false, so
                    // nothing more is done here.
                    if (checkPlaybackFrequency(it)) {
                        handleAdInfo(it)
                    } else {
                        return
                    }
                } ?: run {
                    notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                    return
                }
            }
        }
        loadGetInfo?.setGetInfoListener(getInfoListener)

        // 初期化用Get情報設定
        initializeGetInfo = GetInfo(appId?:"", userId, 27, sessionId)
        getInfoInitializeListener = getInfoInitializeListener ?: object : GetInfo.GetInfoListener {
            override fun updateFail(responseCode: Int, responseMessage: String?, digest: Exception?) {
                // Clearing the flag makes handleInitializeInfo ignore later successes.
                isInitializePlaying = false
            }

            override fun updateSuccess(adinfo: AdInfo?) {
                // 初期化用Get 終了
                handleInitializeInfo(adinfo)
            }
        }
        initializeGetInfo?.setGetInfoListener(getInfoInitializeListener)

        // A dedicated background looper runs the load timeout checks until destroy quits it.
        handler = Handler(HandlerThread("adfurikun_app_open_ads").apply { start() }.looper)
    }

    /**
     * 配信比率モードに合わせてアドネットワーク一覧を並べる
     * (RANDOMの場合は地域ごとの重みで抽選した順)
     */
    private fun buildAdInfoDetailList(adInfo: AdInfo): MutableList<AdInfoDetail> {
        // RANDOM mode draws the order by per-country weight; any other mode returns the array as
        // it is.
        if (DeliveryWeightMode.RANDOM == adInfo.deliveryWeightMode) {
            try {
                val size = adInfo.adInfoDetailArray.size
                if (size > 0) {
                    val detailList = adInfo.adInfoDetailArray
                    val selector = RandomWeightSelector()
                    val local = Util.getCountryCodeFromRegion()
                    detailList.forEach { detail ->
                        var weight = 0
                        detail.weight?.let {
                            if (it.containsKey(local)) {
                                weight = it[local] ?: 0
                            }
                        }
                        selector.add(detail.adNetworkKey, weight, detail)
                    }
                    // The same list object from adInfo is cleared and refilled in drawn order;
                    // entries whose userdata is not an AdInfoDetail are skipped, so the list can
                    // come back shorter.
                    detailList.clear()
                    for (i in 0 until size) {
                        val entity = selector.nextEntity()
                        (entity?.userdata as? AdInfoDetail)?.let {
                            detailList.add(it)
                        }
                    }
                    return detailList
                }
            } catch (e: Exception) {
            }
        }
        return adInfo.adInfoDetailArray
    }

    @Synchronized
    private fun handleAdInfo(adInfo: AdInfo?) {
        // A null adInfo does nothing, and no worker is started.
        adInfo?.let {
            // Get情報のレスポンス完了日時保存
            AdfurikunEventTracker.setResponseGetinfoTime(appId)

            // AppInitイベント送信
            if (!isInitSend) {
                isInitSend = true
                AdfurikunEventTracker.sendAppInit(getInfo = loadGetInfo)
            }

            // AdLoadイベント送信
            loadGetInfo?.let { loadGetInfo ->
                loadGetInfo.createLoadId()
                AdfurikunEventTracker.sendAdLoad(getInfo = loadGetInfo)
            }

            // ソート済み順のアドネットワークセット
            try {
                val deliveryWeightMode = adInfo.getDeliveryWeightMode()
                if (DeliveryWeightMode.WATERFALL == deliveryWeightMode) {
                    // The WATERFALL list is replaced only when the converted list is not empty.
                    val sortedList = Util.convertSameAdNetworkWeight(adInfo.getAdInfoDetailArray())
                    if (sortedList.size > 0) {
                        adInfo.getAdInfoDetailArray().clear()
                        adInfo.getAdInfoDetailArray().addAll(sortedList)
                    }
                } else if (DeliveryWeightMode.HYBRID == deliveryWeightMode) {
                    adInfo.sortOnHybrid()
                }
            } catch (se: Exception) {
            }

            // deliveryWeightMode対応
            if (this.adInfoDetails == null)
                // A list kept from an earlier load is reused, along with its current detailIndex.
                adInfoDetails = buildAdInfoDetailList(adInfo)

            loadNextWorker()
        }
    }

    private fun handleTimeout(): Boolean {
        // Example: deadline 1000 with now at 1500 means expired; a deadline of 0 never expires.
        if (expireTimeMillis > 0 && expireTimeMillis < System.currentTimeMillis()) {
            isLoading = false
            // アドネットワーク選択用インデックスを戻す
            detailIndex = -1
            // Cleared so the next handleAdInfo rebuilds the list and the index starts again at 0.
            adInfoDetails = null
            worker?.destroy()
            worker = null
            adNetworkErrors = null
            notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.NO_AD)
            return true
        }
        return false
    }

    @Synchronized
    fun destroy() {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad destroy called")

        loadGetInfo?.destroy()
        loadGetInfo = null
        getInfoListener = null
        initializeGetInfo?.destroy()
        initializeGetInfo = null
        getInfoInitializeListener = null

        adInfoDetails?.clear()
        adInfoDetails = null
        adNetworkErrors = null
        worker?.destroy()
        worker = null
        preparedWorker?.destroy()
        preparedWorker = null

        // The timeout task is dropped and the background looper quit, so no thread outlives this ad.
        handler?.removeCallbacks(checkTimeoutTask)
        handler?.looper?.quit()
        handler = null
    }

    /**
     * 初期化用Get共通処理
     */
    private fun handleInitializeInfo(adinfo: AdInfo?) {
        // Info is passed on only once, and not during a load; if a load is running, the flag stays
        // true so a later success can still deliver it.
        if (!isLoading && isInitializePlaying) {
            AdfurikunSdk.getMainThreadHandler()?.post(InitializeInfoTask(adinfo, this))
            isInitializePlaying = false
        }
    }

    /**
     * 広告の再生回数をチェック
     */
    private fun checkPlaybackFrequency(adInfo: AdInfo): Boolean {
        try {
            // 上限チェック
            val maxPlaybackFrequency = adInfo.adInfoConfig.playbackFrequency
            // A limit of 0 or less means no cap on playbacks.
            if (maxPlaybackFrequency > 0) {
                val currentPlaybackFrequency = FileUtil.getPlaybackFrequency(appId)
                if (currentPlaybackFrequency >= maxPlaybackFrequency) {
                    notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.PLAYBACK_FREQUENCY_FAILURE)
                    return false
                }
            }

            // 間隔チェック
            val freqInterval = adInfo.adInfoConfig.playbackFrequencyInterval
            val currentPlaybackFrequencyInterval = FileUtil.getPlaybackFrequencyInterval(appId)
            // Example with interval 3: a counter of 2 or 4 fails, since 2 < 3 and 4 % 3 = 1, while
            // 6 passes; an interval of 1 or less turns the check off.
            if (freqInterval > 1 && currentPlaybackFrequencyInterval > 0) {
                if (currentPlaybackFrequencyInterval < freqInterval || currentPlaybackFrequencyInterval % freqInterval > 0) {
                    // 次回対応の為に保存
                    FileUtil.savePlaybackFrequencyInterval(appId)
                    // 表示させない
                    notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.PLAYBACK_FREQUENCY_INTERVAL_FAILURE)
                    return false
                }
            }
        } catch (se: Exception) {
        }
        return true
    }

    /**
     * Load失敗
     */
    private fun notifyPrepareFailure(errorType: AdfurikunMovieError.MovieErrorType) {
        // isLoading is cleared first, so later GetInfo callbacks and the timeout task ignore this
        // load.
        isLoading = false
        handler?.removeCallbacks(checkTimeoutTask)
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareFailure returned. error: ${errorType.name}")
        AdfurikunSdk.getMainThreadHandler()?.post(PrepareFailureTask(this, errorType))
    }

    /**
     * 次のアドネットワークのWorkerを作成
     */
    @Synchronized
    private fun loadNextWorker() {
        // 先にタイムアウトチェック
        if (handleTimeout()) {
            return
        }

        val detail = try {
            // An index past the end throws and is caught as null; a null list also yields null.
            val index = ++detailIndex
            adInfoDetails?.get(index)
        } catch (ignored: Exception) { null }
        if (detail != null) {
            val adNetworkKey = detail.adNetworkKey
            LogUtil.debug_w("adfurikun", "作成対象: " + adNetworkKey)
            val worker = AppOpenAdWorker.createWorker(adNetworkKey)
            // A network whose worker cannot be made or whose params fail the check is skipped by
            // recursion, and each step advances the index.
            if (null != worker && worker.isCheckParams(detail.convertParamToBundle())) {
                this.worker = worker
                AdfurikunSdk.getMainThreadHandler()?.post(CreateWorkerTask(worker, detail, this, adNetworkKey))
            } else {
                LogUtil.detail_i("adfurikun", "作成できない: " + adNetworkKey)
                loadNextWorker()
            }
        } else {
            // With no detail left, onLoadFail(null) takes its failure branch, because detailIndex
            // is by now at least the detail count.
            isLoading = false
            workerListener.onLoadFail(null)
        }
    }

    fun initialize(appLogoIcon: Int? = null) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad initialize called. appLogoIcon: $appLogoIcon")

        // Only the first call has any effect, including storing the logo.
        if (!isInitialized) {
            isInitialized = true
            isInitializePlaying = true
            this.appLogoIcon = appLogoIcon

            initializeGetInfo?.let {
                // Cached info is used at once; otherwise it is fetched and comes back through
                // getInfoInitializeListener.
                val adInfo = it.getAdInfoCache()
                if (null != adInfo) {
                    handleInitializeInfo(adInfo)
                } else {
                    it.forceUpdate()
                }
            }
        }
    }

    @Synchronized
    fun load(liveTimeoutMilliSecond: Long) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad load($liveTimeoutMilliSecond) called. isLoading: $isLoading")
        // load and play only log and post tasks; the work itself runs on the main thread.
        AdfurikunSdk.getMainThreadHandler()?.post(LoadTask(this, liveTimeoutMilliSecond))
    }

    @Synchronized
    fun play(activity: Activity) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad play called. isPlaying: $isPlaying")
        AdfurikunSdk.getMainThreadHandler()?.post(PlayTask(this, activity))
    }

    fun isPrepared(): Boolean {
        // destroy clears preparedWorker, so this returns false afterwards.
        return preparedWorker != null
    }

    fun setAdfurikunAppOpenAdListener(listener: AdfurikunAppOpenAdListener?) {
        this.listener = listener
    }

    companion object
}
