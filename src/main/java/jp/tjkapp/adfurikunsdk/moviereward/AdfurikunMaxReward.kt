/*
 * Adapts AdfurikunMovieReward to AppLovin MAX's rewarded adapter interface. loadRewardedAd takes
 * MAX's third-party placement id as the app id, creates the movie reward on the first valid load
 * and asks it to load. Prepare callbacks then become MAX load results. showRewardedAd plays only a
 * prepared ad, and playback callbacks are turned into MAX display, completion, reward and hide
 * events through the stored listener. onDestroy detaches the listener and drops both references.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk

class AdfurikunMaxReward(sdk: AppLovinSdk?) : MediationAdapterBase(sdk), MaxRewardedAdapter {
    private var movieReward: AdfurikunMovieReward? = null
    private var adPlacementId: String? = null
    private var rewardedListener: MaxRewardedAdapterListener? = null

    override fun getSdkVersion(): String {
        return AdfurikunSdk.getVersion()
    }

    override fun getAdapterVersion(): String {
        // A fixed adapter version, separate from the SDK version returned above.
        return "1.0.0"
    }

    override fun initialize(parameters: MaxAdapterInitializationParameters?,
                            activity: Activity?,
                            onCompletionListener: MaxAdapter.OnCompletionListener?) {
        LogUtil.debug("adfurikun", "AdfurikunMaxReward: initialize")
        // Initialization is always reported as successful once initLocal returns.
        AdfurikunSdk.initLocal(activity)
        onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
    }

    override fun loadRewardedAd(parameters: MaxAdapterResponseParameters?,
                                activity: Activity?,
                                listener: MaxRewardedAdapterListener?) {
        adPlacementId = parameters?.thirdPartyAdPlacementId
        // Only the first non-null listener is kept for callbacks; listeners passed in later are
        // used only for the immediate failure reports in these methods.
        if (rewardedListener == null) {
            rewardedListener = listener
        }
        adPlacementId?.let {
            if (it.isNotBlank()) {
                LogUtil.debug("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId=$adPlacementId")
                // The instance is built only on the first valid load; later loads reuse it, even
                // if the placement id changes.
                if (movieReward == null) {
                    movieReward = AdfurikunMovieReward(it, activity).also { rewardedManager ->
                        rewardedManager.setAdfurikunMovieRewardListener(adfurikunListener)
                    }
                }
                movieReward?.load()
                return
            }
        }
        LogUtil.debug("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId is invalid")
        // A null or blank placement id fails at once with BAD_REQUEST on the listener passed to
        // this call.
        listener?.onRewardedAdLoadFailed(MaxAdapterError.BAD_REQUEST)
    }

    override fun onDestroy() {
        movieReward?.removeAdfurikunMovieRewardListener()
        movieReward = null
        rewardedListener = null
    }

    override fun showRewardedAd(parameters: MaxAdapterResponseParameters?,
                                activity: Activity?,
                                listener: MaxRewardedAdapterListener?) {
        LogUtil.debug("adfurikun", "AdfurikunMaxReward: showRewardedAd")
        if (rewardedListener == null) {
            rewardedListener = listener
        }
        // With no movie reward, because there was no valid load or onDestroy has run, this call
        // reports nothing.
        movieReward?.let {
            if (it.isPrepared) {
                val params = parameters?.localExtraParameters
                // Non-empty local extra parameters are passed on to play; otherwise play is called
                // without them.
                if ((params != null) && (params.isNotEmpty())) {
                    it.play(params)
                } else {
                    it.play()
                }
            } else {
                listener?.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY)
            }
        }
    }

    private val adfurikunListener = object : AdfurikunMovieRewardListener {
        override fun onPrepareSuccess(isManualMode: Boolean) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareSuccess")
            rewardedListener?.onRewardedAdLoaded()
        }

        override fun onPrepareFailure(error: AdfurikunMovieError?) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareFailure")
            // The Adfurikun error detail is not passed on, and every prepare failure maps to
            // INTERNAL_ERROR.
            rewardedListener?.onRewardedAdLoadFailed(MaxAdapterError.INTERNAL_ERROR)
        }

        override fun onStartPlaying(data: MovieRewardData) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onStartPlaying appId=${data.adfurikunAppId}")
            // One start of playback raises both MAX's video-started and displayed events.
            rewardedListener?.onRewardedAdVideoStarted()
            rewardedListener?.onRewardedAdDisplayed()
        }

        override fun onFinishedPlaying(data: MovieRewardData) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onFinishedPlaying appId=${data.adfurikunAppId}")
            rewardedListener?.onRewardedAdVideoCompleted()
        }

        override fun onAdClose(data: MovieRewardData) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onAdClose appId=${data.adfurikunAppId}")
            rewardedListener?.let {
                // A reward is reported on every close, before the hidden event, with no check that
                // onFinishedPlaying came first.
                it.onUserRewarded(reward)
                it.onRewardedAdHidden()
            }
        }

        override fun onFailedPlaying(data: MovieRewardData, error: AdfurikunMovieError?) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onFailedPlaying appId=${data.adfurikunAppId}")
            rewardedListener?.onRewardedAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR)
        }
    }
}
