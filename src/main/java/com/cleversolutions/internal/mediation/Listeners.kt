/*
 * Defines the callback contracts: load results of an agent, the events of one show, and a sink for
 * log messages and bid warnings.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Implemented by BiddingUnit, whose callbacks arrive on the CASHandler worker thread.
 */
interface AgentLoadListener {
    fun onLoaded(agent: MediationAgent)

    fun onFailedToLoad(agent: MediationAgent)

    /**
     * The context that the agent loads with.
     */
    fun getContext(): Context?

    @Deprecated("Migrate to changeBidStatus()", level = DeprecationLevel.ERROR)
    fun changeBidStatus2(agent: MediationAgent) {
    }
}

/**
 * Hears the events of one show.
 */
interface AgentShowListener {
    fun onShown()
    fun onClicked()
    fun onComplete()
    fun onClosed()
    fun onShowFailed(message: String)
}

interface LogSource {
    fun logMessage(message: String, verbose: Boolean = false)

    fun logBidWarning(message: String)
}
