/*
 * Wraps a Kidoz interstitial or rewarded ad as a mediation agent. One KidozInterstitialAd is
 * created on the first request and reused on later ones. The listener methods turn SDK callbacks
 * into loaded, failed, shown, closed and completed events. awaitingLoad is set for each request so
 * that a failure is reported only once. Two consecutive failures destroy the ad, so the next
 * request creates a new one.
 */
package com.cleversolutions.adapters.kidoz

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationAgent
import com.kidoz.sdk.api.KidozSDK

internal class KidozInterstitialAgent(private val adType: com.kidoz.sdk.api.a.a_2) : MediationAgent(),
    com.kidoz.sdk.api.ui_views.interstitial.a.a_2,
    com.kidoz.sdk.api.ui_views.interstitial.a.b {

    private var interstitialAd: KidozInterstitialAd? = null
    private var awaitingLoad = false
    private var failureCount = 0

    override fun getVersionInfo(): String = KidozSDK.getSDKVersion()

    override fun isShowWithoutNetwork() = false

    override fun onRequestMainThread() {
        awaitingLoad = true
        var ad = interstitialAd
        if (ad == null) {
            ad = KidozInterstitialAd(findActivity(), adType)
            ad.a(this as com.kidoz.sdk.api.ui_views.interstitial.a.a_2)
            // Only REWARDED_VIDEO ads also get this agent registered as the second listener type.
            if (adType == com.kidoz.sdk.api.a.a_2.REWARDED_VIDEO)
                ad.a(this as com.kidoz.sdk.api.ui_views.interstitial.a.b)
            interstitialAd = ad
        } else {
            // When a() returns true for a reused ad, the agent reports loaded at once and starts
            // no new load; otherwise the current Activity is passed to the ad before b() is called
            // again.
            if (ad.a()) {
                awaitingLoad = false
                onAdLoaded()
                return
            }
            ad.a(context as? Activity)
        }
        ad.b()
    }

    override fun f() {
        // On Ready call
        failureCount = 0
        awaitingLoad = false
        onAdLoaded()
    }

    override fun a() {
        if (awaitingLoad) {
            awaitingLoad = false
            // The first failure reports "Load Failed". A second consecutive failure calls e(),
            // drops the ad and resets the count to zero.
            failureCount++
            if (failureCount < 2)
                onAdFailedToLoad("Load Failed", 0)
            else {
                interstitialAd?.e()
                interstitialAd = null
                failureCount = 0
                onAdFailedToLoad("Session ignored", 0, 560f)
            }
        }
    }

    override fun b() {
        if (awaitingLoad) {
            awaitingLoad = false
            onAdFailedToLoad("No Fill", 3)
        }
    }

    override fun d() {
        // Not handled
    }

    override fun e() {
        onAdShown()
    }

    override fun g() {
        // On Close
        onAdClosed()
    }

    override fun c() {
        // On Rewarded
        onAdCompleted()
    }

    /**
     * Requires both the base cache state and a() on the current ad to be true; with no ad the
     * result is false.
     */
    override fun isAdCached() = super.isAdCached() && interstitialAd?.a() == true

    override fun showAd() {
        // Throws if no ad was ever created, and also throws instead of showing when f() returns
        // true.
        interstitialAd!!.let {
            it.a(context as? Activity)
            if (it.f()) throw Exception("Already presented")
            it.d()
        }
    }

    override fun requestAd() {
        requestMainThread()
    }
}
