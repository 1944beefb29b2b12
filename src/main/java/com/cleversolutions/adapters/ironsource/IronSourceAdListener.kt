/*
 * Bridges the ironSource demand-only interstitial and rewarded video APIs to mediation agents.
 * createAgent builds one agent per unit id and registers it, on the main thread, in the map for
 * its ad type. The agents load and show through static IronSource calls. This single listener
 * receives every SDK event and forwards it to the agent found under the event's ad id. Load errors
 * for both ad types go through one shared routine, so the same code always gives the same failure
 * reason.
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

internal class IronSourceAdListener : ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener {

    /**
     * Keyed by ad id, so a later agent for the same id replaces the earlier one and events then
     * reach only the newest agent.
     */
    private val interstitialAgents = LinkedHashMap<String, MediationAgent>()
    private val rewardedVideoAgents = LinkedHashMap<String, MediationAgent>()

    private class InterstitialAgent(private val adId: String) : MediationAgent() {

        // If the SDK already holds a ready ad for this id, the agent reports loaded at once and
        // starts no new load; otherwise the result arrives later through onInterstitialAdReady or
        // onInterstitialAdLoadFailed.
        override fun requestAd() {
            if (IronSource.isISDemandOnlyInterstitialReady(adId))
                onAdLoaded()
            else IronSource.loadISDemandOnlyInterstitial(findActivity(), adId)
        }

        override fun isShowWithoutNetwork(): Boolean = false

        override fun getCreativeIdentifier(): String = adId

        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        override fun isAdReady(): Boolean {
            // Both the base agent state and the SDK's own readiness must hold, so an ad the SDK no
            // longer holds is not treated as ready.
            return super.isAdReady() && IronSource.isISDemandOnlyInterstitialReady(adId)
        }

        override fun showAd() {
            (context as? Activity)?.let {
                ContextProvider.getInstance().updateActivity(it)
            }
            IronSource.showISDemandOnlyInterstitial(adId)
        }
    }

    private class RewardedVideoAgent(private val adId: String) : MediationAgent() {

        /**
         * Same flow as the interstitial agent, with results arriving through
         * onRewardedVideoAdLoadSuccess or onRewardedVideoAdLoadFailed.
         */
        override fun requestAd() {
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(adId))
                onAdLoaded()
            else IronSource.loadISDemandOnlyRewardedVideo(findActivity(), adId)
        }

        override fun isShowWithoutNetwork(): Boolean = false

        override fun getCreativeIdentifier(): String = adId

        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        override fun isAdReady(): Boolean {
            return super.isAdReady() && IronSource.isISDemandOnlyRewardedVideoAvailable(adId)
        }

        override fun showAd() {
            (context as? Activity)?.let {
                ContextProvider.getInstance().updateActivity(it)
            }
            IronSource.showISDemandOnlyRewardedVideo(adId)
        }
    }

    private fun putAgent(flags: Int, adId: String, agent: MediationAgent) {
        // Any flags value other than INTERSTITIAL goes to the rewarded map, matching the agent
        // type chosen in createAgent.
        if (flags == AdTypeFlags.INTERSTITIAL)
            interstitialAgents[adId] = agent
        else rewardedVideoAgents[adId] = agent
    }

    private fun handleLoadError(agent: MediationAgent?, error: IronSourceError?) {
        // An error for an id with no registered agent is dropped.
        agent ?: return
        // Listed codes map to fixed reasons and arguments. A null error or an unlisted code falls
        // to the else branch, and for a null error that branch builds the text "null Code: null".
        when (error?.errorCode) {
            509, 1024, 1035, 606, 1058, 510, 1158 -> agent.onAdFailedToLoad("No Fill", 3)
            520 -> agent.onAdFailedToLoad("No Internet", 2, 10f)
            604 -> agent.onAdFailedToLoad("Frequency capped", 10f)
            1057 -> agent.onAdFailedToLoad("Expired ads", 5f)
            524, 526 -> agent.onAdFailedToLoad("Reached cap limit", 1004, 360f)
            508, 600, 601, 602, 603, 607, 612, 1010 -> agent.onAdFailedToLoad("Not initialized", 10f)
            // The non-null assertion holds because a non-null error code can only come from a
            // non-null error.
            527, 501, 502, 505, 506, 615, 616, 1020, 1021, 1029, 1031 -> agent.onAdFailedToLoad(error!!.errorMessage, 6, 360f)
            else -> agent.onAdFailedToLoad("${error?.errorMessage} Code: ${error?.errorCode}", 0)
        }
    }

    fun createAgent(unitId: String, @AdTypeFlags.Def flags: Int): MediationAgent {
        val agent = if (flags == AdTypeFlags.INTERSTITIAL)
            InterstitialAgent(unitId)
        else RewardedVideoAgent(unitId)
        // The agent is registered on the main thread
        CASHandler.main { putAgent(flags, unitId, agent) }
        return agent
    }

    // Interstitial Ad

    override fun onInterstitialAdClicked(adId: String?) {
        interstitialAgents[adId]?.onAdClicked()
    }

    override fun onInterstitialAdClosed(adId: String?) {
        interstitialAgents[adId]?.onAdClosed()
    }

    override fun onInterstitialAdLoadFailed(adId: String?, error: IronSourceError?) {
        handleLoadError(interstitialAgents[adId], error)
    }

    override fun onInterstitialAdOpened(adId: String?) {
        interstitialAgents[adId]?.onAdShown()
    }

    override fun onInterstitialAdReady(adId: String?) {
        interstitialAgents[adId]?.onAdLoaded()
    }

    override fun onInterstitialAdShowFailed(adId: String?, error: IronSourceError?) {
        // A missing error message is replaced by "Empty error", so showFailed always receives
        // text.
        interstitialAgents[adId]?.showFailed(error?.errorMessage ?: "Empty error")
    }

    // Rewarded Video

    override fun onRewardedVideoAdClicked(adId: String?) {
        rewardedVideoAgents[adId]?.onAdClicked()
    }

    override fun onRewardedVideoAdClosed(adId: String?) {
        rewardedVideoAgents[adId]?.onAdClosed()
    }

    override fun onRewardedVideoAdLoadFailed(adId: String?, error: IronSourceError?) {
        handleLoadError(rewardedVideoAgents[adId], error)
    }

    override fun onRewardedVideoAdLoadSuccess(adId: String?) {
        rewardedVideoAgents[adId]?.onAdLoaded()
    }

    override fun onRewardedVideoAdOpened(adId: String?) {
        rewardedVideoAgents[adId]?.onAdShown()
    }

    override fun onRewardedVideoAdRewarded(adId: String?) {
        // A reward is reported to the agent as ad completion.
        rewardedVideoAgents[adId]?.onAdCompleted()
    }

    override fun onRewardedVideoAdShowFailed(adId: String?, error: IronSourceError?) {
        rewardedVideoAgents[adId]?.showFailed(error?.errorMessage ?: "Empty error")
    }
}
