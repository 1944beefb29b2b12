// Stand-in for the IronSource SDK (not served): its demand-only listeners.
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.logger.IronSourceError

interface ISDemandOnlyInterstitialListener {
    fun onInterstitialAdReady(adId: String?)
    /**
     * The stub's IronSource never calls the load-failed or clicked callbacks of either listener.
     */
    fun onInterstitialAdLoadFailed(adId: String?, error: IronSourceError?)
    fun onInterstitialAdOpened(adId: String?)
    fun onInterstitialAdClosed(adId: String?)
    fun onInterstitialAdShowFailed(adId: String?, error: IronSourceError?)
    fun onInterstitialAdClicked(adId: String?)
}

interface ISDemandOnlyRewardedVideoListener {
    fun onRewardedVideoAdLoadSuccess(adId: String?)
    fun onRewardedVideoAdLoadFailed(adId: String?, error: IronSourceError?)
    fun onRewardedVideoAdOpened(adId: String?)
    fun onRewardedVideoAdClosed(adId: String?)
    fun onRewardedVideoAdShowFailed(adId: String?, error: IronSourceError?)
    fun onRewardedVideoAdClicked(adId: String?)
    fun onRewardedVideoAdRewarded(adId: String?)
}
