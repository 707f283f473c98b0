/*
 * Holds one native ad's network key, texts and optional extra parts, and forwards click and movie
 * start, finish and failure events to the NativeAdWorker it was built with; each track method does
 * nothing when that worker is null. getAdNetwork maps the key string to a network enum.
 * registerClickableView keeps the views and hands them on only to a NativeAdWorker_Fan.
 * showDebugInformation lays an overlay over a host view showing the key, the impression state and
 * the time since the worker started loading.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * ネイティブ広告の情報をまとめたクラス
 *
 * @property worker        Adfurikunの中の広告実装クラス
 * @property adNetworkKey  広告ネットワークコード
 * @property adId          広告ID
 * @property title         タイトル文
 * @property description   説明文
 */
open class AdfurikunNativeAdInfo {

    /**
     * A null key passed to any constructor is stored as an empty string, so this is never null; an
     * empty key maps to no network in getAdNetwork.
     */
    val adNetworkKey: String
    val title: String
    val description: String
    val parts: Any?

    internal var worker: NativeAdWorker?
    internal var adId: String?
    internal var mediaTypeStatus: String? = null

    /**
     * ネイティブ広告をクリックできるViewを取得します。
     * @return ネイティブ広告をクリックできるView
     */
    var clickableView: ArrayList<View>? = null
        private set

    /**
     * This constructor takes description before title, while the next one takes title before
     * description. A five-argument call resolves to the next constructor, because Kotlin prefers a
     * candidate that uses no default values, so this one is chosen only when parts is passed.
     */
    constructor(
        worker: NativeAdWorker?,
        adnetworkKey: String?,
        adId: String?,
        description: String,
        title: String,
        parts: Any? = null
    ) {
        this.worker = worker
        this.description = description
        this.title = title
        this.adNetworkKey = adnetworkKey ?: ""
        this.adId = adId
        this.parts = parts
    }

    constructor(
        worker: NativeAdWorker?,
        adnetworkKey: String?,
        adId: String?,
        title: String,
        description: String
    ) {
        this.adNetworkKey = adnetworkKey ?: ""
        this.title = title
        this.description = description
        this.adId = adId
        this.worker = worker
        parts = null
    }

    /**
     * Title and description become empty strings here; only key, id, worker and parts are kept.
     */
    constructor(
        worker: NativeAdWorker?,
        adnetworkKey: String?,
        adId: String?,
        parts: Any? = null
    ) {
        this.adNetworkKey = adnetworkKey ?: ""
        this.title = ""
        this.description = ""
        this.adId = adId
        this.worker = worker
        this.parts = parts
    }

    /**
     * Defaults are error code 0 and an empty description; null details are passed on unchanged.
     */
    internal fun trackMovieFailed(
        details: AdfurikunMovieError?,
        adNetworkErrorCode: Int = 0,
        adNetworkErrorDescription: String? = ""
    ) {
        worker?.notifyMovieFailed(details, adNetworkErrorCode, adNetworkErrorDescription)
    }

    fun getAdNetwork(): AdfurikunAdNetwork.AdNetwork? {
        // Keys match as exact strings, and several keys share one network: 6000 and 6011 through
        // 6015 all give APPLOVIN. For an unlisted key, one that starts with "8" or "1" gives
        // JS_TAG, so "1234" gives JS_TAG while "6050" gives null.
        return when (adNetworkKey) {
            "6000" -> AdfurikunAdNetwork.AdNetwork.APPLOVIN
            "6001",
            "6030",
            "6031",
            "6032",
            "6033",
            "6034" -> AdfurikunAdNetwork.AdNetwork.UNITY_ADS
            "6006" -> AdfurikunAdNetwork.AdNetwork.VUNGLE
            "6010" -> AdfurikunAdNetwork.AdNetwork.AMOAD
            "6011",
            "6012",
            "6013",
            "6014",
            "6015" -> AdfurikunAdNetwork.AdNetwork.APPLOVIN
            "6016",
            "6040",
            "6041" -> AdfurikunAdNetwork.AdNetwork.FAN
            "6017",
            "6090",
            "6091",
            "6092",
            "6093",
            "6094" -> AdfurikunAdNetwork.AdNetwork.PANGLE
            "6018" -> AdfurikunAdNetwork.AdNetwork.FIVE_CUSTOM
            "6019",
            "6160",
            "6161",
            "6162",
            "6163",
            "6164" -> AdfurikunAdNetwork.AdNetwork.ADMOB
            "6060" -> AdfurikunAdNetwork.AdNetwork.GAM
            "6110",
            "6111",
            "6112",
            "6113",
            "6114",
            "6115" -> AdfurikunAdNetwork.AdNetwork.IRONSOURCE
            "6120",
            "6121",
            "6122",
            "6123",
            "6124",
            "6125" -> AdfurikunAdNetwork.AdNetwork.MINTEGRAL
            "6140",
            "6141",
            "6142",
            "6143",
            "6144",
            "6145" -> AdfurikunAdNetwork.AdNetwork.FYBER
            else -> {
                if (adNetworkKey.startsWith("8") || adNetworkKey.startsWith("1")) {
                    AdfurikunAdNetwork.AdNetwork.JS_TAG
                } else null
            }
        }
    }

