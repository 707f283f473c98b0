/*
 * Runs the in-house ad network ("9998"), which downloads its own creatives and then shows them as
 * a native video or image ad. initWorker reads string parameters from mParams and builds the
 * ordered contentUrls list. It also creates a download manager with one shared listener. preload
 * checks the daily play cap, then starts a chain: startNextDownload takes the URL at downloadIndex
 * and either reuses a cached file or downloads it. The listener reports each result, advances the
 * index and calls startNextDownload again. After the last URL, the prepared file count decides
 * between creating an AdfurikunInHouseNativeAd (load success) and a load failure, so initWorker
 * must run before preload.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class NativeAdWorker_9998 : NativeAdWorker() {
    private var downloadListener: AdfurikunAdDownloadManager.Listener? = null
    private var downloadManager: AdfurikunAdDownloadManager? = null
    /**
     * Position in contentUrls of the item being fetched; the listener and startNextDownload share
     * it, and preload, completion and destroy reset it to 0.
     */
    private var downloadIndex = 0
    /**
     * For video content this holds only the first regional URL, then the end card; for image
     * content it holds every regional URL.
     */
    val contentUrls = ArrayList<String>()
    var endCardImageUrl = ""
    var contentsId = ""
    /**
     * 0 selects one video plus an optional end card; any other value, including the default 1,
     * selects a list of images.
     */
    var isImageContents = 1
    var lpUrl = ""
    var privacyPolicyUrl = ""
    var closeSec = DEFAULT_CLOSE_SEC
    /**
     * initWorker sets this to -1 when the parameter is missing or not numeric.
     */
    var skipSec = 0
    var isInHouseContents = 0
    var playedEventInterval = 0
    /**
     * 0 turns off the daily cap in checkFrequency.
     */
    var playbackFrequency = 0

    private var inHouseAd: AdfurikunInHouseNativeAd? = null

    override fun getAdNetworkKey(): String {
        return "9998"
    }

    override fun getAdNetworkName(): String {
        return "Own Company Ads"
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    /**
     * The parameters are usable only if the bundle has a non-empty string list under the current
     * region code; a null bundle or a missing list gives false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        val contentUrlList = options?.getStringArrayList(Util.getCountryCodeFromRegion())
        return (contentUrlList?.size ?: 0) > 0
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        try {
            // toIntOrNull gives null for text that is not a number, so "abc" or a missing key
            // falls back to 1.
            isImageContents = mParams?.getString(KEY_IS_IMAGE_CONTENTS)?.toIntOrNull() ?: 1
        } catch (e: Exception) {
            // no process
        }
        val contentUrlList = mParams?.getStringArrayList(Util.getCountryCodeFromRegion())
        if (contentUrlList?.isNotEmpty() == true) {
            if (isImageContents == 0) {
                contentUrls.add(contentUrlList[0])
            } else {
                contentUrls.addAll(contentUrlList)
            }
        }
        // The key is "endcard_image_url_" followed by the region code, so each region can set its
        // own end card.
        endCardImageUrl = mParams?.getString("endcard_image_url_" + Util.getCountryCodeFromRegion()) ?: ""
        contentsId = mParams?.getString(KEY_CONTENTS_ID) ?: ""
        try {
            skipSec = mParams?.getString(KEY_SKIP_SEC)?.toIntOrNull() ?: -1
        } catch (e: Exception) {
            // no process
        }

        try {
            isInHouseContents = mParams?.getString(KEY_IS_IN_HOUSE_CONTENTS)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            // no process
        }

        lpUrl = mParams?.getString(KEY_LP_URL) ?: ""
        privacyPolicyUrl = mParams?.getString(KEY_PRIVACY_POLICY_URL) ?: ""
        try {
            // A missing value, "0" or "-3" all end up as DEFAULT_CLOSE_SEC (5).
            closeSec = mParams?.getString(KEY_CLOSE_SEC)?.toIntOrNull() ?: DEFAULT_CLOSE_SEC
            if (closeSec <= 0) {
                closeSec = DEFAULT_CLOSE_SEC
            }
        } catch (e: Exception) {
            // no process
        }

        try {
            playedEventInterval = mParams?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            // no process
        }
        try {
            playbackFrequency = mParams?.getString(KEY_PLAYBACK_FREQUENCY)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            // no process
        }

        // The end card is added after the video, so a complete video ad has two entries; this is
        // what the size == 2 check in startNextDownload relies on.
        if (isImageContents == 0 && endCardImageUrl.isNotBlank()) {
            contentUrls.add(endCardImageUrl)
        }

        // When there are no URLs, no manager is created, and preload then does nothing because it
        // only runs inside downloadManager?.let.
        if (contentUrls.isNotEmpty()) {
            val downloadMgr = AdfurikunAdDownloadManager(isInHouseContents == 1)
            val inHouseAdInfoConfig = mBaseMediator?.getMGetInfo()?.adInfo?.adInfoConfig
            // The listener is built once and kept until destroy sets it to null.
            if (downloadListener == null) {
                downloadListener = object : AdfurikunAdDownloadManager.Listener {
                    override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
                        // Each outcome is sent under the same "image_reward_download" event, with
                        // result Cached, OK or NG.
                        if (response.isCached) {
                            sendImageRewardDownloadCache(response.contentsUrl)
                        } else if (response.isSuccess) {
                            val properties = JSONArray()
                            properties.put(JSONObject().put("key", "result").put("value", "OK"))
                            properties.put(JSONObject().put("key", "contents_url").put("value", response.contentsUrl))
                            properties.put(JSONObject().put("key", "contents_size").put("value", response.contentsSize.toString()))
                            properties.put(JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString()))
                            properties.put(JSONObject().put("key", "download_speed").put("value", response.downloadSpeed.toString()))
                            properties.put(JSONObject().put("key", "index").put("value", downloadIndex.toString()))
                            mBaseMediator?.apply { AdfurikunEventTracker.sendInfo(this, "image_reward_download", properties) }
                        } else {
                            val properties = JSONArray()
                            properties.put(JSONObject().put("key", "result").put("value", "NG"))
                            properties.put(JSONObject().put("key", "contents_url").put("value", response.contentsUrl))
                            properties.put(JSONObject().put("key", "contents_size").put("value", response.contentsSize.toString()))
                            properties.put(JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString()))
                            properties.put(JSONObject().put("key", "download_speed").put("value", response.downloadSpeed.toString()))
                            properties.put(JSONObject().put("key", "fail_reason").put("value", response.errorMessage))
                            properties.put(JSONObject().put("key", "downloaded_contents_size").put("value", response.downloadedContentsSize.toString()))
                            properties.put(JSONObject().put("key", "index").put("value", downloadIndex.toString()))
                            mBaseMediator?.apply { AdfurikunEventTracker.sendInfo(this, "image_reward_download", properties) }
                        }

                        // Advancing and calling startNextDownload from the callback makes the
                        // downloads run one after another instead of in parallel.
                        downloadIndex++
                        startNextDownload()
                    }
                }
            }
            downloadMgr.init(downloadListener,
                    inHouseAdInfoConfig?.inhouseAdEnoughFreeSpace,
                    inHouseAdInfoConfig?.inhouseAdMaxCacheCount)
            downloadManager = downloadMgr
        }
    }

    /**
     * Returns true when there is no cap or the stored last-impression date is not today. Otherwise
     * it compares today's count with the cap, e.g. a cap of 3 and a count of 3 gives false.
     */
    fun checkFrequency(): Boolean {
        if (playbackFrequency == 0) {
            return true
        }
        // Today's date as yyyyMMdd is compared as a string with the stored date.
        val date = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        if (date == FileUtil.getInHouseAdLastImpDate()) {
            val count = FileUtil.getInHouseAdFrequency(mUserAdId)
            LogUtil.detail("adfurikun", "${logPrefix()} : check frequency count $count, max: $playbackFrequency")
            return count < playbackFrequency
        } else {
            // On a new day the stored date is removed and playback is allowed.
            FileUtil.removeInHouseAdLastImpDate()
        }
        return true
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }
        // When the cap is reached, the load fails at once and no download starts.
        if (!checkFrequency()) {
            notifyLoadFail(AdNetworkError(getAdNetworkKey()))
            LogUtil.detail("adfurikun", "${logPrefix()} : preload() frequency limit")
            return
        }
        // Resetting the index and clearing the prepared list makes each preload go through every
        // URL again; cached files are picked up again through setupValidAdCache.
        downloadManager?.let {
            downloadIndex = 0
            it.getPrepareAdList()?.clear()
            startNextDownload()
        }
    }

    /**
     * Clearing the listener means a later initWorker builds a new one.
     */
    override fun destroy() {
        super.destroy()
        contentUrls.clear()
        downloadIndex = 0
        downloadManager?.destroy()
        downloadManager = null
        downloadListener = null
        inHouseAd = null
    }

    /**
     * inHouseAd is set only after startNextDownload finds enough prepared files.
     */
    override fun isPrepared(): Boolean {
        return inHouseAd != null
    }

    override fun getNativeAdView(): View? = inHouseAd?.getMainView()

    /**
     * Synchronized because it is entered both from preload and from the download listener; a
     * cached item makes it call itself on the same thread.
     */
    @Synchronized
    private fun startNextDownload() {
        if (contentUrls.size > downloadIndex) { // まだDLする広告がある場合
            downloadManager?.let {
                val targetUrl = contentUrls[downloadIndex]
                // A valid cached file is reported as Cached and skipped without a download.
                if (it.setupValidAdCache(targetUrl)) {
                    sendImageRewardDownloadCache(targetUrl)
                    downloadIndex++
                    startNextDownload()
                } else {
                    // A real download continues the chain through the listener's onDownloadFinish.
                    it.startDownload(contentUrls[downloadIndex])
                }
            }
        } else { // すべてDL完了した場合
            downloadIndex = 0
            // Video needs exactly two prepared files, the movie and its end card; images need at
            // least one. For example, a downloaded movie plus end card gives 2, which counts as
            // success.
            if ((isImageContents == 0 && preparedAdList().size == 2) || // 動画分広告とendCard
                    (isImageContents == 1 && preparedAdList().isNotEmpty())) {
                // 成功
                val adInfo = AdfurikunNativeAdInfo(this@NativeAdWorker_9998, getAdNetworkKey(), mUserAdId)
                adInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Movie.name
                val appContext = AdfurikunSdk.getAppContext()
                if (appContext != null) {
                    // The worker is stored statically before the ad object is built, so that
                    // object can reach this worker.
                    AdfurikunInHouseNativeAd.sAdNetworkWorker = this
                    // The view holder's size is used when there is one; otherwise 0 by 0.
                    inHouseAd = AdfurikunInHouseNativeAd(appContext, mBaseMediator?.getMViewHolder()?.getWidth() ?: 0, mBaseMediator?.getMViewHolder()?.getHeight() ?: 0)
                    notifyLoadSuccess(adInfo)
                    return
                }
            }
            // Reached when there are not enough prepared files or no app context.
            notifyLoadFail(AdNetworkError(getAdNetworkKey()))
        }
    }

    /**
     * Resizing happens only once the ad exists; before that, setup does nothing.
     */
    override fun setup(width: Int, height: Int) {
        if (isPrepared()) {
            inHouseAd?.changeAdSize(width, height)
            inHouseAd?.getMainView()?.layoutParams = FrameLayout.LayoutParams(width, height)
        }
    }

    /**
     * The media player is set up after the base play logic; the viewability checker is then
     * started.
     */
    override fun play() {
        super.play()
        inHouseAd?.setupMediaPlayer()
        createViewableChecker()
    }

    override fun pause() {
        inHouseAd?.pause()
        super.pause()
    }

    override fun resume() {
        inHouseAd?.resume()
        super.resume()
    }

    override fun notifyMovieStart() {
        inHouseAd?.movieStart()
        // Each movie start raises the counter that checkFrequency compares with playbackFrequency.
        FileUtil.incrementInHouseAdFrequency(mUserAdId)
        super.notifyMovieStart()
    }

    fun onClick() {
        notifyClick()
    }

    fun finishPlaying() {
        notifyMovieFinish(true)
    }

    /**
     * Every playback error is reported as PLAYER_ITEM_PLAY_FAILURE, with the given code and
     * message passed along.
     */
    fun failedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE), errorCode, errorMessage, 200)
    }

    /**
     * Shared by the listener and startNextDownload, so cached items are reported the same way on
     * both paths.
     */
    fun sendImageRewardDownloadCache(url: String) {
        val properties = JSONArray()
        properties.put(JSONObject().put("key", "result").put("value", "Cached"))
        properties.put(JSONObject().put("key", "contents_url").put("value", url))
        mBaseMediator?.apply { AdfurikunEventTracker.sendInfo(this, "image_reward_download", properties) }
    }

    /**
     * Gives an empty list when there is no download manager, so the checks in startNextDownload
     * fail instead of throwing.
     */
    fun preparedAdList(): ArrayList<File> {
        return (downloadManager?.existPrepareAdList() ?: ArrayList<File>())
    }

    /**
     * Does the same as setup but without the isPrepared check; it is a no-op while inHouseAd is
     * null.
     */
    override fun changeAdSize(width: Int, height: Int) {
        inHouseAd?.let {
            it.changeAdSize(width, height)
            it.getMainView()?.layoutParams = FrameLayout.LayoutParams(width, height)
        }
    }

    /**
     * All values are read from mParams as strings and turned into numbers in initWorker.
     */
    companion object {
        const val KEY_IS_IMAGE_CONTENTS = "is_image_contents"
        const val KEY_SKIP_SEC = "skip_sec" // スキップ秒数
        const val KEY_CONTENTS_ID = "contents_id" // コンテンツID
        const val KEY_IS_IN_HOUSE_CONTENTS = "is_inhouse_contents" // インハウスコンテンツフラグ
        const val KEY_LP_URL = "lp_url" // LP url
        const val KEY_CLOSE_SEC = "close_sec" // 閉じるボタン表示秒数。設定しなければ DEFAULT_CLOSE_SEC を使う。
        const val DEFAULT_CLOSE_SEC = 5
        const val KEY_PRIVACY_POLICY_URL = "privacy_url" // プライバシーポリシーURL
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval" // 広告再生ごとに再生開始イベントを計測する間隔
        const val KEY_PLAYBACK_FREQUENCY = "playback_frequency" // 広告再生頻度の制限
    }
}
