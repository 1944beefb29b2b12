/*
 * Integrates the Kidoz SDK as a mediation network. prepareSettings fills in the app ID and token
 * from stored settings, and getVerifyError validates them. initMain registers this object on the
 * default EventBus, then starts SDK initialization. Completion arrives as an event to
 * onHandleEvent, which maps its code to onInitSuccess or onInitError; both end in onInitialized.
 * Each banner, interstitial and rewarded request gets a newly created agent.
 */
package com.cleversolutions.adapters

import androidx.annotation.Keep

import com.cleversolutions.adapters.kidoz.KidozBannerAgent
import com.cleversolutions.adapters.kidoz.KidozConfig
import com.cleversolutions.adapters.kidoz.KidozInterstitialAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.interfaces.a

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class KidozAdapter : MediationAdapter("Kidoz"), a {

    override val adapterVersion = "8.9.7.0"
    override val requiredVersion get() = ""

    /**
     * Filled in by prepareSettings; getVerifyError requires 1 to 48 characters.
     */
    private var appToken = ""

    override fun getVersionAndVerify(): String {
        return KidozSDK.getSDKVersion()
    }

    override fun getVerifyError(): String {
        // Checks run in order and the first failure is returned; an empty string means valid. For
        // example, appID "12a" with token "t" fails only the integer check.
        if (appID.isEmpty()) return "App Id is empty"
        if (appToken.isEmpty() || appToken.length > 48) return "App Token must have 1-48 size"
        try {
            appID.toLong()
        } catch (e: NumberFormatException) {
            return "App Id must be an integer"
        }
        return ""
    }

    override fun onDebugModeChanged(debug: Boolean) {
        com.kidoz.sdk.api.general.utils.a.a(debug)
        KidozConfig.debugMode = debug
        KidozSDK.setLoggingEnabled(debug)
    }

    override fun prepareSettings(info: MediationInfo) {
        // Settings are read only while either value is still empty, so values that are both
        // already set are kept.
        if (appID.isEmpty() || appToken.isEmpty()) {
            val json = info.readSettings()
            appID = json.optString("AppID", "")
            appToken = json.optString("Token", "")
        }
    }

    override fun initMain() {
        val context = contextService.activity
        // The debug setting is applied before initialization starts.
        onDebugModeChanged(settings.debugMode)

        // Register for event bus
        EventBus.getDefault().register(this)

        // The event bus registration comes first, so the event posted after initialize can reach
        // onHandleEvent. If the SDK is already initialised, success is reported directly and
        // initialize is not called again.
        if (KidozSDK.isInitialised()) onInitSuccess()
        else KidozSDK.initialize(context, appID, appToken)
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent = when {
        // Sizes narrower than 320 or shorter than 50 are rejected with NotImplementedError; for
        // example, 300x250 fails on width even though it is taller.
        size.height < 50 || size.width < 320 -> throw NotImplementedError()
        else -> KidozBannerAgent()
    }

    /**
     * Interstitial and rewarded ads share one agent class, told apart by the format constant
     * passed in.
     */
    override fun initInterstitial(info: MediationInfo): MediationAgent =
            KidozInterstitialAgent(com.kidoz.sdk.api.a.a_2.INTERSTITIAL)

    override fun initRewarded(info: MediationInfo): MediationAgent =
            KidozInterstitialAgent(com.kidoz.sdk.api.a.a_2.REWARDED_VIDEO)

    @Keep
    @Subscribe
    fun onHandleEvent(event: com.kidoz.sdk.api.general.d) {
        // Code 1 reports success, codes 2 and 3 report their fixed error messages, and any other
        // code is ignored.
        when (event.b()) {
            1 -> onInitSuccess()
            2 -> onInitError("No server result")
            3 -> onInitError("Validation exception")
        }
    }

    override fun onInitSuccess() {
        onInitialized(true, "")
    }

    override fun onInitError(error: String) {
        onInitialized(false, error)
    }

}