    /**
     * Falls back to the name of MediaType.Unknown until mediaTypeStatus is set.
     */
    fun getMediaType(): String = mediaTypeStatus ?: AdNetworkWorkerCommon.MediaType.Unknown.name

    /**
     * The list is stored for any worker type, and passing null clears it; only a
     * NativeAdWorker_Fan is also given the views.
     */
    fun registerClickableView(clickableViews: ArrayList<View>?) {
        this.clickableView = clickableViews
        if (clickableViews != null) {
            (worker as? NativeAdWorker_Fan)?.registerClickableViews(clickableViews)
        }
    }

    fun showDebugInformation(view: ViewGroup?) {
        val currentWorker = worker ?: return
        // Returns without changing anything when there is no worker or the host view has no
        // children.
        if (view == null || view.childCount <= 0) {
            return
        }
        // An earlier overlay is looked for only at index 1. That is where addView below places it
        // when the host held one child before the call, and removing it there keeps repeated calls
        // from stacking overlays.
        if (view.getChildAt(1) != null) {
            if (view.getChildAt(1).findViewWithTag<View>("debugArea") != null) {
                // すでにデバッグ情報が追加されているためデバッグ情報を削除
                view.removeViewAt(1)
            }
        }
        val relativeLayout = RelativeLayout(view.context)
        relativeLayout.tag = "debugArea"
        // The overlay takes the ad view's width and its height plus 100 pixels, so a 320 by 250 ad
        // view gives a 320 by 350 overlay. With no ad view, both sides fall back to MATCH_PARENT.
        val width = currentWorker.nativeAdView?.width ?: ViewGroup.LayoutParams.MATCH_PARENT
        val height = currentWorker.nativeAdView?.height?.plus(100)
            ?: ViewGroup.LayoutParams.MATCH_PARENT
        val params = RelativeLayout.LayoutParams(width, height)
        relativeLayout.setBackgroundColor(Color.TRANSPARENT)
        relativeLayout.layoutParams = params

        val adnetworkTextView = TextView(view.context)
        val adnetworkParams =
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        adnetworkParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        adnetworkParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        adnetworkTextView.setBackgroundColor(Color.YELLOW)
        adnetworkTextView.layoutParams = adnetworkParams
        val impressionTextView = TextView(view.context)
        val impressionParams =
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        impressionParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        impressionParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        impressionTextView.setBackgroundColor(Color.YELLOW)
        impressionTextView.layoutParams = impressionParams
        impressionTextView.visibility = View.VISIBLE

        // The text is set below, so visibility follows the impression state it will show.
        if (!currentWorker.isImpressionsed) {
            impressionTextView.visibility = View.INVISIBLE
        }

        val timeLog = TextView(view.context)
        val paramsLog =
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        paramsLog.addRule(RelativeLayout.ALIGN_PARENT_END)
        paramsLog.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        timeLog.setBackgroundColor(Color.YELLOW)
        timeLog.layoutParams = paramsLog

        timeLog.text = ""

        // The indices fix the layout: the network key sits top-start, the impression mark top-end
        // and the elapsed time bottom-end.
        relativeLayout.addView(adnetworkTextView, 0)
        relativeLayout.addView(impressionTextView, 1)
        relativeLayout.addView(timeLog, 2)

        view.addView(relativeLayout)

        // 広告ネットワークID、インプレッションの表示
        adnetworkTextView.text = this.adNetworkKey
        impressionTextView.text = if (currentWorker.isImpressionsed) "IMP" else ""

        LogUtil.debug(
            "adfurikun",
            "showDebugInformation isImpressionsed :${currentWorker.isImpressionsed} "
        )

        // 測定開始時間から秒数を取得
        val elapsedTime = (System.currentTimeMillis() - currentWorker.getMLoadStartTime()).toDouble()
        try {
            val seconds = String.format("%1.3f", elapsedTime / 1000.0)
            timeLog.text = "${seconds}s"
        } catch (e: Exception) {
            e.printStackTrace()
            timeLog.text = "0s"
        }
    }

    internal fun trackClick() {
        worker?.notifyClick()
    }

    internal fun trackMovieFinish(playNext: Boolean) {
        worker?.notifyMovieFinish(playNext)
    }

    internal fun trackMovieStart() {
        worker?.notifyMovieStart()
    }

    /**
     * Only clears the stored list; views already handed to a Fan worker are not touched here.
     */
    fun unregisterClickableView() {
        clickableView = null
    }
}
