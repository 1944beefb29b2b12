package com.cleversolutions.adapters.kidoz

object KidozConfig {
    /**
     * A Kidoz-only flag, kept apart from CAS.debugMode.
     */
    var debugMode = false
}

/**
 * The Kidoz SDK's interstitial and rewarded ad.
 */
internal typealias KidozInterstitialAd = com.kidoz.sdk.api.ui_views.interstitial.a
