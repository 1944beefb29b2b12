/*
 * Starts the IronSource SDK in demand-only mode and creates its agents. The app key is resolved in
 * prepareSettings. initMain then registers the shared listener for both ad kinds, starts the SDK,
 * and reports success at once without waiting for an SDK callback. Each interstitial or rewarded
 * agent comes from that listener, keyed by the unit identifier and flagged with its ad kind.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.ironsource.IronSourceAdListener
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.utils.IronSourceUtils

/**
 * Demand-only interstitial and rewarded video: one listener serves every agent. The "AppKey"
 * setting is the app key; a unit's identifier is its instance id.
 */
class IronSourceAdapter : MediationAdapter("IronSource") {

    override val networkClass get() = IronSource::class
    override val adapterVersion = "7.2.1.0"
    /**
     * An empty requiredVersion makes initialize skip the SDK version comparison.
     */
    override val requiredVersion get() = ""

    private val listener = IronSourceAdListener()

    override fun getVersionAndVerify(): String = IronSourceUtils.getSDKVersion()

    override fun prepareSettings(info: MediationInfo) {
        // A value already in appID wins over the settings. A missing "AppKey" leaves appID as an
        // empty string.
        if (appID.isEmpty()) appID = info.readSettings().optString("AppKey", "")
    }

    override fun initMain() {
        IronSource.setISDemandOnlyInterstitialListener(listener)
        IronSource.setISDemandOnlyRewardedVideoListener(listener)
        // Falls back to the application context when no activity has been set.
        IronSource.initISDemandOnly(contextService.activity ?: contextService.application, appID)
        onInitialized(true, "")
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        listener.createAgent(info.identifier, AdTypeFlags.INTERSTITIAL)

    override fun initRewarded(info: MediationInfo): MediationAgent =
        listener.createAgent(info.identifier, AdTypeFlags.REWARDED)
}
