/*
 * Runs one bidding round for a single ad type over a list of bidding units and drives the winning
 * unit's ad content through loading. The constructor removes cross-mediation units and sorts the
 * rest, cached units first and then by descending last price. attachController posts a
 * BidRequestTask through CASHandler. Bid results reach the round through onBidSuccess and
 * onBidFailed, and onTaskFinished reports the best unit. notifyWinner sends a second-price win
 * notice and then loads content, with this round as the agent's load listener. The manager is held
 * only weakly, so most callbacks stop early once it is gone.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log

import androidx.annotation.WorkerThread

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.PriceFormatter
import com.cleversolutions.internal.mediation.AgentLoadListener
import com.cleversolutions.internal.mediation.AgentLoadTimer
import com.cleversolutions.internal.mediation.DebugManager
import com.cleversolutions.internal.mediation.LogSource
import com.cleversolutions.internal.mediation.MediationManager

import java.lang.ref.WeakReference
import java.util.Comparator

import org.json.JSONObject

internal class BidRound(
    val adType: AdType,
    val units: MutableList<BiddingUnit>,
    controller: WeakReference<MediationManager>
) : Comparator<BiddingUnit>, LogSource,
    AgentLoadListener {

    val controller: MediationManager?
        get() = controllerRef.get()
    /**
     * Read once, from the constructor's reference at construction time, and 0.0 if the manager is
     * already gone. attachController does not refresh it.
     */
    val floorPrice = controller.get()?.getFloorPrice() ?: 0.0
    /**
     * A round counts as idle only when no request task is pending and no content load timer is
     * running. attachController starts a new task only in this state.
     */
    val isIdle: Boolean
        get() = activeTask == null && !loadTimer.isActive()

    /**
     * This is a var so that attachController can point the round at a different manager.
     */
    private var controllerRef = controller
    private var loadTimer = AgentLoadTimer()
    private var activeTask: BidRequestTask? = null

    init {
        // Only the first unit whose network is "MAX" can receive cross-mediation data.
        val maxUnit = units.firstOrNull { it.network == "MAX" }
        // Every CrossMediationUnit is removed from the auction, whether or not its data was handed
        // over. Only a unit named "max" is forwarded, and only when a MAX unit exists. All others
        // just log a warning.
        units.removeAll {
            if (it is CrossMediationUnit) {
                if (maxUnit != null && (it.getMediationName() == "max")) {
                    maxUnit.onConnectingMediation(it.data)
                } else {
                    logWarning(
                        "Cross mediation enable failed to: " + it.getMediationName(),
                        it.network
                    )
                }
                true
            } else false
        }

        // Uses compare below, so the round starts with cached units at the front.
        units.sortWith(this)
    }

    override fun getContext(): Context? {
        // Null when either the manager or its context has been released.
        return controller?.getContextRef()?.get()
    }

    @WorkerThread
    override fun onLoaded(agent: MediationAgent) {
        // The timer is cancelled first so a timeout cannot follow a completed load. The listener
        // is cleared so this agent sends no further callbacks to the round.
        loadTimer.cancel()
        agent.setLoadListener(null)

        val controller = this.controller ?: return

        // Every other cached unit gets a loss notice with reason 102 and the winner's cpm as the
        // price. If the agent matches no unit, no notices are sent.
        val unit = findUnitByAgent(agent)
        if (unit != null) {
            // Loss all another content
            sendLossNotice(unit, unit.cpm, 102)
        }

        controller.onAdLoaded()
    }

    @WorkerThread
    override fun onFailedToLoad(agent: MediationAgent) {
        loadTimer.cancel()
        agent.setLoadListener(null)

        val controller = this.controller ?: return

        val unit = findUnitByAgent(agent)
        if (unit != null) {
            // With status 4 the unit takes over as listener and is treated as timed out. Any other
            // status goes through onRequestFailed with 360000L and 3.
            if (agent.getCurrStatus() == 4) {
                agent.setLoadListener(unit)
                unit.onRequestTimeout()
            } else {
                unit.onRequestFailed(360000L, 3)
            }
        }

        // The round is re-sorted before the manager hears of the unit, so a failed unit drops
        // behind the cached ones.
        units.sortWith(this)
        if (unit != null) controller.updateUnit(unit)
        controller.onAdLoadFailed()
    }

    //region Bidding Response Listener
    @WorkerThread
    fun onBidSuccess(unit: BiddingUnit) {
        // The manager is updated before logging and before the active task sees the result.
        updateController(unit)

        with(DebugManager) {
            if (isDebugMode()) {
                val message = buildString {
                    append("Bid success: ")
                    append(PriceFormatter.format(unit.cpm))
                    append(" [")
                    append(unit.lastResponseTime)
                    append(" millis]")
                    // The demand source is appended only when it differs from the network name.
                    if (unit.demandSource != unit.network) {
                        append(" from ")
                        append(unit.demandSource)
                    }
                }
                logWithNetwork(message, unit.network, false)
            }
        }

        // With no active task, for example after the round finished, the result only reaches the
        // manager.
        activeTask?.onBidSuccess(unit)
    }

    @WorkerThread
    fun onBidFailed(unit: BiddingUnit, error: BiddingError) {
        with(DebugManager) {
            if (isDebugMode()) {
                val message = buildString {
                    append("Bid failed: ")
                    append(error.message)
                    append(" Code:")
                    append(error.code)
                    append(" [")
                    append(unit.lastResponseTime)
                    append(" millis]")
                }
                logWithNetwork(message, unit.network, true)
                // The error response is logged only when it has content.
                error.response?.let {
                    if (it.length() > 0) {
                        logWithNetwork(it.toString(), unit.network, true)
                    }
                }
            }
        }

        // Unlike the success path, logging happens here before the manager is updated.
        updateController(unit)

        activeTask?.onBidFailed(unit)
    }
    //endregion

    @WorkerThread
    fun onTaskFinished(task: BidRequestTask) {
        // Only the current task can finish the round. Reports from any other task are ignored with
        // a warning.
        if (task == activeTask) {
            activeTask = null
            // Cleared first, so a task that ends after the manager is gone still leaves this
            // round idle.
            val controller = this.controller ?: return
            if (task.hasResults()) {
                // After sorting, units[0] is the best candidate: a cached unit if any exists,
                // otherwise the unit with the highest lastPrice.
                units.sortWith(this)
                controller.updateUnit(units[0])
            }
            controller.onBidRoundFinished()
        } else {
            logBidWarning("Bidding request done Task mismatch")
        }
    }

    @WorkerThread
    private fun loadAdContent(unit: BiddingUnit) {
        // Without a manager, no agent is created or bound.
        val controller = this.controller ?: run {
            logBidWarning("Load ad content called but manager detached")
            return
        }
        try {
            // An existing agent is reused, otherwise a new one is created. Either way it is then
            // bound to this round.
            val agent = unit.getAgent() ?: unit.initAgent()
            unit.initAgent(agent, this)

            agent.setLoadListener(this)
            // Log cases when request are not needed
            when {
                // Status 2 means a load is already running. The listener set just above still
                // routes its result to onLoaded or onFailedToLoad.
                agent.getCurrStatus() == 2 -> {
                    logWithNetwork(
                        "Ad content in loading state",
                        unit.network,
                        true
                    )
                }
                agent.isAdCached() -> {
                    logWithNetwork(
                        "Ad content already loaded",
                        unit.network,
                        true
                    )
                    // Content that is already cached is handled at once, which also sends the loss
                    // notices.
                    onLoaded(agent)
                }
                else -> {
                    logWithNetwork(
                        "Begin load Ad content",
                        unit.network,
                        true
                    )
                    // The running timer keeps isIdle false until onLoaded or onFailedToLoad
                    // cancels it.
                    loadTimer.start(agent, 5L)
                }
            }

        } catch (th: Throwable) {
            // This repeats the non-timeout failure path of onFailedToLoad for exceptions thrown
            // while setting up the load.
            logWarning("Load content failed: $th", unit.network)
            loadTimer.cancel()
            unit.onRequestFailed(360000L, 3)
            units.sortWith(this)
            controller.updateUnit(unit)
            controller.onAdLoadFailed()
        }
    }

    /**
     * The ERROR level makes any call to this method fail to compile. The body does nothing.
     */
    @Deprecated("Migrate to changeBidStatus()", level = DeprecationLevel.ERROR)
    override fun changeBidStatus2(agent: MediationAgent) {
    }

    /**
     * Returns the first match in current sort order, so the highest-ranked cached unit.
     */
    fun findCachedUnit(): BiddingUnit? {
        for (unit in units) {
            if (unit.isAdCached()) {
                return unit
            }
        }
        return null
    }

    /**
     * Both the unit and its agent must report cached content. When offline, the agent must also
     * allow showing without a network. A unit blocked by that check is logged and skipped.
     */
    fun findReadyUnit(): BiddingUnit? {
        val isNetworkAvailable = CASHandler.isNetworkConnected()
        for (unit in units) {
            if (unit.isAdCached()) {
                val agent = unit.getAgent()
                if (agent?.isAdCached() == true) {
                    if (isNetworkAvailable || agent.isShowWithoutNetwork()) {
                        return unit
                    }
                    agent.log("Ready but show are not allowed without network connection")
                }
            }
        }
        return null
    }

    /**
     * The agent is re-bound to this round before the bid data is reset and the agent is detached.
     */
    fun resetUnit(unit: BiddingUnit) {
        unit.getAgent()?.let {
            unit.initAgent(it, this)
        }
        // Reset all bidding data
        unit.resetBid()
        unit.setAgent(null)
    }

    /**
     * Linear scan that returns the first unit whose agent equals the given one, or null.
     */
    fun findUnitByAgent(agent: MediationAgent): BiddingUnit? {
        for (unit in units) {
            if (unit.getAgent() == agent) {
                return unit
            }
        }
        return null
    }

    @WorkerThread
    fun notifyWinner(winner: BiddingUnit, price: Double) {
        var clearingPrice = price
        // Second-price rule: take the highest losing cpm above the given price but below the
        // winner's. Example: winner 2.0, others 1.5 and 1.2, price 1.0 gives 1.5. Units at or
        // above the winner's cpm are ignored.
        for (unit in units) {
            // Set cleared second price
            if (unit != winner && clearingPrice < unit.cpm && unit.cpm < winner.cpm) {
                clearingPrice = unit.cpm
            }
        }
        // A clearing price that is effectively zero falls back to 80% of the winner's cpm.
        // Example: a cpm of 2.0 clears at 1.6.
        if (clearingPrice < 0.0001) {
            // 80% from request if another price not exists or ZERO
            clearingPrice = winner.cpm * 0.8
        }

        logWithNetwork(
            "Send Win notice, clearing price: $clearingPrice",
            winner.network,
            true
        )
        // Both outcomes load the content, so a failed win notice does not stop the ad from
        // loading.
        winner.sendWinNotice(clearingPrice, object : BiddingResponseListener {
            override fun onBidRequestFailed(error: BiddingError) {
                logWarning(
                    "Bidding Win notice failed: " + error.message + " Code: " + error.code,
                    winner.network
                )
                error.response?.let {
                    logWithNetwork("Content: $it", winner.network, false)
                }
                loadAdContent(winner)
            }

            override fun onBidResponse(response: JSONObject) {
                logWithNetwork(
                    "Bidding Win notice complete ",
                    winner.network,
                    true
                )
                loadAdContent(winner)
            }
        })
    }

    @WorkerThread
    fun sendLossNotices(price: Double) {
        // A null winner means every cached unit receives a loss notice with reason 103.
        sendLossNotice(null, price, 103)
    }

    @WorkerThread
    private fun sendLossNotice(winner: BiddingUnit?, price: Double, lossReason: Int) {
        for (unit in units) {
            // Each notice is guarded separately, so one failing unit does not stop the rest.
            try {
                if (unit != winner && unit.isAdCached()) {
                    logWithNetwork(
                        "Send Loss notice, clearing price: $price",
                        unit.network,
                        true
                    )
                    unit.sendLossNotice(lossReason, price)
                }
            } catch (error: Throwable) {
                logWarning("Send Loss notice failed: $error", unit.network)
            }
        }
    }

    @WorkerThread
    fun attachController(controller: MediationManager) {
        controllerRef = WeakReference(controller)

        // When the round is busy, no task is created. The manager instead receives the price of
        // the best cached unit, if one exists.
        if (isIdle) {
            logMessage("Begin request")
            activeTask = BidRequestTask(this)
        } else {
            findCachedUnit()?.let {
                controller.updatePrice(it.cpm, false)
            }
        }

        // This post runs in both branches, so a task that already exists is posted as well.
        activeTask?.let {
            CASHandler.post(it)
        }
    }

    fun updateController(unit: BiddingUnit) {
        controller?.updateUnit(unit)
    }

    //region Other
    override fun compare(o1: BiddingUnit, o2: BiddingUnit): Int {
        // A unit ranks as cached only when it has status 0 and cached content. Example: two
        // uncached units with lastPrice 3.0 and 2.5 sort 3.0 first.
        val isCachedFirst = o1.currStatus == 0 && o1.isAdCached()
        val isCachedSecond = o2.currStatus == 0 && o2.isAdCached()
        if (isCachedFirst != isCachedSecond) {
            return if (isCachedFirst) -1 else 1
        }
        return o2.lastPrice.compareTo(o1.lastPrice)
    }

    override fun logMessage(message: String, verbose: Boolean) {
        logWithNetwork(message, null, verbose)
    }

    /**
     * In debug mode, verbose messages go to Log.v, and the rest go to Log.d and are counted with
     * onLogEvent. Outside debug mode, non-verbose messages are still counted but not printed.
     */
    fun logWithNetwork(message: String, networkName: String?, verbose: Boolean) {
        if (DebugManager.isDebugMode()) {
            val logMessage = buildString {
                append(controller?.getLogTag() ?: "Detached")
                append(" Bidding | ")
                if (!networkName.isNullOrEmpty()) {
                    append('[')
                    append(networkName)
                    append("] ")
                }
                append(message)
            }
            if (verbose) {
                Log.v("CAS", logMessage)
            } else {
                Log.d("CAS", logMessage)
                DebugManager.onLogEvent()
            }
        } else if (!verbose) DebugManager.onLogEvent()
    }

    /**
     * Warnings are written whether or not debug mode is on.
     */
    override fun logBidWarning(message: String) {
        Log.w("CAS", buildString {
            append(controller?.getLogTag() ?: "Detached")
            append(" Bidding | ")
            append(message)
        })
    }

    fun logWarning(message: String, networkName: String) {
        Log.w("CAS", buildString {
            append(controller?.getLogTag() ?: "Detached")
            append(" Bidding | ")
            // An empty network name leaves out the bracketed prefix.
            if (networkName.isNotEmpty()) {
                append('[')
                append(networkName)
                append("] ")
            }
            append(message)
        })
    }
    //endregion
}
