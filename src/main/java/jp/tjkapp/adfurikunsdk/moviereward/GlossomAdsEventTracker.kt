/*
 * Queues tracking requests as JSON events in three queues (pending, retry, discarded) and sends
 * them one at a time on one background HandlerThread. sendEvent fills URL placeholders and then
 * either starts a loader right away or adds an event to the pending queue. sendEventTask then
 * peeks the head into currentEvent, defers a repeat of the same event within 3 seconds, and hands
 * it to sendCurrentEvent, which adds status and statistics to the body and starts the loader. The
 * shared finish listener does one of three things: it finishes the event, backs off with
 * retryCurrentEvent using a stored retry counter, or copies the event into the retry queue with a
 * due time. retryEventTask later moves those copies back to the pending queue. trackerStat gates
 * the loop, and initialize must run first because the queues and replaceParams start null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.HandlerThread

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

object GlossomAdsEventTracker {

    /**
     * Values stored under KEY_SEND_TYPE; sendCurrentEvent sends GET only for the exact GET value,
     * and any other non-blank value goes out as POST with the params body.
     */
    const val SEND_TYPE_POST = "POST"
    const val SEND_TYPE_GET = "GET"

    /**
     * Keys of a queued event object; KEY_PRAM_STRING holds the request body as a JSON string,
     * KEY_NEXT_RETRY_TIME is epoch milliseconds stored as a string, and KEY_SEND_TIME is epoch
     * seconds written into the body.
     */
    private const val KEY_URL = "url"
    private const val KEY_PRAM_STRING = "pramString"
    private const val KEY_SEND_TYPE = "sendType"
    private const val KEY_UNIQUE_ID = "uniqueId"
    private const val KEY_BODY_COMPRESSION = "bodyCompression"
    private const val KEY_NEXT_RETRY_TIME = "next_retry_time"
    private const val KEY_SEND_TIME = "event_send_time"
    private const val KEY_ID = "id"

    /**
     * Used when the current event's send type is blank; only initialize(String) changes it, and
     * only to GET or POST.
     */
    private var defaultSendType: String = SEND_TYPE_GET

    /**
     * IDLE lets sendEventTask start a send, RUNNING makes it return early while a request or
     * backoff is under way, and PAUSE blocks sending until onResume.
     */
    enum class TrackerStat {
        IDLE,
        RUNNING,
        PAUSE
    }

    /**
     * onStartEvent fires before each attempt; onFinishEvent fires on success, on a request that
     * failed to start, and when an event is given up; onRetryEvent fires when a due retry entry is
     * moved back for sending.
     */
    interface GlossomAdsEventListener {
        /**
         * 送信結果
         */
        fun onFinishEvent(url: String?, isSuccess: Boolean, uniqueId: String?)

        /**
         * リトライ
         */
        fun onRetryEvent(url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean, uniqueId: String?)

        /**
         * 送信前
         */
        fun onStartEvent(url: String?, uniqueId: String?)
    }

    /**
     * When null, every listener callback is skipped.
     */
    private var eventListener: GlossomAdsEventListener? = null

    /**
     * The head is only peeked while it is being sent and is removed in finishCurrentEvent, so an
     * event stays queued until its send finishes or is given up.
     */
    private var eventQueue: GlossomAdsFileBasedQueue? = null
    /**
     * Holds failed events that carry a positive retry_interval, each stamped with its due time;
     * retryEventTask drains it.
     */
    private var retryEventQueue: GlossomAdsFileBasedQueue? = null
    /**
     * Filled by addDiscardedEvent and emptied in one pass by sendDiscardedEvent; trimQueue is
     * never applied to it.
     */
    private var discardedEventQueue: GlossomAdsFileBasedQueue? = null

    /**
     * Null until initialize or clear runs; null is neither RUNNING nor PAUSE, so sendEventTask
     * still proceeds.
     */
    private var trackerStat: TrackerStat? = null
    /**
     * Compared with the stored eventRetry count in retryCurrentEvent; retrySleepTime is in seconds
     * there.
     */
    private var maxRetryCount = GlossomAdsConfig.EVENT_MAX_RETRY_COUNT
    private var retrySleepTime = GlossomAdsConfig.EVENT_DEFAULT_RETRY_SLEEP
    /**
     * Millis when an event with a non-blank URL last started sending; sendEventTask uses it for
     * the 3-second repeat rule, and clear resets it to 0.
     */
    private var lastEventTime: Long = 0
    /**
     * Created lazily by getEventHandler.
     */
    private var eventHandler: Handler? = null
    /**
     * The event being sent; every get* accessor reads from it and returns null or a default when
     * it is null. getNextEvent sets it from the queue head and finishCurrentEvent clears it.
     */
    private var currentEvent: JSONObject? = null
    /**
     * The retry-queue head, held across delayed runs of retryEventTask until it is due.
     */
    private var currentRetryEvent: JSONObject? = null
    /**
     * Maps each placeholder to its value for sendEvent; it is null until initialize, so
     * addReplaceParam and setReplaceParam do nothing before then.
     */
    private var replaceParams: HashMap<String, String>? = null

    // アクティブユーザー率
    var activeUserRate = 1.0f

    // キューに保持する最大イベント数(イベント送信輻輳の調整したい時に変えられるようにしておく)
    private var maxQueuingEventCount = 500

    /**
     * statistics.runtime is whole seconds since this value; for example, 125400 ms elapsed gives
     * 125.
     */
    private val startTime = System.currentTimeMillis() // SDKが生きていたか
    private var lastRequestStartTime: Long = 0 // レスポンスタイムを計算するための秒続計測開始時間
    /**
     * Counts successful sends with a non-blank URL; the failed count grows once per event, when
     * its retry count reaches maxRetryCount.
     */
    private var incrementCount = 0 // インクリメントされるアクションの総数
    private var failedEventCount = 0 // 当該起動時における、失敗イベントの数 (重複してカウントされないようにインクリメントする)
    /**
     * Seconds as a float; for example, a response 1500 ms after the request started gives 1.5.
     */
    private var lastLatency = 0f // 最後の送信時のレスポンスタイム
    /**
     * These id, type and error fields go into the statistics and status of the next enriched body
     * and are then reset to empty, so each value is reported once.
     */
    private var lastEventId = ""
    private var lastEventType = ""
    private var lastFailedEventId = ""
    private var lastFailedEventType = ""
    private var lastErrorReason = ""

    // イベントの送信
    private val sendEventTask: Runnable = Runnable {
        // The task stops here if a send is under way, the tracker is paused or there is no
        // network; a later post from addEventQueue, finishCurrentEvent or onResume picks it up
        // again.
        if (TrackerStat.RUNNING == trackerStat || isSendBlocked()) {
            return@Runnable
        }
        // getNextEvent returns currentEvent whenever it is set, so a non-null previousEvent is the
        // same event being tried again, for example after a failed load.
        val previousEvent: JSONObject? = currentEvent
        currentEvent = getNextEvent()
        var doSend = true
        if ((previousEvent != null) && (currentEvent != null)) {
            val nextSendType: String? = getEventSendType()
            var equalFlag: Boolean = (previousEvent.optString(KEY_URL, "") == getEventUrl())
            // For a non-blank type other than GET, the body must also match for the event to count
            // as a repeat.
            if ((!nextSendType.isNullOrBlank()) && SEND_TYPE_GET != nextSendType) {
                equalFlag = equalFlag && (previousEvent.optString(KEY_PRAM_STRING, "") == getEventParams())
            }
            // Example: a load fails to start at t=0, which sets lastEventTime, and sendEventTask
            // is reposted at t=1s. Since 1s < 3s the run is deferred to t=4s, and trackerStat
            // becomes IDLE meanwhile.
            if (equalFlag && (System.currentTimeMillis() < (lastEventTime + 3000))) {
                // イベント送信に最低間隔を設ける(同一イベントが送信されていたら3秒待つ)
                GlossomAdsHandlerUtils.postDelayed(
                        handler = getEventHandler(),
                        runnable = sendEventTask,
                        delay = 3000
                )
                doSend = false
            }
        }
        // With an empty queue, the tracker only resets to IDLE with lastEventTime 0, so the next
        // new event is not throttled.
        if (currentEvent == null) {
            clear()
        } else if (doSend) {
            // RUNNING is set before the send, so any sendEventTask posted meanwhile returns early.
            trackerStat = TrackerStat.RUNNING
            sendCurrentEvent()
        } else {
            trackerStat = TrackerStat.IDLE
        }
    }

    // 再送イベントの実行
    // 5 回まで再送を行う、超えたらキューから消す
    // 30秒 * retryCount * retryCount
    private val resendTask = Runnable {
        // retryCurrentEvent posts this after its backoff; it resends currentEvent without looking
        // at the queue again.
        sendCurrentEvent()
    }

    /**
     * Handles the retry queue one entry at a time. It holds the head, waits until next_retry_time,
     * then copies the entry to the pending queue, reports it, removes it and reposts itself. It
     * stops when the queue is empty, and any exception ends the chain until scheduleRetryEvents
     * posts it again.
     */
    private val retryEventTask = object : Runnable {
        override fun run() {
            try {
                val eventQ = retryEventQueue
                if ((eventQ == null) || eventQ.isEmpty()) {
                    return
                }
                if (currentRetryEvent == null) {
                    currentRetryEvent = eventQ.peek()
                }
                val currentEvent = currentRetryEvent ?: return
                val currentTime = System.currentTimeMillis()
                // A missing due time defaults to now, so the entry counts as due at once; a
                // non-numeric value throws and ends this run.
                val text = (currentEvent.optString(KEY_NEXT_RETRY_TIME, currentTime.toString()))
                val nextRetryTime = text.toLong()
                // Example: an entry due at T+60000 checked at T+20000 waits 40000 ms more, and at
                // or after T+60000 it is moved.
                if (currentTime >= nextRetryTime) {
                    // 現在の retry_event を送信キューに追加して再送を促す。
                    eventQueue?.let { queue ->
                        queue.add(currentEvent)
                        trimQueue(queue)
                        getEventHandler()?.post(sendEventTask)
                    }

                    // The count is the retry-queue size before this entry is removed; for example,
                    // three waiting entries report 3.
                    sendResendEvent(eventQ.size)

                    eventQ.remove(currentEvent)
                    currentRetryEvent = null
                    getEventHandler()?.post(this)
                } else {
                    val waitTime = nextRetryTime - currentTime
                    getEventHandler()?.postDelayed(this, if (waitTime > 0) waitTime else 0L)
                }
            } catch (e: Exception) {
            }

        }
    }

    /**
     * onRetryEvent is posted only when the resend_event level is enabled. The response code and
     * timeout flag are the last values stored by the finish listener (defaults -1 and false). url
     * and uniqueId are read from currentEvent when the posted block runs.
     */
    private fun sendResendEvent(resendEventCount: Int) {
        if (AdfurikunEventTracker.isSendEventLevel("resend_event")) {
            getEventHandler()?.post {
                eventListener?.onRetryEvent(
                        url = getEventUrl(),
                        retryCount = resendEventCount,
                        responseCode = GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.appContext, "GlossomAdsLibrary", "response_code", -1),
                        isTimeout = GlossomAdsPreferencesUtil.getBoolean(AdfurikunSdk.appContext, "GlossomAdsLibrary", "is_timeout", false),
                        uniqueId = getUniqueId()
                )
            }
        }
    }

    // 失敗したイベントを再送キューに登録する
    private fun setRetryEvent(errorMessage: String, waitTime: Long) {
        // The block copies currentEvent as it is when it runs and stamps the copy with its due
        // time in ms, failed_time in seconds and the error text. It then appends the copy to the
        // retry queue and restarts the retry chain. Example: waitTime 60000 at time T gives
        // next_retry_time T+60000.
        getEventHandler()?.post {
            try {
                currentEvent?.let { event ->
                    val retryEvent = JSONObject(event.toString())
                    val currentTime = System.currentTimeMillis()
                    retryEvent.put(KEY_NEXT_RETRY_TIME, (currentTime + waitTime).toString())
                    retryEvent.put("failed_time", (currentTime / 1000).toString())
                    retryEvent.put("last_error_reason", errorMessage)
                    retryEventQueue?.let { queue ->
                        queue.add(retryEvent)
                        trimQueue(queue)
                    }
                    scheduleRetryEvents()
                }
            } catch (e: JSONException) {
            }
        }
    }

    /**
     * @param url        イベント送信に行うURL
     * @param params     送信パラメータ(JsonString)
     * @param isDirect   直接送信フラグ
     * @param uniqueId   イベント復旧時に同じデータを保持させておくid
     * @param retryInterval retryまでの時間
     */
    fun sendEvent(
        url: String?,
        params: String?,
        isDirect: Boolean = false,
        uniqueId: String? = null,
        bodyCompression: Int = 0,
        retryInterval: Long = 0
    ) {
        // A null or blank URL is dropped without any callback.
        if (url.isNullOrBlank()) return
        // Each caller-supplied key found in the URL is replaced by its value passed through
        // GlossomAdsUtils.encode; the fixed device and app placeholders are filled after that.
        val replaceParams = replaceParams
        val copyUrl = if (url.isNotBlank()) {
            var replacedUrl: String = url
            if (replaceParams != null) {
                for ((key, value) in replaceParams) {
                    replacedUrl = replacedUrl.replace(key, GlossomAdsUtils.encode(value))
                }
            }
            replacedUrl
        } else {
            ""
        }
            .replace("__SDK_TIME__", GlossomAdsUtils.encode((System.currentTimeMillis() / 1000).toString()))
            .replace("__USER_AGENT__", GlossomAdsUtils.encode(GlossomAdsDevice.getUserAgent(AdfurikunSdk.appContext, defaultAgent = true)))
            .replace("__OS_VERSION__", GlossomAdsUtils.encode(GlossomAdsDevice.getOsVersion()))
            .replace("__OS__", GlossomAdsUtils.encode(GlossomAdsDevice.getOsName()))
            .replace("__MODEL__", GlossomAdsUtils.encode(GlossomAdsDevice.getModelName()))
            .replace("__HARDWARE_VERSION__", GlossomAdsUtils.encode("1"))
            .replace("__MAKER__", GlossomAdsUtils.encode(GlossomAdsDevice.getMakerName()))
            .run {
                // The placeholders that need a context are left as they are when the app context
                // is null.
                AdfurikunSdk.appContext?.let {
                    replace("__LANGUAGE__", GlossomAdsUtils.encode(GlossomAdsDevice.getLocalLanguage(it)))
                            .replace("__DEVICE_TYPE__", GlossomAdsUtils.encode(GlossomAdsDevice.getDeviceType(it).toString()))
                            .replace("__COUNTRY__", GlossomAdsUtils.encode(GlossomAdsDevice.getCountryName(it)))
                            .replace("__CONNECTION_TYPE__", GlossomAdsUtils.encode(GlossomAdsDevice.getConnectionType(it).toString()))
                            .replace("__CARRIER_NAME__", GlossomAdsUtils.encode(GlossomAdsDevice.getCarrierName(it)))
                            .replace("__APP_VERSION__", GlossomAdsUtils.encode(GlossomAdsDevice.getAppVersionName(it)))
                            .replace("__APP_BUNDLE__", GlossomAdsUtils.encode(GlossomAdsDevice.getAppName(it)))
                            .replace("__IFA__", GlossomAdsUtils.encode(GlossomAdsDevice.getPreferencesAdvertisingId(it)))
                } ?: this
            }
        // Direct sends bypass the queue, the throttle, the retry queue and the statistics. The
        // uniqueId given to callbacks is read from currentEvent, not taken from this call's
        // argument.
        if (isDirect) {
            eventListener?.onStartEvent(url = copyUrl, uniqueId = getUniqueId())
            // This compares two different constants, so the condition is false and direct sends
            // always use POST with params as the body.
            val loader = if (SEND_TYPE_GET == SEND_TYPE_POST) {
                GlossomAdsDataLoader(
                    listener = getLoaderFinishListener(),
                    url = copyUrl,
                    method = GlossomAdsLoader.HttpMethod.GET,
                    connectionTimeout = 15000,
                    readTimeout = 15000,
                    bodyCompression = bodyCompression)
            } else {
                GlossomAdsDataLoader(
                    listener = getLoaderFinishListener(),
                    url = copyUrl,
                    method = GlossomAdsLoader.HttpMethod.POST,
                    paramsString = params,
                    connectionTimeout = 15000,
                    readTimeout = 15000,
                    bodyCompression = bodyCompression)
            }
            // load() returning false means the request did not start, which is reported as a
            // failure.
            if (!loader.load()) {
                eventListener?.onFinishEvent(url = copyUrl, isSuccess = false, uniqueId = getUniqueId())
            }

            return
        }
        // Events queued through sendEvent are always stored with send type POST.
        addEventQueue(
            sendType = SEND_TYPE_POST,
            url = copyUrl,
            uniqueId = uniqueId,
            paramKey = KEY_PRAM_STRING,
            paramValue = params,
            bodyCompression = bodyCompression,
            retryInterval = retryInterval
        )
    }

    // 送信キューにイベントを追加する
    private fun addEventQueue(
        sendType: String,
        url: String,
        uniqueId: String?,
        paramKey: String,
        paramValue: String?,
        bodyCompression: Int,
        retryInterval: Long
    ) {
        // The event is built and added on the handler thread, then trimmed, and sendEventTask is
        // posted; before initialize the queue is null, so the event is dropped but the task is
        // still posted.
        getEventHandler()?.post {
            try {
                val event = JSONObject()
                event.put(KEY_SEND_TYPE, sendType)
                event.put(KEY_URL, url)
                event.put(KEY_UNIQUE_ID, uniqueId ?: "")
                event.put(paramKey, paramValue ?: "")
                event.put(KEY_BODY_COMPRESSION, bodyCompression.toString())
                // A value above 0 sends failures to the retry queue with this delay in ms; 0 means
                // they are retried in place with backoff.
                event.put("retry_interval", retryInterval.toString())
                eventQueue?.let { queue ->
                    queue.add(event)
                    trimQueue(queue)
                }
                getEventHandler()?.post(sendEventTask)
            } catch (e: JSONException) {
            }
        }
    }

    /**
     * @param url      イベント送信に行うURL
     * @param params   送信パラメータ
     */
    fun sendEvent(url: String?, params: JSONObject?) {
        // Queues the event (not direct) with the default uniqueId, compression and retry interval.
        sendEvent(url, params?.toString())
    }

    /**
     * @param url        イベント送信に行うURL
     * @param params     送信パラメータ
     * @param isDirect   直接送信フラグ
     * @param uniqueId     イベント復旧時に同じデータを保持させておくid
     */
    fun sendEvent(url: String?, params: JSONObject?, isDirect: Boolean, uniqueId: String? = null, bodyCompression: Int = 0, retryInterval: Long = 0) {
        // Converts the JSON to a string and forwards all flags to the main sendEvent.
        sendEvent(url, params?.toString(), isDirect, uniqueId, bodyCompression, retryInterval)
    }

    /**
     * Removes at most one head entry per call, so with one add per call the size stays within
     * maxQueuingEventCount; with a limit of 500, the 501st add drops the oldest entry.
     */
    private fun trimQueue(eventQ: GlossomAdsFileBasedQueue) {
        try {
            if (eventQ.size > maxQueuingEventCount) {
                eventQ.remove()
            }
        } catch (e: Exception) {
        }
    }

    // ユーザーの破棄イベントを保存する
    fun addDiscardedEvent(eventInfo: String) {
        // A string that is not valid JSON is skipped without notice.
        getEventHandler()?.post {
            try {
                discardedEventQueue?.add(JSONObject(eventInfo))
            } catch (e: JSONException) {
            }
        }
    }

    /**
     * @param key         置換文字列、この文字列がある場所にValueの文字列が追加される
     * @param value       追加文字列
     */
    fun addReplaceParam(key: String, value: String) {
        // Does nothing before initialize, since replaceParams is still null.
        replaceParams?.put(key, value)
    }

    /**
     * Sends currentEvent. It stamps the body with the send time and, when the body has an event
     * object, adds status and statistics before starting a GET or POST loader. If the load fails
     * to start, it reports the failure, cancels the loader, returns to IDLE and reposts
     * sendEventTask after 1 second.
     */
    private fun sendCurrentEvent() {
        val url = getEventUrl()
        if (!url.isNullOrBlank()) {
            lastEventTime = System.currentTimeMillis()
        }
        val copyUrl = getEventUrl()
        var params = getEventParams()
        try {
            // Only a body that parses as JSON is enriched; a parse error leaves params unchanged.
            if (!params.isNullOrBlank()) {
                val json = JSONObject(params)
                json.put(KEY_SEND_TIME, System.currentTimeMillis() / 1000)
                json.optJSONObject("event")?.let { event ->
                    val status = JSONObject()
                    // An event that came from the retry queue has failed_time in seconds. Example:
                    // failed_time 1000 sent at 1090 gives resend_interval 90. Other events report
                    // the stored in-place retry count instead.
                    val failedTime = getFailedTime()
                    if (failedTime > 0) {
                        status.put("failed_time", failedTime)
                        status.put("resend_interval", (System.currentTimeMillis() / 1000) - failedTime)
                        status.put("last_error_reason", getLastErrorReason())
                    } else {
                        status.put("retry_count", getEventRetryCount())
                        status.put("last_error_reason", lastErrorReason)
                    }
                    event.put("status", status)

                    val statistics = JSONObject()
                    statistics.put("runtime", ((System.currentTimeMillis() - startTime) / 1000f).toInt())
                    statistics.put("increment_count", incrementCount)
                    statistics.put("failed_event_count", failedEventCount)
                    statistics.put("last_failed_event_id", lastFailedEventId)
                    statistics.put("last_failed_event_type", lastFailedEventType)
                    statistics.put("last_latency", lastLatency)
                    statistics.put("last_event_id", lastEventId)
                    statistics.put("last_event_type", lastEventType)
                    statistics.put("queuing_event_count", eventQueue?.size ?: 0)
                    statistics.put("resend_event_count", retryEventQueue?.size ?: 0)

                    event.put("statistics", statistics)

                    lastFailedEventId = ""
                    lastFailedEventType = ""
                    lastEventId = ""
                    lastEventType = ""
                    lastErrorReason = ""

                    params = json.toString()
                }
            }
        } catch (e: JSONException) {
        }

        val bodyCompression = getBodyCompression()
        // onStartEvent fires even when the URL is blank.
        eventListener?.onStartEvent(url = copyUrl, uniqueId = getUniqueId())

        // A blank URL cannot be sent, so the event is reported as failed and removed as finished.
        if (copyUrl.isNullOrBlank()) {
            eventListener?.onFinishEvent(url = "", isSuccess = false, uniqueId = getUniqueId())
            finishCurrentEvent()
            return
        }

        val sendType = getEventSendType().run {
            if (isNullOrBlank()) {
                defaultSendType
            } else {
                this
            }
        }

        // With no app context no request is made, and trackerStat keeps the value set by the
        // caller.
        AdfurikunSdk.appContext?.let { _ ->
            val url = getEventUrl()
            if (!url.isNullOrBlank()) {
                lastRequestStartTime = System.currentTimeMillis()
            }

            val loader = if (SEND_TYPE_GET == sendType) {
                GlossomAdsDataLoader(
                    listener = getLoaderFinishListener(),
                    url = copyUrl,
                    method = GlossomAdsLoader.HttpMethod.GET,
                    connectionTimeout = 15000,
                    readTimeout = 15000,
                    bodyCompression = bodyCompression)
            } else {
                GlossomAdsDataLoader(
                    listener = getLoaderFinishListener(),
                    url = copyUrl,
                    method = GlossomAdsLoader.HttpMethod.POST,
                    paramsString = params,
                    connectionTimeout = 15000,
                    readTimeout = 15000,
                    bodyCompression = bodyCompression)
            }
            if (!loader.load()) {
                eventListener?.let { listener ->
                    val decodedUrl = GlossomAdsUtils.decode(copyUrl)
                    if (decodedUrl.isNotBlank()) {
                        listener.onFinishEvent(url = decodedUrl, isSuccess = false, uniqueId = getUniqueId())
                    } else {
                        LogUtil.detail("adfurikun", "send finish event failed. decoded url is null")
                    }
                }
                loader.cancel()
                trackerStat = TrackerStat.IDLE
                GlossomAdsHandlerUtils.postDelayed(getEventHandler(), sendEventTask, 1000)
            }
        }
    }

    /**
     * Created on first use and then reused for every loader, including direct sends.
     */
    private var loaderFinishListener: GlossomAdsLoader.OnLoaderFinishListener? = null
    private fun getLoaderFinishListener(): GlossomAdsLoader.OnLoaderFinishListener {
        return loaderFinishListener
            ?: object : GlossomAdsLoader.OnLoaderFinishListener {
                override fun finishLoad(response: GlossomAdsResponse?) {
                    // A null response counts as a failure with a blank URL, which takes the branch
                    // that finishes the event without a retry.
                    val url = response?.requestUrl ?: ""
                    val responseCode = response?.responseCode ?: 0
                    val isTimeout = response?.isTimeout ?: false
                    val success = response?.isSuccess ?: false

                    if (url.isNotBlank()) {
                        // Latency is measured from lastRequestStartTime, which sendCurrentEvent
                        // sets.
                        lastLatency = (System.currentTimeMillis() - lastRequestStartTime) / 1000f
                    }
                    if (isTimeout || !success) {
                        LogUtil.detail("adfurikun", "failed to send event url = ${GlossomAdsUtils.decode(url)}, " +
                                "reason = ${response?.errorMessage ?: ""}"
                        )
                        // A failure with a URL is recorded for the statistics. If the event has a
                        // positive retry_interval it is copied to the retry queue and finished;
                        // otherwise the response code and timeout flag are stored for onRetryEvent
                        // and the event backs off in place.
                        if (url.isNotBlank()) {
                            lastErrorReason = response?.errorMessage ?: ""
                            lastFailedEventId = getEventId()
                            lastFailedEventType = url
                            val retryInterval = getRetryInterval()
                            // A missing or unparsable retry_interval gives -1, and 0 means none;
                            // both choose in-place retry.
                            if (retryInterval > 0) {
                                setRetryEvent(lastErrorReason, retryInterval)
                                finishCurrentEvent()
                            } else {
                                GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, "GlossomAdsLibrary", "response_code", responseCode)
                                GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.appContext, "GlossomAdsLibrary", "is_timeout", isTimeout)
                                retryCurrentEvent()
                            }
                        } else {
                            eventListener?.let { listener ->
                                val decodedUrl = GlossomAdsUtils.decode(url)
                                if (decodedUrl.isNotBlank()) {
                                    listener.onFinishEvent(url = decodedUrl, isSuccess = false, uniqueId = getUniqueId())
                                } else {
                                    LogUtil.detail("adfurikun", "send finish event failed. decoded url is null")
                                }
                            }
                            finishCurrentEvent()
                        }
                    } else {
                        // Only successes with a URL are counted and remembered as the last event
                        // for the statistics.
                        if (url.isNotBlank()) {
                            incrementCount += 1
                            lastEventId = getEventId()
                            lastEventType = url
                        }

                        eventListener?.let { listener ->
                            val decodedUrl = GlossomAdsUtils.decode(url)
                            if (decodedUrl.isNotBlank()) {
                                listener.onFinishEvent(url = decodedUrl, isSuccess = true, uniqueId = getUniqueId())
                            } else {
                                LogUtil.detail("adfurikun", "send finish event failed. decoded url is null")
                            }
                        }
                        LogUtil.detail("adfurikun", "send event url = ${GlossomAdsUtils.decode(url)}")
                        finishCurrentEvent()
                    }
                }
            }.also { loaderFinishListener = it }
    }

    /**
     * Resets the throttle and state but leaves currentEvent and the queues as they are.
     */
    fun clear() {
        lastEventTime = 0
        trackerStat = TrackerStat.IDLE
    }

    /**
     * Empties all three queues but keeps currentEvent and the stored retry counter.
     */
    fun clearEventData() {
        try {
            eventQueue?.clear()
            retryEventQueue?.clear()
            discardedEventQueue?.clear()
        } catch (e: Exception) {
        }
    }

    /**
     * Returns currentEvent when it is set, otherwise peeks the queue head without removing it;
     * returns null when the queue is empty or missing.
     */
    @Synchronized
    private fun getNextEvent(): JSONObject? {
        return currentEvent ?: let {
            var nextEvent: JSONObject? = null
            eventQueue?.let { eventQ ->
                if (eventQ.isNotEmpty()) {
                    nextEvent = eventQ.peek()
                }
            }
            nextEvent
        }
    }

    /**
     * The in-place retry count for currentEvent, stored under eventRetry; finishCurrentEvent
     * resets it to 0.
     */
    fun getEventRetryCount(): Int {
        return GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.appContext, "GlossomAdsLibrary", "eventRetry", 0)
    }

    // 一時停止中またはネットワークがオフライン時にイベントの送信を
    // 停止するための判定用関数、送信できない時はtrue, 送信できる時はfalseを返す
    private fun isSendBlocked(): Boolean {
        return trackerStat == TrackerStat.PAUSE || !GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)
    }

    /**
     * Removes the event from the pending queue and resets the stored retry count, response code
     * and timeout flag. Unless paused, it then sets IDLE and posts sendEventTask for the next
     * event.
     */
    private fun finishCurrentEvent() {
        currentEvent?.let {
            eventQueue?.remove(it)
        }
        currentEvent = null
        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, "GlossomAdsLibrary", "eventRetry", 0)
        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, "GlossomAdsLibrary", "response_code", -1)
        GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.appContext, "GlossomAdsLibrary", "is_timeout", false)

        if (trackerStat == TrackerStat.PAUSE) {
            return
        }

        trackerStat = TrackerStat.IDLE

        getEventHandler()?.post(sendEventTask)
    }

    /**
     * Stored as a string; a blank value, a non-numeric value or a missing event gives 0.
     */
    fun getBodyCompression(): Int {
        var bodyCompression = 0
        try {
            val text = currentEvent?.optString(KEY_BODY_COMPRESSION, "0") ?: "0"
            if (text.isNotBlank()) {
                bodyCompression = text.toInt()
            }
        } catch (e: Exception) {
        }
        return bodyCompression
    }

    /**
     * Starts one background HandlerThread on first use; every task posted here runs on it, one at
     * a time, in posting order.
     */
    fun getEventHandler(): Handler? {
        if (eventHandler == null) {
            val handlerThread = HandlerThread("glossomAdsLibraryEvent")
            handlerThread.start()
            eventHandler = Handler(handlerThread.looper)
        }
        return eventHandler
    }

    /**
     * The id comes from the body JSON, not from the event object; it is empty when missing or
     * unparsable.
     */
    fun getEventId(): String {
        var eventId = ""
        try {
            val paramString = currentEvent?.optString(KEY_PRAM_STRING, "") ?: ""
            if (paramString.isNotBlank()) {
                eventId = JSONObject(paramString).optString(KEY_ID, "")
            }
        } catch (e: JSONException) {
        }
        return eventId
    }

    fun getEventParams(): String? {
        return currentEvent?.optString(KEY_PRAM_STRING, "")
    }

    fun getEventSendType(): String? {
        return currentEvent?.optString(KEY_SEND_TYPE, "")
    }

    fun getEventUrl(): String? {
        return currentEvent?.optString(KEY_URL, "")
    }

    /**
     * The retry-queue failure time in seconds; -1 when absent or unparsable.
     */
    fun getFailedTime(): Int {
        var failedTime = -1
        try {
            val text = currentEvent?.optString("failed_time", "-1") ?: "-1"
            if (text.isNotBlank()) {
                failedTime = text.toInt()
            }
        } catch (e: Exception) { }
        return failedTime
    }

    fun getLastErrorReason(): String {
        var lastErrorReason = ""
        try {
            currentEvent?.optString("last_error_reason", "")?.let {
                lastErrorReason = it
            }
        } catch (e: Exception) { }
        return lastErrorReason
    }

    /**
     * The delay in ms before a failed event is moved back from the retry queue.
     */
    fun getRetryInterval(): Long {
        var retryInterval = -1L
        try {
            val text = currentEvent?.optString("retry_interval", "-1") ?: "-1"
            if (text.isNotBlank()) {
                retryInterval = text.toLong()
            }
        } catch (e: Exception) { }
        return retryInterval
    }


    fun getUniqueId(): String? {
        return currentEvent?.optString(KEY_UNIQUE_ID, "")
    }

    /**
     * When offline it returns with no retry scheduled, and onResume retries again while the stored
     * count is above 0. Otherwise it bumps the stored count and waits count² × retrySleepTime
     * seconds before resendTask. Example: with sleep 30 and max 5, counts 0 to 4 wait 0, 30, 120,
     * 270 and 480 s, and at count 5 the event is counted as failed, reported and dropped.
     */
    private fun retryCurrentEvent() {
        if (!GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) {
            return
        }
        trackerStat = TrackerStat.RUNNING

        val retryCount = getEventRetryCount()
        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, "GlossomAdsLibrary", "eventRetry", getEventRetryCount() + 1)
        // This happens only at exactly maxRetryCount, so each given-up event is counted once.
        if (retryCount == maxRetryCount) {
            val url = getEventUrl()
            if (!url.isNullOrBlank()) {
                failedEventCount += 1
            }
        }
        if (retryCount < maxRetryCount) {
            if (!GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) {
                return
            }
            val retrySleep = retryCount * retryCount * retrySleepTime * 1000

            LogUtil.detail("adfurikun", "wait before retry event(${retrySleep / 1000} sec)")
            GlossomAdsHandlerUtils.postDelayed(getEventHandler(), resendTask, retrySleep.toLong())
            return
        }

        eventListener?.let { listener ->
            val decodedUrl = GlossomAdsUtils.decode(getEventUrl())
            if (decodedUrl.isNotBlank()) {
                listener.onFinishEvent(url = decodedUrl, isSuccess = false, uniqueId = getUniqueId())
            } else {
                LogUtil.detail("adfurikun", "send finish event failed. decoded url is null")
            }
        }
        finishCurrentEvent()
    }

    /**
     * A blank or unknown type is ignored and the previous default is kept.
     */
    fun initialize(defaultSendType: String) {
        if (defaultSendType.isNotBlank() && ((SEND_TYPE_GET == defaultSendType) || (SEND_TYPE_POST == defaultSendType))) {
            this.defaultSendType = defaultSendType
        }
        initialize()
    }

    /**
     * Removing any pending run first keeps a single retryEventTask chain; it is restarted only
     * when the retry queue has entries.
     */
    private fun scheduleRetryEvents() {
        getEventHandler()?.let {
            it.removeCallbacks(retryEventTask)
            if (retryEventQueue?.isEmpty() == false) {
                it.post(retryEventTask)
            }
        }
    }

    /**
     * Cancels pending sends, backoffs and the retry chain. A request already running still reaches
     * finishCurrentEvent, which returns early while paused.
     */
    fun onPause() {
        getEventHandler()?.let {
            it.removeCallbacks(sendEventTask)
            it.removeCallbacks(resendTask)
            it.removeCallbacks(retryEventTask)
        }
        trackerStat = TrackerStat.PAUSE
    }

    /**
     * A stored retry count above 0 means currentEvent was backing off, so that event is retried
     * instead of taking the queue head.
     */
    fun onResume() {
        if (getEventRetryCount() > 0) {
            retryCurrentEvent()
        } else {
            trackerStat = TrackerStat.IDLE
            getEventHandler()?.post(sendEventTask)
        }

        scheduleRetryEvents()
    }

    /**
     * @param key         置換文字列
     */
    fun removeReplaceParam(key: String?) {
        replaceParams?.remove(key)
    }

    /**
     * Polls and forwards each stored event until the queue is empty, all on the handler thread.
     */
    @Synchronized
    fun sendDiscardedEvent(getInfo: GetInfo) {
        getEventHandler()?.post {
            discardedEventQueue?.let { queue ->
                while (queue.isNotEmpty()) {
                    val discardedEvent = queue.poll() ?: break
                    AdfurikunEventTracker.sendDiscardedEvent(getInfo, discardedEvent)
                }
            }
        }
    }

    /**
     * The next sendEventTask sends this event, since getNextEvent prefers currentEvent to the
     * queue.
     */
    fun setCurrentEvent(currentEvent: JSONObject?) {
        this.currentEvent = currentEvent
    }

    fun setGlossomAdsEventListener(listener: GlossomAdsEventListener?) {
        eventListener = listener
    }

    /**
     * イベント輻輳時の調整用(接続先url、パラメーター、送信時間によってサイズが変動)
     * @param count         キューに保持する最大イベント数
     */
    fun setMaxQueuingEventCount(count: Int) {
        // Takes effect at the next add, and each add trims only one entry.
        maxQueuingEventCount = count
    }

    /**
     * retryする場合の最大実行回数
     * @param maxRetryCount         リトライ最大実行回数
     */
    fun setMaxRetryCount(maxRetryCount: Int) {
        // Compared with the stored retry count; counts above it are dropped without being counted
        // as failed.
        this.maxRetryCount = maxRetryCount
    }

    /**
     * @param replaceParam 置換パラメータ
     */
    fun setReplaceParam(replaceParam: HashMap<String, String>?) {
        // A null map is ignored; before initialize the call does nothing because replaceParams is
        // null.
        if (replaceParam != null) {
            replaceParams?.clear()
            replaceParams?.putAll(replaceParam)
        }
    }

    /**
     * Seconds; retryCurrentEvent multiplies it by count² and 1000.
     */
    fun setRetrySleepTime(retrySleepTime: Int) {
        this.retrySleepTime = retrySleepTime
    }

    /**
     * initializeの再生成
     */
    fun initialize() {
        // The posted block releases and reopens the three queues later on the handler thread. The
        // lines after it open any queue still null right away, so the first call leaves usable
        // queues at once. Every call also replaces replaceParams with an empty map, dropping
        // earlier placeholders.
        getEventHandler()?.post {
            GlossomAdsFileBasedQueue.release("event")
            GlossomAdsFileBasedQueue.release("retry_event")
            GlossomAdsFileBasedQueue.release("discarded_event")
            eventQueue = GlossomAdsFileBasedQueue.getInstance("event", AdfurikunSdk.appContext, getEventHandler())
            retryEventQueue = GlossomAdsFileBasedQueue.getInstance("retry_event", AdfurikunSdk.appContext, getEventHandler())
            discardedEventQueue = GlossomAdsFileBasedQueue.getInstance("discarded_event", AdfurikunSdk.appContext, getEventHandler())
        }
        trackerStat = TrackerStat.IDLE
        replaceParams = HashMap()

        eventQueue ?: run {
            eventQueue = GlossomAdsFileBasedQueue.getInstance("event", AdfurikunSdk.appContext, getEventHandler())
        }

        retryEventQueue ?: run {
            retryEventQueue = GlossomAdsFileBasedQueue.getInstance("retry_event", AdfurikunSdk.appContext, getEventHandler())
        }

        discardedEventQueue ?: run {
            discardedEventQueue = GlossomAdsFileBasedQueue.getInstance("discarded_event", AdfurikunSdk.appContext, getEventHandler())
        }

        // If a backoff was under way, the interrupted event is restored from the queue head so
        // onResume can continue retrying it.
        if (getEventRetryCount() > 0) {
            currentEvent = getNextEvent()
        }
    }
}
