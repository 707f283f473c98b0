/*
 * Translates IronSource demand-only rewarded video callbacks into the worker's notify calls. Every
 * callback is dropped unless the worker's instanceId is non-blank and equals the id passed in.
 * Load success maps to prepare success, and a load failure reports both a load error and a load
 * fail. Opened starts playback, and a show failure reports failed playing. Unlike the interstitial
 * listener, finish is reported only from the reward callback, while close reports only the close.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

/**
 * IronSourceのAd動画広告のリスナークラス.
 */
internal class AdNetworkWorker_IronSourceRewardListener(val worker: AdNetworkWorker_IronSource):
    ISDemandOnlyRewardedVideoListener {

    /**
     * ビデオがクリックされたときに呼び出される.
     *
     * @param instanceId インスタンスID.
     */
    override fun onRewardedVideoAdClicked(instanceId: String?) {
        // Same instance guard as every callback in this class; clicks are only logged.
        if (!worker.instanceId.isNullOrBlank() && worker.instanceId == instanceId) {
            with(worker) {
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClicked instanceId: $instanceId")
            }
        }
    }

    /**
     * ビデオが閉じられたときに呼び出される.
     *
     * @param instanceId インスタンスID.
     */
    override fun onRewardedVideoAdClosed(instanceId: String?) {
        if (!worker.instanceId.isNullOrBlank() && worker.instanceId == instanceId) {
            with(worker) {
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClosed instanceId: $instanceId")
                // Finish is not reported here. If the user closes before the reward callback
                // arrives, the worker sees a close with no finish.
                notifyAdClose()
                afterAdClose()
            }
        }
    }

    /**
     * ビデオの読み込みが失敗したときに呼び出される.
     *
     * @param instanceId インスタンスID.
     * @param error エラー.
     */
    override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        if (!worker.instanceId.isNullOrBlank() && worker.instanceId == instanceId) {
            with(worker) {
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                notifyLoadError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: "", true)
                // A null error becomes code 0 with an empty message, and the same values go to
                // both the load error and the load fail.
                notifyLoadFail(AdNetworkError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: ""))
            }
        }
    }

    /**
     * ビデオの読み込みが完了したときに呼び出される.
     *
     * @param instanceId インスタンスID.
     */
    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
        if (!worker.instanceId.isNullOrBlank() && worker.instanceId == instanceId) {
            with(worker) {
                // As in onInterstitialAdReady(), this is where prepare success is reported.
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadSuccess instanceId: $instanceId")
                notifyPrepareSuccess()
            }
        }
    }

    /**
     * ビデオが再生されたときに呼び出される.
     *
     * @param instanceId インスタンスID.
     */
    override fun onRewardedVideoAdOpened(instanceId: String?) {
        if (!worker.instanceId.isNullOrBlank() && worker.instanceId == instanceId) {
            with(worker) {
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdOpened instanceId: $instanceId")
                // Reports playback start when the SDK opens the video; finish is reported later
                // only if the reward callback fires.
                notifyStartPlaying()
            }
        }
    }

    /**
     * ビデオの再生が終了し、報酬が付与されたときに呼び出される.
     *
     * @param instanceId インスタンスID.
     */
    override fun onRewardedVideoAdRewarded(instanceId: String?) {
        if (!worker.instanceId.isNullOrBlank() && worker.instanceId == instanceId) {
            with(worker) {
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdRewarded instanceId: $instanceId")
                // This is the only place the rewarded format reports a finished play. It is tied
                // to the reward being granted, not to the video closing.
                notifyFinishPlaying()
            }
        }
    }

    /**
     * ビデオの表示に失敗したときに呼び出される.
     *
     * @param instanceId インスタンスID.
     * @param error エラー.
     */
    override fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?) {
        if (!worker.instanceId.isNullOrBlank() && worker.instanceId == instanceId) {
            with(worker) {
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdShowFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                // The error defaults match the load-failure path: code 0 and an empty message.
                notifyFailedPlaying(error?.errorCode ?: 0, error?.errorMessage ?: "")
            }
        }
    }
}
