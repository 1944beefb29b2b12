// Stand-in for the Google Mobile Ads SDK (not served): the legacy custom event API that AEvent
// implements. The host (AdMob) implements the listeners.
package com.google.android.gms.ads.mediation.customevent

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationAdRequest

/**
 * Lacks the SDK listener's onAdLeftApplication and its older onAdFailedToLoad overload that takes
 * an int code.
 */
interface CustomEventListener {
    fun onAdFailedToLoad(error: AdError)
    fun onAdOpened()
    fun onAdClicked()
    fun onAdClosed()
}

interface CustomEventBannerListener : CustomEventListener {
    fun onAdLoaded(view: View)
}

interface CustomEventInterstitialListener : CustomEventListener {
    fun onAdLoaded()
}

interface CustomEvent {
    fun onDestroy()
    fun onPause()
    fun onResume()
}

interface CustomEventBanner : CustomEvent {
    fun requestBannerAd(
        context: Context,
        listener: CustomEventBannerListener,
        serverParameter: String?,
        size: AdSize,
        mediationAdRequest: MediationAdRequest,
        customEventExtras: Bundle?
    )
}

interface CustomEventInterstitial : CustomEvent {
    fun requestInterstitialAd(
        context: Context,
        listener: CustomEventInterstitialListener,
        serverParameter: String?,
        mediationAdRequest: MediationAdRequest,
        customEventExtras: Bundle?
    )

    fun showInterstitial()
}
