/*
 * Wraps a Mintegral banner view as a banner or rectangle ad worker. initWorker checks four option
 * strings, initializes the network SDK and builds the view with one listener. That listener turns
 * load results and clicks into calls on the base worker. preload asks the view to load, and
 * isPrepared needs both the view and the ad info recorded on success. play only starts viewability
 * checking, once, and destroy releases the view and clears all three fields.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

/**
 * mAdNetworkKey is passed into every ad info object and load failure report built here.
 */
open class BannerWorker_Mintegral(private val mAdNetworkKey: String) : BannerWorker() {

    /**
     * Built only in initWorker, so it stays null if the app context was missing or a parameter
     * check failed; preload then only logs and play reports a failure.
     */
    private var mBannerView: MBBannerView? = null
    /**
     * Kept in a field so the listener is created once, even if initWorker runs again, until
     * destroy clears it.
     */
    private var mBannerListener: BannerAdListener? = null
    /**
     * Assigned only on a successful load; together with the view it decides isPrepared.
     */
    private var mAdInfo: AdfurikunNativeAdInfo? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getWorkerName()}: init")
        // With no app context nothing happens: no init failure is reported and the view stays
        // null.
        AdfurikunSdk.getAppContext()?.also { context ->
            val appKey = mOptions?.getString("app_key") ?: ""
            val appId = mOptions?.getString("app_id") ?: ""
            // A blank check also rejects whitespace-only values, and the early return leaves the
            // SDK and view untouched.
            if (appKey.isBlank() || appId.isBlank()) {
                val errMsg = "${getWorkerName()}: init is failed. app_key is empty or app_id is empty"
                LogUtil.debug("adfurikun", errMsg)
                notifyInitFail(errMsg)
                return
            }
            val placementId = mOptions?.getString("placement_id") ?: ""
            val unitId = mOptions?.getString("unit_id") ?: ""
            if (placementId.isBlank() || unitId.isBlank()) {
                val errMsg = "${getWorkerName()}: init is failed. placement_id is empty or unit_id is empty"
                LogUtil.debug("adfurikun", errMsg)
                notifyInitFail(errMsg)
                return
            }

            // Get SDK instance
            val sdk = MBridgeSDKFactory.getMBridgeSDK()
            // If no configuration map comes back, SDK init and setMintegral are skipped, but the
            // banner view is still built below.
            val sdkMap = sdk.getMBConfigurationMap(appId, appKey)
            if (sdkMap != null) {
                AdNetworkSetting.setMintegral(context, sdk)

                // The init callbacks only log, so view construction carries on without waiting for
                // SDK init to finish.
                sdk.init(sdkMap, context, object : SDKInitStatusListener {
                    override fun onInitSuccess() {
                        LogUtil.debug("adfurikun", "${getWorkerName()}: SDKInitStatusListener.onInitSuccess")
                    }

                    override fun onInitFail(message: String?) {
                        LogUtil.debug("adfurikun", "${getWorkerName()}: SDKInitStatusListener.onInitFail message: $message")
                    }
                })
            }

            // 2: medium rectangle, 4: standard banner
            val adSize = BannerSize(if (isRectangle()) 2 else 4, 0, 0)
            mBannerView = MBBannerView(context).apply {
                init(adSize, placementId, unitId)
                if (mBannerListener == null) {
                    // リスナー初期化
                    mBannerListener = object : BannerAdListener {

                        override fun closeFullScreen(ids: MBridgeIds?) {
                            LogUtil.debug("adfurikun", "${getWorkerName()}: BannerAdListener.closeFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        }

                        override fun showFullScreen(ids: MBridgeIds?) {
                            LogUtil.debug("adfurikun", "${getWorkerName()}: BannerAdListener.showFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        }

                        override fun onLeaveApp(ids: MBridgeIds?) {
                            LogUtil.debug("adfurikun", "${getWorkerName()}: BannerAdListener.onLeaveApp placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        }

                        override fun onClick(ids: MBridgeIds?) {
                            LogUtil.debug("adfurikun", "${getWorkerName()}: BannerAdListener.onClick placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                            notifyClick()
                        }

                        override fun onCloseBanner(ids: MBridgeIds?) {
                            LogUtil.debug("adfurikun", "${getWorkerName()}: BannerAdListener.onCloseBanner placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        }

                        override fun onLogImpression(ids: MBridgeIds?) {
                            LogUtil.debug("adfurikun", "${getWorkerName()}: BannerAdListener.onLogImpression placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        }

                        override fun onLoadSuccessed(ids: MBridgeIds?) {
                            LogUtil.debug("adfurikun", "${getWorkerName()}: BannerAdListener.onLoadSuccessed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                            // If ids is null, no success is reported and mAdInfo stays null, so
                            // isPrepared keeps returning false.
                            ids?.also {
                                val adInfo = if (isRectangle()) {
                                    AdfurikunRectangleAdInfo(this@BannerWorker_Mintegral, mAdNetworkKey, it.placementId)
                                }
                                else {
                                    AdfurikunBannerAdInfo(this@BannerWorker_Mintegral, mAdNetworkKey, it.placementId)
                                }
                                notifyLoadSuccess(adInfo)
                                mAdInfo = adInfo
                            }
                        }

                        override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
                            LogUtil.debug("adfurikun", "${getWorkerName()}: BannerAdListener.onLoadFailed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                            // The failure is reported twice with the same key and message:
                            // sendLoadFail first, then notifyLoadFail for the listener side.
                            sendLoadFail(mAdNetworkKey, message = message)
                            notifyLoadFail(AdNetworkError(mAdNetworkKey, message = message))
                        }

                    }
                }
                setBannerAdListener(mBannerListener)

                // サイズ指定
                val width = if (isRectangle()) 300 else 320
                val height = if (isRectangle()) 250 else 50
                layoutParams = ViewGroup.LayoutParams(
                    Util.convertDpToPx(context, width),
                    Util.convertDpToPx(context, height)
                )
            }

            setMSdkVersion("MAL_16.5.71")
        }
    }

    override fun destroy() {
        super.destroy()
        // The view is released before its reference is dropped; afterwards isPrepared is false and
        // play reports a failure.
        mBannerView?.release()
        mBannerView = null
        mAdInfo = null
        mBannerListener = null
    }

    override fun getAdNetworkKey(): String {
        return mAdNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Mintegral"
    }

    override fun isCheckParams(checkParams: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(checkParams, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun isPrepared(): Boolean {
        var result = false
        if (mBannerView != null && mAdInfo != null) {
            result = true
        }

        LogUtil.debug("adfurikun", "${getWorkerName()}: try isPrepared: $result")
        return result
    }

    override fun play() {
        mBannerView?.also {
            // mIsPlayed makes a repeated play a no-op, so only one viewable checker is created.
            if (!mIsPlayed) {
                mIsPlayed = true
                createViewableChecker()
            }
        } ?: run {
            // Reached when initWorker never built the view.
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE) )
        }
    }

    override fun getNativeAdView(): View? {
        return mBannerView
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun preload() {
        // A call made while mIsLoading is set is skipped instead of starting a second load.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${getWorkerName()}: preload - already loading... skip")
            return
        }
        mBannerView?.also {
            // The base preload runs only when a view exists, and before load() is requested.
            super.preload()
            it.load()
        } ?: run {
            // Reached when initWorker did not build the banner view, so there is nothing to load.
            LogUtil.debug("adfurikun", "${getWorkerName()}: preload - zone_id is null. can not init")
        }
    }
}
