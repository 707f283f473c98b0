/*
 * Wraps a Google Mobile Ads interstitial behind a prepare-then-play flow. The caller sets an ad
 * unit id with init, optionally sets a listener, calls load, and calls play once isPrepared is
 * true. The nested load callback stores the loaded ad in the shared interstitialAd field. The
 * full-screen callback relays show events to the listener and clears that field when the ad is
 * dismissed or fails to show, so a later load can fetch a new ad.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class AdMobHighInterstitial {
    private var listener: AdMobHighFullScreenListener? = null

    private var interstitialAd: InterstitialAd? = null
    private var loadCallback: AdMobHighLoadCallback? = null

    private var adUnitId: String = ""

    fun init(adUnitId: String?) {
        this.adUnitId = adUnitId ?: ""
    }

    fun isPrepared(): Boolean {
        return interstitialAd != null
    }

    fun setListener(listener: AdMobHighFullScreenListener?) {
        this.listener = listener
    }

    fun load(activity: Activity?, userConsent: Boolean?) {
        // Returns early while an ad is still held, so a ready ad is never replaced. It also
        // returns early after destroy until init sets a non-blank id again.
        if (activity == null || adUnitId.isBlank() || isPrepared()) return

        val adRequest = AdRequest.Builder().apply {
            // Pass the consent state to AdMob as the "npa" extra: no consent asks for
            // non-personalised ads
            if (userConsent != null) {
                addNetworkExtrasBundle(
                    AdMobAdapter::class.java,
                    Bundle().apply {
                        putString(
                            "npa",
                            if (userConsent) "0" else "1"
                        )
                    }
                )
            }
        }.build()
        // One load callback is created lazily and reused for every later load, until destroy drops
        // it.
        if (loadCallback == null) {
            loadCallback = AdMobHighLoadCallback(this)
        }
        loadCallback?.let {
            InterstitialAd.load(activity, adUnitId, adRequest, it)
        }
    }

    fun play(activity: Activity?) {
        if (activity == null || interstitialAd == null) return

        interstitialAd?.let { ad ->
            ad.fullScreenContentCallback = AdMobHighFullScreenCallback(this)
            ad.show(activity)
        }
    }

    fun destroy() {
        interstitialAd = null
        loadCallback = null
        listener = null
        adUnitId = ""
    }

    private class AdMobHighLoadCallback(
        private val owner: AdMobHighInterstitial
    ) : InterstitialAdLoadCallback() {
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            // Storing the ad here is what makes isPrepared return true.
            owner.interstitialAd = interstitialAd
            owner.listener?.onPrepareSuccess()
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            owner.interstitialAd = null
            owner.listener?.onPrepareFailure(adError.code, adError.message)
        }
    }

    private class AdMobHighFullScreenCallback(
        private val owner: AdMobHighInterstitial,
    ) : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent()
            // Dismissal reports finish before close, then drops the ad so the next load is not
            // blocked by the guard.
            owner.listener?.onFinishPlaying()
            owner.listener?.onAdClose()
            owner.interstitialAd = null
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            super.onAdFailedToShowFullScreenContent(adError)
            owner.listener?.onFailedPlaying(adError.code, adError.message)
            // A failed show also drops the ad, so play does nothing until a new load succeeds.
            owner.interstitialAd = null
        }

        override fun onAdImpression() {
            super.onAdImpression()
        }

        override fun onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent()
            owner.listener?.onStartPlaying()
        }
    }
}
