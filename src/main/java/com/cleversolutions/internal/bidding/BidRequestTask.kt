/*
 * run takes the units whose canBid is true, counts them in waiting and starts one bid for each,
 * routing every answer to the round. onBidSuccess and onBidFailed count the answers down, and the
 * one that reaches zero ends the task. hasResults tells whether any bid came back with a price.
 */
package com.cleversolutions.internal.bidding

import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import org.json.JSONObject

/**
 * Asks each unit that may bid; when every asked unit has answered, the round hears the task finished.
 */
internal class BidRequestTask(private val round: BidRound) : Runnable {
    private var waiting = 0
    private var results = false

    override fun run() {
        val asked = round.units.filter { it.canBid() }
        waiting = asked.size
        // With no unit allowed to bid, the task ends at once.
        if (asked.isEmpty()) round.onTaskFinished(this)
        for (unit in asked) {
            unit.bid(round.floorPrice, object : BiddingResponseListener {
                override fun onBidResponse(response: JSONObject) = round.onBidSuccess(unit)

                override fun onBidRequestFailed(error: BiddingError) = round.onBidFailed(unit, error)
            })
        }
    }

    fun onBidSuccess(unit: BiddingUnit) {
        results = true
        onAnswer()
    }

    fun onBidFailed(unit: BiddingUnit) {
        onAnswer()
    }

    private fun onAnswer() {
        // For example, with three units asked, the third answer brings waiting from 1 to 0 and
        // finishes the task.
        if (--waiting == 0) round.onTaskFinished(this)
    }

    fun hasResults() = results
}
