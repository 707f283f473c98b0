/*
 * Wraps Vungle banners as a banner or rectangle ad worker. initWorker reads the application and
 * placement ids and starts the Vungle SDK if it is not yet initialized, saving an INITIALIZING
 * state that every init callback resets. preload resets a retry counter and calls doPreload.
 * doPreload loads the banner once the SDK is ready and no load is running; otherwise it
 * reschedules itself every three seconds on the main thread until mRetryTimeoutSec is used up. A
 * successful load stores the view and reports ad info, and play renders it and starts viewability
 * checking once.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

open class BannerWorker_Vungle(private val mAdNetworkKey: String) : BannerWorker() {

    /**
     * Set only in onAdLoad; its presence alone makes isPrepared true and gives play something to
     * render.
     */
    private var banner: VungleBanner? = null
    /**
     * Built in the init success callback with the back button delay off and immersive mode on.
     */
    private var adConfig: AdConfig? = null
    /**
     * Read in initWorker; if it is null while the SDK is ready, doPreload neither loads nor
     * schedules a retry.
     */
    private var placementReferenceId: String? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getWorkerName()}: init")
        AdfurikunSdk.getAppContext()?.also { context ->
            /* パラメータ取得 */
            mOptions?.getString("application_id")?.also { appId ->

                placementReferenceId = mOptions?.getString("placement_reference_id")
                if (!placementReferenceId.isNullOrBlank()) {
                    AdNetworkSetting.setVungle()
                    // Init runs only while the SDK is uninitialized; a later worker relies on the
                    // init already done.
                    if (!Vungle.isInitialized()) {
                        // INITIALIZING is saved before init starts, and each of the three
                        // callbacks sets the state back to NOTHING.
                        FileUtil.saveAdnwState(mAppId, mAdNetworkKey, FileUtil.AdnwState.INITIALIZING)
                        Vungle.init(appId, context, object : InitCallback {
                            override fun onSuccess() {
                                FileUtil.saveAdnwState(mAppId, mAdNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.debug("adfurikun", "${getWorkerName()}: InitCallback.onSuccess")
                                adConfig = AdConfig()
                                adConfig?.also { config ->
                                    config.setBackButtonImmediatelyEnabled(false)
                                    config.setImmersiveMode(true)
                                }
                            }

                            override fun onError(throwable: VungleException?) {
                                FileUtil.saveAdnwState(mAppId, mAdNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.debug_e("adfurikun", "${getWorkerName()}: InitCallback.onError, reason: ${throwable?.localizedMessage}")
                            }

                            override fun onAutoCacheAdAvailable(placementId: String?) {
                                FileUtil.saveAdnwState(mAppId, mAdNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.debug("adfurikun", "${getWorkerName()}: InitCallback.onAutoCacheAdAvailable")
                            }
                        })
                    }
                }
                else {
                    val errMsg = "${getWorkerName()}: init is failed. placement_id is empty"
                    LogUtil.debug("adfurikun", errMsg)
                    notifyInitFail(errMsg)
                }
            }
                ?: run {
                    val errMsg = "${getWorkerName()}: init is failed. application_id is empty"
                    LogUtil.debug("adfurikun", errMsg)
                    notifyInitFail(errMsg)
                }
        }
    }

    override fun destroy() {
        super.destroy()
        // The ad is destroyed, but the banner reference is kept.
        banner?.destroyAd()
    }

    override fun getAdNetworkKey(): String {
        return mAdNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Vungle"
    }

    override fun isCheckParams(checkParams: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(checkParams, AdfurikunAdNetwork.AdNetwork.VUNGLE)
    }

    override fun isPrepared(): Boolean {
        // let yields true for a non-null banner and the elvis branch yields false.
        val result = banner?.let {
            true
        }
            ?: run {
                false
            }
        LogUtil.debug("adfurikun", "${getWorkerName()}: try isPrepared: $result")
        return result
    }

    override fun play() {
        banner?.also {
            if (!mIsPlayed) {
                mIsPlayed = true
                // The ad is rendered before viewability checking starts, and mIsPlayed limits both
                // to the first play.
                it.renderAd()
                createViewableChecker()
            }
        } ?: run {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE) )
        }
    }

    override fun preload() {
        // Resetting the counter gives every external preload a full timeout window of retries.
        mRetryCount = 0
        doPreload()
    }

    fun doPreload() {
        // A load already in progress also lands in the retry branch, so that call is retried later
        // within the same timeout.
        if (Vungle.isInitialized() && !mIsLoading) {
            placementReferenceId?.also { refId ->
                super.preload()
                // Set after the base preload and cleared in both load callbacks, so loads never
                // overlap.
                mIsLoading = true
                val bannerConfig = BannerAdConfig(if (isRectangle()) AdConfig.AdSize.VUNGLE_MREC else AdConfig.AdSize.BANNER)
                Banners.loadBanner(refId, bannerConfig, object : LoadAdCallback {
                    override fun onAdLoad(placementReferenceId: String?) {
                        mIsLoading = false
                        // The captured refId and bannerConfig are used here rather than the
                        // callback's argument.
                        banner = Banners.getBanner(refId, bannerConfig, object : PlayAdCallback {
                            override fun creativeId(creative: String?) {
                                LogUtil.debug("adfurikun", "${getWorkerName()}: PlayAdCallback.creativeId, creativeId:$creative")
                            }

                            override fun onAdEnd(placementReferenceId: String?) {
                            }

                            override fun onAdEnd(placementReferenceId: String?, completed: Boolean, isCTAClicked: Boolean) {
                            }

                            override fun onAdRewarded(placementReferenceId: String?) {
                            }

                            override fun onAdStart(placementReferenceId: String?) {
                            }

                            override fun onAdViewed(id: String?) {
                            }

                            override fun onAdClick(id: String?) {
                                LogUtil.debug("adfurikun", "${getWorkerName()}: PlayAdCallback.onAdClick")
                                notifyClick()
                            }

                            override fun onAdLeftApplication(id: String?) {
                                LogUtil.debug("adfurikun", "${getWorkerName()}: PlayAdCallback.onAdLeftApplication")
                            }

                            override fun onError(placementReferenceId: String?, throwable: VungleException?) {
                            }

                        })
                        val adInfo = if (isRectangle()) {
                            AdfurikunRectangleAdInfo(this@BannerWorker_Vungle, mAdNetworkKey , refId)
                        }
                        else {
                            AdfurikunBannerAdInfo(this@BannerWorker_Vungle, mAdNetworkKey , refId)
                        }
                        // Banners are always reported with the Image media type.
                        adInfo.setMediaTypeStatus(AdNetworkWorkerCommon.MediaType.Image.name)
                        notifyLoadSuccess(adInfo)

                        LogUtil.debug("adfurikun", "${getWorkerName()}: LoadAdCallback.onAdLoad placementReferenceId:$placementReferenceId")
                    }

                    override fun onError(placementReferenceId: String?, throwable: VungleException?) {
                        mIsLoading = false
                        LogUtil.debug_e("adfurikun", "${getWorkerName()}: LoadAdCallback.onError placementReferenceId:$placementReferenceId")
                        LogUtil.debug_e("adfurikun", "$throwable")
                        // When no exception object arrives, DEFAULT_RETRY is passed as the error
                        // code.
                        handleLoadError(mAdNetworkKey, throwable?.exceptionCode ?: DEFAULT_RETRY, throwable?.localizedMessage)
                    }

                })

            }
        }
        else {
            // retry every 3 seconds until the timeout is reached
            if (mRetryCount * 3000L < mRetryTimeoutSec * 1000L) {
                val task = Runnable { doPreload() }
                // The retry is posted to the main thread after 3000 ms, and the counter goes up
                // after scheduling.
                AdfurikunSdk.runOnMainThread(task, 3000L)
                mRetryCount++
                LogUtil.detail("adfurikun", "${getWorkerName()}: !isInitialized() Retry")
            }
            else {
                // After timing out nothing more is scheduled and no failure is reported.
                LogUtil.detail("adfurikun", "${getWorkerName()}: Retry Time Out")
            }
        }
    }

    override fun getNativeAdView(): View? {
        return banner
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    companion object {
        /**
         * Error code used by doPreload when the load error carries no exception.
         */
        const val DEFAULT_RETRY = 0
    }
}
