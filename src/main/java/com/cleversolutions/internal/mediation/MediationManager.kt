/*
 * Each manager adds a weak reference to itself to a shared list, so find can look it up by id and
 * ad type without keeping it alive. load clears the load flags, creates the BidRound only once,
 * and attaches it on the worker thread. When the round finishes, onBidRoundFinished picks the
 * winner. With no winner, loss notices go out and lastError becomes "No Fill".
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.PriceFormatter
import com.cleversolutions.internal.bidding.BidRound
import java.lang.ref.WeakReference

/**
 * Loads one ad type through bid rounds among its units; the unit at or above the floor with the
 * best bid loads its content.
 */
class MediationManager(
    val id: String,
    val adType: AdType,
    context: Context,
    private val units: MutableList<BiddingUnit>,
    private val floor: Double
) {
    private val contextRef = WeakReference(context)
    internal var round: BidRound? = null
        private set
    var price = 0.0
        private set
    var isLoaded = false
        private set
    var lastError: String? = null
        private set

    init {
        // Synchronized with find, since managers may be created and looked up on different
        // threads.
        synchronized(managers) { managers.add(WeakReference(this)) }
    }

    fun load() {
        isLoaded = false
        lastError = null
        // An existing round is reused, so repeated loads share one BidRound.
        val round = round ?: BidRound(adType, units, WeakReference(this)).also { round = it }
        CASHandler.post { round.attachController(this) }
    }

    fun getFloorPrice() = floor

    fun getContextRef() = contextRef

    fun getLogTag() = "$adType [$id]"

    fun updateUnit(unit: BiddingUnit) {
        updatePrice(unit.cpm, true)
    }

    fun updatePrice(price: Double, verbose: Boolean) {
        this.price = price
        round?.logMessage("Price " + PriceFormatter.format(price), verbose)
    }

    fun onBidRoundFinished() {
        val round = round ?: return
        // Takes the first match in round.units order. For example, cpms 0.0, 0.7 and 1.2 with
        // floor 0.5 pick the 0.7 unit. A zero cpm never wins, even with a floor of 0.
        val winner = round.units.firstOrNull { it.cpm > 0.0 && it.cpm >= floor }
        if (winner != null) {
            round.notifyWinner(winner, floor)
        } else {
            round.sendLossNotices(floor)
            onAdLoadFailed()
        }
    }

    fun onAdLoaded() {
        isLoaded = true
    }

    fun onAdLoadFailed() {
        lastError = "No Fill"
    }

    companion object {
        private val managers = mutableListOf<WeakReference<MediationManager>>()

        fun find(id: String?, type: AdType): MediationManager? = synchronized(managers) {
            // Drops the entries of collected managers on every lookup.
            managers.removeAll { it.get() == null }
            // A newer manager with the same id and type stands in for an older one
            managers.mapNotNull { it.get() }.lastOrNull { it.id == id && it.adType == type }
        }
    }
}
