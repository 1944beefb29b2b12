/*
 * Carries a failed bid's code, message and any JSON error body to listeners of bid outcomes.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

class BiddingError(val code: Int, val message: String, val response: JSONObject?)

interface BiddingResponseListener {
    fun onBidResponse(response: JSONObject)

    fun onBidRequestFailed(error: BiddingError)
}
