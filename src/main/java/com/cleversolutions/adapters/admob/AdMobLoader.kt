/*
 * Bridges AdMob custom events to this SDK's mediation managers. A load looks up the
 * MediationManager named by the server parameter for the ad type and keeps that manager's ready
 * unit. A show gives the unit's agent this object as its show listener, so agent events are
 * forwarded to AdMob. Because this is a single object, the manager, the unit and the one active
 * listener or callback are shared: each load overwrites the unit and each show replaces the
 * target. Loads and shows therefore have to go one at a time. Every failure is stored in error,
 * which lastError returns.
 */
package com.cleversolutions.adapters.admob

import android.content.Context
import android.view.View
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.AgentShowListener
import com.cleversolutions.internal.mediation.MediationManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.customevent.CustomEventListener

/**
 * The AdMob server parameter names a manager; a load takes that manager's ready unit and a show
 * passes the unit's events on to the AdMob listener or callback.
 */
object AdMobLoader : AgentShowListener {
    private const val DOMAIN = "com.cleversolutions"

    /**
     * Starts as a no-fill error, so lastError has a value even before any load.
     */
    private var error = AdError(3, "No Fill", DOMAIN)
    private var manager: MediationManager? = null
    private var unit: BiddingUnit? = null
    private var listener: CustomEventListener? = null
    private var callback: MediationAdCallback? = null

    fun lastError() = error

    fun loadBanner(context: Context, parameter: String?): View? {
        // Returns null when no manager matches, no unit is ready, or the agent is not a banner
        // agent. Only a banner agent is resumed.
        val agent = findReadyUnit(parameter, AdType.Banner)?.getAgent() as? MediationBannerAgent
        agent?.resume()
        return agent?.view
    }

    fun loadAd(parameter: String?, @AdTypeFlags.Def type: Int): Boolean {
        // Any flag other than REWARDED, BANNER included, searches the interstitial managers.
        unit = findReadyUnit(parameter, if (type == AdTypeFlags.REWARDED) AdType.Rewarded else AdType.Interstitial)
        return unit != null
    }

    private fun findReadyUnit(parameter: String?, type: AdType): BiddingUnit? {
        val manager = MediationManager.find(parameter, type)
        if (manager == null) {
            error = AdError(1, "No $type manager: $parameter", DOMAIN)
            return null
        }
        // Kept so that onClosed can reach this manager's round and reset the unit that was shown.
        this.manager = manager
        val unit = manager.round?.findReadyUnit()
        // The message prefers the manager's own lastError. After a successful load that is null,
        // so the text becomes "Not ready".
        if (unit == null) error = AdError(3, manager.lastError ?: "Not ready", DOMAIN)
        return unit
    }

    fun show(listener: CustomEventListener?) {
        this.listener = listener
        // Clears the other target, so events of this show reach only the listener passed in.
        callback = null
        showUnit()
    }

    fun show(callback: MediationAdCallback?) {
        this.callback = callback
        listener = null
        showUnit()
    }

    private fun showUnit() {
        val agent = unit?.getAgent()
        // With no loaded unit the show fails at once, without touching any agent.
        if (agent == null) onShowFailed("Ad not ready") else agent.show(this)
    }

    override fun onShown() {
        listener?.onAdOpened()
        callback?.onAdOpened()
        // The callback API hears both opened and an impression when the ad is shown. The legacy
        // listener hears only opened.
        callback?.reportAdImpression()
    }

    override fun onClicked() {
        listener?.onAdClicked()
        callback?.reportAdClicked()
    }

    override fun onComplete() {
        (callback as? MediationRewardedAdCallback)?.onUserEarnedReward()
    }

    override fun onClosed() {
        listener?.onAdClosed()
        callback?.onAdClosed()
        val round = manager?.round
        // Without a unit there is nothing to reset, so only the close events go out.
        val unit = unit ?: return
        // Cleared before the reset is posted, so a second show of the same unit fails with "Ad not
        // ready".
        this.unit = null
        // The reset runs later on the CASHandler worker thread, not inside the close callback.
        if (round != null) CASHandler.post { round.resetUnit(unit) }
    }

    override fun onShowFailed(message: String) {
        // Replaces the stored error, so lastError also reports the show failure, with code 0.
        error = AdError(0, message, DOMAIN)
        // The legacy listener has no show failure: closed ends its show.
        listener?.onAdClosed()
        // Only interstitial and rewarded callbacks have onAdFailedToShow. Any other callback type
        // hears nothing here.
        when (val callback = callback) {
            is MediationInterstitialAdCallback -> callback.onAdFailedToShow(error)
            is MediationRewardedAdCallback -> callback.onAdFailedToShow(error)
        }
    }
}
