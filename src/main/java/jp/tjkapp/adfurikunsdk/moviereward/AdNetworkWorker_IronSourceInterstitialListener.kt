/*
 * Translates IronSource demand-only interstitial callbacks into the worker's notify calls. Each
 * callback acts only when the worker has a non-blank instanceId that equals the callback's id, so
 * events for other instances are dropped. Ready maps to prepare success. A load failure reports
 * both a load error and a load fail. Opened starts playback, and close reports finish, then close,
 * then afterAdClose(). Clicks are only logged.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.logger.IronSourceError

/**
 * IronSourceのInterstitial広告のリスナークラス.
 */
internal class AdNetworkWorker_IronSourceInterstitialListener(val worker: AdNetworkWorker_IronSource):
    ISDemandOnlyInterstitialListener {

    /**
     * Interstitial広告がクリックされたときに呼び出される.
     *
     * @param instanceId インスタンスID.
     */
    override fun onInterstitialAdClicked(instanceId: String?) {
        // The same guard opens every callback here: a null or blank worker id never matches, so
        // nothing is forwarded before init has stored an instance id.
        if (!worker.instanceId.isNullOrBlank() && worker.instanceId == instanceId) {
            with(worker) {
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdClicked instanceId: $instanceId")
            }
        }
    }

    /**
     * Interstitial広告が閉じられたときに呼び出される.
     *
     * @param instanceId インスタンスID.
     */
    override fun onInterstitialAdClosed(instanceId: String?) {
        if (!worker.instanceId.isNullOrBlank() && worker.instanceId == instanceId) {
            with(worker) {
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdClosed instanceId: $instanceId")
                // Interstitials have no reward event, so finish is reported on close. It comes
                // before notifyAdClose() and afterAdClose(), in that order.
                notifyFinishPlaying()
                notifyAdClose()
                afterAdClose()
            }
        }
    }

    /**
     * Interstitial広告の読み込みが失敗したときに呼び出される.
     *
     * @param instanceId インスタンスID.
     * @param error エラー.
     */
    override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        if (!worker.instanceId.isNullOrBlank() && worker.instanceId == instanceId) {
            with(worker) {
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdLoadFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                // A null error is reported as code 0 with an empty message. The same code and
                // message go to both notifyLoadError and notifyLoadFail.
                notifyLoadError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: "", true)
                notifyLoadFail(AdNetworkError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: ""))
            }
        }
    }

    /**
     * Interstitial広告が開かれたときに呼び出される.
     *
     * @param instanceId インスタンスID.
     */
    override fun onInterstitialAdOpened(instanceId: String?) {
        if (!worker.instanceId.isNullOrBlank() && worker.instanceId == instanceId) {
            with(worker) {
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdOpened instanceId: $instanceId")
                notifyStartPlaying()
            }
        }
    }

    /**
     * Interstitial広告が再生可能になったときに呼び出される.
     *
     * @param instanceId インスタンスID.
     */
    override fun onInterstitialAdReady(instanceId: String?) {
        if (!worker.instanceId.isNullOrBlank() && worker.instanceId == instanceId) {
            with(worker) {
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdReady instanceId: $instanceId")
                notifyPrepareSuccess()
            }
        }
    }

    /**
     * Interstitial広告の表示が失敗したときに呼び出される.
     *
     * @param instanceId インスタンスID.
     */
    override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
        if (!worker.instanceId.isNullOrBlank() && worker.instanceId == instanceId) {
            with(worker) {
                LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdShowFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                // Uses the same null defaults as the load failure: code 0 and an empty message.
                notifyFailedPlaying(error?.errorCode ?: 0, error?.errorMessage ?: "")
            }
        }
    }
}
