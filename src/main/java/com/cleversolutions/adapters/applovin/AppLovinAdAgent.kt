/*
 * Adapts AppLovin MAX listener callbacks to the mediation agent lifecycle and keeps the last
 * loaded ad and last error for the base class to query. Load results update that state before the
 * matching base callback runs. Click, display-failure, display and hide events pass straight
 * through to the base class.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo

abstract class AppLovinAdAgent(private val adUnit: AppLovinAdUnit) :
    MediationAgent(), MaxAdListener, AppLovinAdUnit.AdUnitCallback {

    private var ad: MaxAd? = null
    private var error: MaxError? = null
    private var mediationInfo: MediationInfo? = null

    protected fun getAdUnit() = adUnit

    override fun getAd() = ad

    fun setAd(value: MaxAd?) {
        ad = value
    }

    override fun getLastError(): MaxError? {
        return error
    }

    fun setError(value: MaxError?) {
        error = value
    }

    fun getMediationInfo() = mediationInfo

    override fun setMediationInfo(value: MediationInfo?) {
        mediationInfo = value
    }

    override fun getCreativeIdentifier(): String? = ad?.creativeId

    /**
     * Once mediation info is set it supplies both names; until then the ad unit's demand source
     * serves as identifier and network alike.
     */
    override fun getIdentifier(): String =
        mediationInfo?.identifier ?: adUnit.demandSource

    override fun getNetwork(): String =
        mediationInfo?.net ?: adUnit.demandSource

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    override fun onAdClicked(ad: MaxAd?) {
        onAdClicked()
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        showFailed("${error?.code} : ${error?.message}")
    }

    /**
     * Clearing the ad before reporting makes getAd and getCreativeIdentifier return null after a
     * failed load.
     */
    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        ad = null
        this.error = error
        onAdFailedToLoad(error?.message)
    }

    /**
     * Resetting the error ensures a successful load leaves no stale failure behind for
     * getLastError.
     */
    override fun onAdLoaded(ad: MaxAd?) {
        this.ad = ad
        error = null
        onAdLoaded()
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        onAdShown()
    }

    override fun onAdHidden(ad: MaxAd?) {
        onAdClosed()
    }
}
