/*
 * Connects the SuperAwesome publisher SDK as a mediation network. Each ad format reads its numeric
 * placement ID from the network settings JSON and wraps it in a banner or fullscreen agent.
 * initMain configures the SDK and its video behaviour, enables test mode in demo mode, then calls
 * onInitializeDelayed. The SDK version is fetched through reflection on SAVersion.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.awesome.SuperAwesomeBannerAgent
import com.cleversolutions.adapters.awesome.SuperAwesomeFullscreenAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo

import kotlin.reflect.KClass

import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

class SuperAwesomeAdapter : MediationAdapter("SuperAwesome") {

    override val networkClass: KClass<*> get() = SAInterstitialAd::class
    override val adapterVersion = "8.3.3.0"
    override val requiredVersion get() = ""

    override fun getVersionAndVerify(): String {
        // getVersion is looked up reflectively, made accessible, then invoked with a null
        // receiver, which works only for a static method.
        val method = SAVersion::class.java.getDeclaredMethod("getVersion")
        method.isAccessible = true
        return method.invoke(null) as String
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        val json = info.readSettings()
        var bannerId = 0
        // Taller banners prefer size-specific IDs: height 250 or more tries banner_IdMREC then
        // banner_mpu, and height 90 to 249 tries banner_IdLEAD then banner_tablet. A 320x50 banner
        // matches neither branch.
        when {
            size.height > 249 -> {
                bannerId = json.optInt("banner_IdMREC", 0)
                if (bannerId == 0)
                    bannerId = json.optInt("banner_mpu", 0)
            }
            size.height > 89 -> {
                bannerId = json.optInt("banner_IdLEAD", 0)
                if (bannerId == 0)
                    bannerId = json.optInt("banner_tablet", 0)
            }
        }
        if (bannerId == 0)
            // Falls back to the general ID when no size-specific ID is set; getInt throws if
            // banner_Id is absent.
            bannerId = json.getInt("banner_Id")
        return SuperAwesomeBannerAgent(bannerId)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val json = info.readSettings()
        val inId = json.getInt("inter_Id")
        // Video is chosen when the label is "Video" or isInterVideo is positive; for example,
        // isInterVideo 1 with any label gives a video agent.
        val video = info.label == "Video"
                || json.optInt("isInterVideo", 0) > 0
        return SuperAwesomeFullscreenAgent(inId, video, false)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val json = info.readSettings()
        val rewardId = json.getInt("reward_Id")
        // Rewarded ads are always video and pass closeWarning true, unlike interstitials.
        return SuperAwesomeFullscreenAgent(rewardId, video = true, closeWarning = true)
    }

    override fun initMain() {
        AwesomeAds.init(contextService.application, settings.debugMode)

        SAVideoAd.setSmallClick(true)

        // Mark that the video should close at end
        SAVideoAd.setCloseAtEnd(true)

        // Hide the close button of the video ad
        SAVideoAd.setCloseButton(false)

        // Test mode is turned on for both video and interstitial ads, but only in demo mode.
        if (isDemoAdMode) {
            SAVideoAd.setTestMode(true)
            SAInterstitialAd.setTestMode(true)
        }

        // Completion is reported through onInitializeDelayed, with no callback from
        // AwesomeAds.init.
        onInitializeDelayed()
    }
}
