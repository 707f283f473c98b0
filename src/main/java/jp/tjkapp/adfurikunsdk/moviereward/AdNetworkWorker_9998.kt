/*
 * Runs an in-house reward ad whose content files are listed per region in the network bundle.
 * initWorker reads all settings, builds contentUrls and creates a download manager. preload then
 * fetches the URLs one at a time through downloadContents, which advances downloadIndex from
 * either the cache check or the listener callback. When the list is used up, it reports prepare
 * success or a load error. play passes this worker to AdfurikunRewardAd through a static field and
 * opens that activity, which then calls the playback, click, close and event methods here.
 * checkFrequency applies an optional per-day impression cap.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class AdNetworkWorker_9998 : AdNetworkWorker() {

    private var downloadManager: AdfurikunAdDownloadManager? = null
    private var downloadListener: AdfurikunAdDownloadManager.Listener? = null
    /**
     * Position in contentUrls of the next item to fetch. It is reset to 0 when preload starts,
     * when the list is used up and on destroy.
     */
    private var downloadIndex: Int = 0

    /**
     * After initWorker this is -1 when the key is missing or not numeric, so isSkipEnable stays
     * false.
     */
    var skipSec: Int = 0
    var isInHouseContents: Int = 0
    var playedEventInterval: Int = 0
    /**
     * In mode 0 of isImageContents this holds only the first regional URL plus the optional end
     * card, so at most two entries. Otherwise it holds every regional URL.
     */
    val contentUrls = ArrayList<String>()
    var endCardImageUrl: String = ""
    var contentsId: String = ""
    /**
     * Starts as 1. A bundle value of 0 switches to the two-file rule used in isPrepared and
     * downloadContents.
     */
    var isImageContents: Int = 1
    var lpUrl: String = ""
    var privacyPolicyUrl: String = ""
    /**
     * Always positive after initWorker: a missing, non-numeric, zero or negative value falls back
     * to DEFAULT_CLOSE_SEC.
     */
    var closeSec: Int = DEFAULT_CLOSE_SEC
    /**
     * Only a bundle value of 1 selects ALWAYS; any other value, including a missing key, gives
     * FINISH.
     */
    var clickValidTiming: ClickValidTiming = ClickValidTiming.FINISH
    var adCloseBeforeTransition: Int = 0
    /**
     * Zero means no daily cap; checkFrequency returns true at once.
     */
    var playbackFrequency: Int = 0

    override val adNetworkKey: String
        get() = "9998"

    override val adNetworkName: String
        get() = "Own Company Ads"

    override val isProvideTestMode: Boolean
        get() = true

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${tag()}: init")

        try {
            // toIntOrNull yields null instead of throwing on bad text, so a missing or non-numeric
            // value falls back to 1.
            isImageContents = bundle?.getString(KEY_IS_IMAGE_CONTENTS)?.toIntOrNull() ?: 1
        } catch (e: Exception) {
        }

        // The bundle key is the code returned by Util.getCountryCodeFromRegion itself, so each
        // region carries its own URL list.
        val urlList = bundle?.getStringArrayList(Util.getCountryCodeFromRegion())
        if (urlList != null && urlList.isNotEmpty()) {
            // Mode 0 keeps only the first URL, because the end card is appended later as the
            // second file.
            if (isImageContents == 0) {
                contentUrls.add(urlList[0])
            } else {
                contentUrls.addAll(urlList)
            }
        }
        // The end card key is the same regional code prefixed with "endcard_image_url_".
        endCardImageUrl = bundle?.getString("endcard_image_url_" + Util.getCountryCodeFromRegion()) ?: ""

        contentsId = bundle?.getString(KEY_CONTENTS_ID) ?: ""

        try {
            skipSec = bundle?.getString(KEY_SKIP_SEC)?.toIntOrNull() ?: -1
        } catch (e: Exception) {
        }

        try {
            isInHouseContents = bundle?.getString(KEY_IS_IN_HOUSE_CONTENTS)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
        }

        lpUrl = bundle?.getString(KEY_LP_URL) ?: ""

        privacyPolicyUrl = bundle?.getString(KEY_PRIVACY_POLICY_URL) ?: ""

        try {
            closeSec = bundle?.getString(KEY_CLOSE_SEC)?.toIntOrNull() ?: DEFAULT_CLOSE_SEC
            // For example, "0" or "-3" both end up as 5.
            if (closeSec <= 0) {
                closeSec = DEFAULT_CLOSE_SEC
            }
        } catch (e: Exception) {
        }

        try {
            playedEventInterval = bundle?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
        }

        try {
            val timing = bundle?.getString(KEY_CLICK_VALID_TIMING)?.toIntOrNull()
            clickValidTiming = if (timing == 1) ClickValidTiming.ALWAYS else ClickValidTiming.FINISH
        } catch (e: Exception) {
        }

        try {
            val closeBeforeTransition = bundle?.getString(KEY_AD_CLOSE_BEFORE_TRANSITION)?.toIntOrNull()
            adCloseBeforeTransition = if (closeBeforeTransition == 1) 1 else 0
        } catch (e: Exception) {
        }

        try {
            playbackFrequency = bundle?.getString(KEY_PLAYBACK_FREQUENCY)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
        }

        // The end card is added after the main URL, so in mode 0 the main file is fetched first
        // and the end card second.
        if (isImageContents == 0 && endCardImageUrl.isNotBlank()) {
            contentUrls.add(endCardImageUrl)
        }

        // With no URLs, downloadManager stays null, and preload then returns without any success
        // or error notice.
        if (contentUrls.size > 0) {
            val mgr = AdfurikunAdDownloadManager(isInHouseContents == 1)
            val adSetting = baseMediator?.mGetInfo?.adInfo?.adInfoConfig

            // The listener is built once and reused. After each result it increments downloadIndex
            // and calls downloadContents again, which chains the downloads in order.
            if (downloadListener == null) {
                downloadListener = object : AdfurikunAdDownloadManager.Listener {
                    override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
                        // A failed download is reported but does not stop the chain; the next URL
                        // is still tried.
                        if (response.isCached) {
                            sendImageRewardDownloadCache(response.contentsUrl)
                        } else if (response.isSuccess) {
                            sendImageRewardDownloadSuccess(response)
                        } else {
                            sendImageRewardDownloadFailed(response)
                        }

                        downloadIndex++
                        downloadContents()
                    }
                }
            }

            // The two config values are null when the mediator has no ad info; the manager
            // receives them as they are.
            mgr.init(
                downloadListener,
                adSetting?.inhouseAdEnoughFreeSpace,
                adSetting?.inhouseAdMaxCacheCount
            )
            downloadManager = mgr
        }
    }

    override fun preload() {
        // A second preload while one is in progress is ignored, so the index and prepared list are
        // not reset mid-chain.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${tag()} : preload() already loading. skip")
            return
        }

        // Once the daily cap is reached, a load error is reported immediately and nothing is
        // downloaded.
        if (!checkFrequency()) {
            notifyLoadError(AdNetworkError(adNetworkKey))
            LogUtil.detail("adfurikun", "${tag()} : preload() frequency limit")
            return
        }

        if (downloadManager != null) {
            super.preload()
            // The index is reset and the manager's prepared list is cleared before the chain
            // starts, so results of an earlier load are not counted.
            downloadIndex = 0
            downloadManager?.prepareAdList?.clear()
            downloadContents()
        }
    }

    override fun play() {
        super.play()

        val act = AdfurikunSdk.getCurrentActivity()
        // With no current activity nothing is shown and mIsPlaying is left unchanged. The static
        // field is set before startActivity so the new activity can reach this worker.
        if (act != null) {
            mIsPlaying = true
            AdfurikunRewardAd.sAdNetworkWorker = this
            val intent = Intent(act, AdfurikunRewardAd::class.java)
            act.startActivity(intent)
        }
    }

    override fun destroy() {
        super.destroy()

        contentUrls.clear()
        downloadIndex = 0

        downloadManager?.destroy()
        downloadManager = null

        // The listener is dropped here, so a later initWorker builds a fresh one.
        downloadListener = null
    }

    override fun isPrepared(): Boolean {
        var isPrepared = false

        // && binds tighter than ||, so mode 0 needs exactly two prepared files and mode 1 needs at
        // least one. For example, mode 0 with only the main file ready (size 1) gives false.
        if (isImageContents == 0 && preparedAdList().size == 2
            || isImageContents == 1 && preparedAdList().isNotEmpty()) {
            isPrepared = true
        }

        // A load in progress overrides the file check.
        if (mIsLoading) {
            isPrepared = false
        }

        LogUtil.debug("adfurikun", "${tag()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    fun preparedAdList(): ArrayList<File> {
        // Returns an empty list when no manager exists, for example before initWorker finds URLs
        // or after destroy.
        return downloadManager?.existPrepareAdList() ?: ArrayList()
    }

    fun isSkipEnable(): Boolean {
        return skipSec > 0 && isSkipReady()
    }

    fun startPlaying() {
        // The play is counted toward the per-user daily cap before playback is reported as
        // started.
        FileUtil.incrementInHouseAdFrequency(mUserAdId)
        startPlaybackAd()
    }

    fun finishPlaying() {
        completeAdPlayback()
    }

    fun failedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        // isFailed is set before the callback, and notifyPlayFail runs only through
        // adCallbackStatus; if that is null, no failure is notified.
        isFailed = true
        adCallbackStatus?.playFailed {
            notifyPlayFail(errorCode, errorMessage, 200)
        }
    }

    fun onClick() {
        handleAdClick()
    }

    fun adClose() {
        notifyAdClose()
        closeAdView()
    }

    fun checkFrequency(): Boolean {
        if (playbackFrequency == 0) {
            return true
        }

        var result = true

        // Compares today's local date, formatted as yyyyMMdd, with the stored last impression
        // date. On the same day, a cap of 3 with a count of 3 returns false. On a different day,
        // the stored date is removed and the result is true.
        val df = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val nowDate = df.format(Date())

        if (nowDate == FileUtil.inHouseAdLastImpDate) {
            val cnt = FileUtil.getInHouseAdFrequency(mUserAdId)
            LogUtil.detail("adfurikun", "${tag()} : check frequency count $cnt, max: $playbackFrequency")
            if (cnt >= playbackFrequency) {
                result = false
            }
        } else {
            FileUtil.removeInHouseAdLastImpDate()
        }

        return result
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        // Uses the same regional key as initWorker; a null bundle or an empty or missing list
        // gives a size of 0 and thus false.
        val urlList = options?.getStringArrayList(Util.getCountryCodeFromRegion())
        return (urlList?.size?:0) > 0
    }

    /**
     * This event and the next two pass baseMediator to the tracker even when it is null, unlike
     * the download events, which skip sending in that case.
     */
    fun sendApplicationStateEvent(isForeground: Boolean) {
        val jsonArray = JSONArray()

        jsonArray.put(
            JSONObject()
                .put("key", "result")
                .put("value", if (isForeground) "foreground" else "background")
        )

        AdfurikunEventTracker.sendInfo(baseMediator, "application_state", jsonArray)
    }

    fun sendPlayedIntervalEvent(seconds: Int) {
        val jsonArray = JSONArray()

        jsonArray.put(
            JSONObject()
                .put("key", "time")
                .put("value", seconds.toString())
        )

        AdfurikunEventTracker.sendInfo(baseMediator, "played_interval", jsonArray)
    }

    fun sendDisplayedCloseButtonEvent() {
        val jsonArray = JSONArray()

        jsonArray.put(
            JSONObject()
                .put("key", "result")
                .put("value", "displayed_close_button")
        )

        AdfurikunEventTracker.sendInfo(baseMediator, "image_reward_ui", jsonArray)
    }

    /**
     * Synchronized because it is entered both from preload and from the download listener. Cached
     * items recurse directly: with three cached URLs it recurses three times, then takes the else
     * branch. An uncached item starts a download, and the listener resumes the chain.
     */
    @Synchronized
    private fun downloadContents() {
        if (contentUrls.size > downloadIndex) {
            val mgr = downloadManager

            if (mgr != null) {
                val contentsUrl = contentUrls[downloadIndex]
                val isCached = mgr.setupValidAdCache(contentsUrl)
                if (isCached) {
                    sendImageRewardDownloadCache(contentsUrl)
                    downloadIndex++
                    downloadContents()
                } else {
                    mgr.startDownload(contentUrls[downloadIndex])
                }
            }
        } else {
            downloadIndex = 0

            // The same file rule as isPrepared, without the loading check. Mode 0 with one of two
            // files missing ends in a load error.
            if (isImageContents == 0
                && preparedAdList().size == 2
                || isImageContents == 1
                && preparedAdList().isNotEmpty()) {
                notifyPrepareSuccess()
            } else {
                notifyLoadError(AdNetworkError(adNetworkKey))
            }
        }
    }

    /**
     * A cached result reports only the result and URL, with no index.
     */
    fun sendImageRewardDownloadCache(url: String) {
        val jsonArray = JSONArray()

        jsonArray.put(
            JSONObject()
                .put("key", "result")
                .put("value", "Cached")
        )

        jsonArray.put(
            JSONObject()
                .put("key", "contents_url")
                .put("value", url)
        )

        baseMediator?.let {
            AdfurikunEventTracker.sendInfo(it, "image_reward_download", jsonArray)
        }
    }

    fun sendImageRewardDownloadSuccess(response: AdfurikunAdDownloadManager.Response) {
        val jsonArray = JSONArray()

        jsonArray.put(
            JSONObject()
                .put("key", "result")
                .put("value", "OK")
        )

        jsonArray.put(
            JSONObject()
                .put("key", "contents_url")
                .put("value", response.contentsUrl)
        )

        jsonArray.put(
            JSONObject()
                .put("key", "contents_size")
                .put("value", response.contentsSize.toString())
        )

        jsonArray.put(
            JSONObject()
                .put("key", "elapsed_time")
                .put("value", response.elapsedTime.toString())
        )

        jsonArray.put(
            JSONObject()
                .put("key", "download_speed")
                .put("value", response.downloadSpeed.toString())
        )

        // The listener calls this before incrementing, so the index is that of the item just
        // finished.
        jsonArray.put(
            JSONObject()
                .put("key", "index")
                .put("value", downloadIndex.toString())
        )

        baseMediator?.let {
            AdfurikunEventTracker.sendInfo(it, "image_reward_download", jsonArray)
        }
    }

    fun sendImageRewardDownloadFailed(response: AdfurikunAdDownloadManager.Response) {
        val jsonArray = JSONArray()

        jsonArray.put(
            JSONObject()
                .put("key", "result")
                .put("value", "NG")
        )

        jsonArray.put(
            JSONObject()
                .put("key", "contents_url")
                .put("value", response.contentsUrl)
        )

        jsonArray.put(
            JSONObject()
                .put("key", "contents_size")
                .put("value", response.contentsSize.toString())
        )

        jsonArray.put(
            JSONObject()
                .put("key", "elapsed_time")
                .put("value", response.elapsedTime.toString())
        )

        jsonArray.put(
            JSONObject()
                .put("key", "download_speed")
                .put("value", response.downloadSpeed.toString())
        )

        // A failed event adds the reason and the bytes received so far to the fields of the
        // success event.
        jsonArray.put(
            JSONObject()
                .put("key", "fail_reason")
                .put("value", response.errorMessage)
        )

        jsonArray.put(
            JSONObject()
                .put("key", "downloaded_contents_size")
                .put("value", response.downloadedContentsSize.toString())
        )

        jsonArray.put(
            JSONObject()
                .put("key", "index")
                .put("value", downloadIndex.toString())
        )

        baseMediator?.let {
            AdfurikunEventTracker.sendInfo(it, "image_reward_download", jsonArray)
        }
    }

    companion object {
        const val DEFAULT_CLOSE_SEC: Int = 5

        /**
         * All these values are read as strings from the bundle and parsed with toIntOrNull where a
         * number is needed.
         */
        const val KEY_SKIP_SEC: String = "skip_sec"
        const val KEY_IS_IN_HOUSE_CONTENTS: String = "is_inhouse_contents"
        const val KEY_LP_URL: String = "lp_url"
        const val KEY_PRIVACY_POLICY_URL: String = "privacy_url"
        const val KEY_CLOSE_SEC: String = "close_sec"
        const val KEY_PLAYED_EVENT_INTERVAL: String = "played_event_interval"
        const val KEY_CLICK_VALID_TIMING: String = "click_valid_timing"
        const val KEY_AD_CLOSE_BEFORE_TRANSITION: String = "ad_close_before_transition"
        const val KEY_PLAYBACK_FREQUENCY: String = "playback_frequency"

        const val KEY_IS_IMAGE_CONTENTS: String = "is_image_contents"
        const val KEY_CONTENTS_ID: String = "contents_id"
    }

    /**
     * Chosen in initWorker from KEY_CLICK_VALID_TIMING: ALWAYS for a value of 1, FINISH for
     * anything else.
     */
    enum class ClickValidTiming {
        FINISH,
        ALWAYS
    }

}
