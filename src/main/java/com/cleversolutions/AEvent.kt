/*
 * Connects Google Mobile Ads mediation requests to AdMobLoader. It handles the older custom-event
 * banner and interstitial calls and the newer load-callback style for banner, interstitial and
 * rewarded ads. Each request passes the server-supplied parameter to AdMobLoader, then reports
 * success or AdMobLoader.lastError() to the listener or callback that came with the request. One
 * instance keeps the loaded banner view, the callback returned by onSuccess and the custom-event
 * listener. The show methods later hand those stored objects to AdMobLoader.show, so a load must
 * come before a show on the same instance.
 */
package com.cleversolutions

import android.content.Context
import android.os.Bundle
import android.view.View

import com.cleversolutions.adapters.admob.AdMobLoader
import com.cleversolutions.ads.AdTypeFlags
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.VersionInfo
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener
import com.google.android.gms.ads.mediation.customevent.CustomEventListener

class AEvent :
        Adapter(),
        CustomEventInterstitial,
        CustomEventBanner,
        MediationRewardedAd,
        MediationBannerAd,
        MediationInterstitialAd {

    /**
     * Set only by loadBannerAd; getView returns it for the banner that was reported as loaded.
     */
    private var adView: View? = null
    /**
     * Holds the callback returned by onSuccess for a new-style banner, interstitial or rewarded
     * load; showAd passes it to AdMobLoader.show.
     */
    private var adCallback: MediationAdCallback? = null
    /**
     * Listener from the most recent custom-event request, banner or interstitial; both requests
     * share this field, so a later banner request replaces the listener that showInterstitial will
     * pass on.
     */
    private var eventListener: CustomEventListener? = null

    override fun getSDKVersionInfo(): VersionInfo {
        // Splits the fixed version string into parts: "2.8.1" yields VersionInfo(2, 8, 1), and a
        // missing minor or patch part defaults to 0.
        val version = "2.8.1".split(".")
        return VersionInfo(
            version[0].toInt(),
            if (1 < version.size) version[1].toInt() else 0,
            if (2 < version.size) version[2].toInt() else 0)
    }

    /**
     * The adapter reports the same version as the SDK.
     */
    override fun getVersionInfo() = getSDKVersionInfo()

    /**
     * The non-null assertion throws if this is called before loadBannerAd stored a view or after
     * onDestroy cleared it.
     */
    override fun getView() = adView!!

    override fun initialize(context: Context,
                            initializationCompleteCallback: InitializationCompleteCallback,
                            mediationConfigurations: MutableList<MediationConfiguration>) {
        // Reports success at once with no setup; each load goes through AdMobLoader per request.
        initializationCompleteCallback.onInitializationSucceeded()
    }

    override fun requestBannerAd(context: Context,
                                 listener: CustomEventBannerListener,
                                 serverParameter: String?,
                                 size: AdSize,
                                 mediationAdRequest: MediationAdRequest,
                                 customEventExtras: Bundle?) {
        // The banner result is reported right here, yet the listener is still kept in the shared
        // field.
        this.eventListener = listener
        val view = AdMobLoader.loadBanner(context, serverParameter)
        if (view != null)
            listener.onAdLoaded(view)
        else
            listener.onAdFailedToLoad(AdMobLoader.lastError())
    }

    override fun loadBannerAd(config: MediationBannerAdConfiguration,
                              callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>) {
        // New-style requests read the ad unit from the "parameter" key of the server parameters
        // bundle, while custom-event calls receive it directly as serverParameter.
        adView = AdMobLoader.loadBanner(config.context, config.serverParameters.getString("parameter"))

        if (adView != null)
            // The callback returned by onSuccess is kept so that showAd can later hand it to
            // AdMobLoader.show.
            adCallback = callback.onSuccess(this)
        else
            callback.onFailure(AdMobLoader.lastError())
    }

    override fun requestInterstitialAd(context: Context,
                                       listener: CustomEventInterstitialListener,
                                       serverParameter: String?,
                                       mediationAdRequest: MediationAdRequest,
                                       customEventExtras: Bundle?) {
        this.eventListener = listener
        // loadAd returns synchronously whether the ad loaded, so the listener is told the result
        // immediately.
        if (AdMobLoader.loadAd(serverParameter, AdTypeFlags.INTERSTITIAL))
            listener.onAdLoaded()
        else listener.onAdFailedToLoad(AdMobLoader.lastError())
    }

    override fun loadInterstitialAd(config: MediationInterstitialAdConfiguration,
                                    callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>) {
        // Cleared first so that a failed load does not leave the callback from an earlier
        // successful load in place.
        adCallback = null
        if (AdMobLoader.loadAd(config.serverParameters.getString("parameter"), AdTypeFlags.INTERSTITIAL))
            adCallback = callback.onSuccess(this)
        else callback.onFailure(AdMobLoader.lastError())
    }

    override fun loadRewardedAd(config: MediationRewardedAdConfiguration,
                                callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) {
        // Same flow as loadInterstitialAd, but requests the rewarded type.
        if (AdMobLoader.loadAd(config.serverParameters.getString("parameter"), AdTypeFlags.REWARDED))
            adCallback = callback.onSuccess(this)
        else callback.onFailure(AdMobLoader.lastError())
    }

    /**
     * Drops the view, callback and listener; show calls made after this pass null to
     * AdMobLoader.show.
     */
    override fun onDestroy() {
        adCallback = null
        eventListener = null
        adView = null
    }

    /**
     * Resume and pause are ignored.
     */
    override fun onResume() {}

    override fun onPause() {}

    /**
     * Custom-event interstitials are shown through the stored listener.
     */
    override fun showInterstitial() = AdMobLoader.show(eventListener)

    /**
     * The context argument is unused; showing relies only on the callback stored at load time.
     */
    override fun showAd(ctx: Context) = AdMobLoader.show(adCallback)
}
