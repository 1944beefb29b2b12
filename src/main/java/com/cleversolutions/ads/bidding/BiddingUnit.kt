/*
 * Holds one placement's bid state together with its agent. bid() posts the floor and any mediation
 * data to the settings' bid URL. A 200 answer stores the price as cpm and lastPrice, plus the
 * source and the notice URLs, while a failed request zeroes both prices. call() runs the HTTP
 * exchange on the calling thread and hands its listener either a parsed JSON answer or a
 * BiddingError. After onRequestFailed, canBid stays false until the delay has passed. resetBid
 * clears only the live bid.
 */
package com.cleversolutions.ads.bidding

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.mediation.AgentLoadListener
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Bids over HTTP: a JSON POST with the floor to the "bid_url" of its settings. A bid answers
 * "price", "source" and the "win" and "loss" notice addresses, where ${AUCTION_PRICE} and
 * ${AUCTION_LOSS} stand for the clearing price and the loss reason; no bid answers 204.
 */
open class BiddingUnit(val info: MediationInfo, val adapter: MediationAdapter, val adType: AdType) :
    AgentLoadListener {

    val network get() = info.net
    var cpm = 0.0
        private set
    /**
     * The price of the last bid answer, kept after a reset for sorting.
     */
    var lastPrice = 0.0
        private set
    var lastResponseTime = 0L
        private set
    /**
     * Reads as the network name whenever empty, for example after resetBid or when an answer had
     * no "source".
     */
    var demandSource = ""
        get() = field.ifEmpty { network }
        private set
    /**
     * Set to 0 by a bid answer or a late load, to 3 by a late load failure, to 4 by
     * onRequestTimeout, and otherwise by onRequestFailed.
     */
    var currStatus = 0
        private set

    private var agent: MediationAgent? = null
    /**
     * Zero lets the first bid go out at once.
     */
    private var bidAllowedAt = 0L
    private var winUrl = ""
    private var lossUrl = ""
    private var mediationData: String? = null

    fun getAgent() = agent

    fun setAgent(value: MediationAgent?) {
        agent = value
    }

    /**
     * False when no agent has been set yet.
     */
    fun isAdCached() = agent?.isAdCached() == true

    fun initAgent(): MediationAgent {
        // check throws IllegalStateException before any adapter init call is made.
        check(adapter.isInitialized) { "$network adapter not initialized" }
        return when (adType) {
            // Banners are always created at 320 by 50.
            AdType.Banner -> adapter.initBanner(info, AdSize(320, 50))
            AdType.Interstitial -> adapter.initInterstitial(info)
            AdType.Rewarded -> adapter.initRewarded(info)
        }
    }

    /**
     * The agent reports its loads to the given listener, which need not be this unit.
     */
    fun initAgent(agent: MediationAgent, listener: AgentLoadListener) {
        this.agent = agent
        agent.setMediationInfo(info)
        agent.setLoadListener(listener)
    }

    fun resetBid() {
        cpm = 0.0
        demandSource = ""
        winUrl = ""
        lossUrl = ""
    }

    /**
     * For example, onRequestFailed(360000, 3) at time t keeps this false until t + 360000 ms.
     */
    fun canBid() = System.currentTimeMillis() >= bidAllowedAt

    fun onRequestFailed(delayMillis: Long, status: Int) {
        currStatus = status
        cpm = 0.0
        // A delay of 0 allows the next bid at once.
        bidAllowedAt = System.currentTimeMillis() + delayMillis
    }

    fun onRequestTimeout() {
        currStatus = 4
    }

    fun onConnectingMediation(data: String) {
        mediationData = data
    }

    fun bid(floor: Double, listener: BiddingResponseListener) {
        val start = System.currentTimeMillis()
        // With no mediation data, put with a null value leaves "data" out of the request.
        val request = JSONObject().put("floor", floor).put("data", mediationData)
        // Without "bid_url", optString gives an empty string; URL then throws, which call()
        // reports as a failure with code 0.
        call(info.readSettings().optString("bid_url"), request.toString(), object : BiddingResponseListener {
            override fun onBidResponse(response: JSONObject) {
                lastResponseTime = System.currentTimeMillis() - start
                // A 200 answer must carry a numeric "price", otherwise getDouble throws. An empty
                // body parses to "{}", which has no price.
                cpm = response.getDouble("price")
                lastPrice = cpm
                demandSource = response.optString("source")
                winUrl = response.optString("win")
                lossUrl = response.optString("loss")
                currStatus = 0
                listener.onBidResponse(response)
            }

            override fun onBidRequestFailed(error: BiddingError) {
                lastResponseTime = System.currentTimeMillis() - start
                cpm = 0.0
                lastPrice = 0.0
                // A failed request leaves currStatus and bidAllowedAt as they were.
                listener.onBidRequestFailed(error)
            }
        })
    }

    fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        // Only the price macro is filled in. For example, a price of 1.5 replaces ${AUCTION_PRICE}
        // with "1.5", from Double.toString.
        call(winUrl.replace("\${AUCTION_PRICE}", price.toString()), null, listener)
    }

    fun sendLossNotice(reason: Int, price: Double) {
        // Skipped when the answer gave no loss URL. It is sent without a listener, so its outcome
        // is ignored.
        if (lossUrl.isNotEmpty())
            call(lossUrl.replace("\${AUCTION_LOSS}", reason.toString())
                .replace("\${AUCTION_PRICE}", price.toString()), null, null)
    }

    private fun call(url: String, body: String?, listener: BiddingResponseListener?) {
        val response = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Setting doOutput with a body makes HttpURLConnection send a POST; without a body the
            // notices go out as GET.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // Any code other than 200 counts as a failure, 204 included; only 204 gets the text
            // "No bid".
            if (code != 200) {
                val text = connection.errorStream?.bufferedReader()?.use { it.readText() }
                // An error body that is not valid JSON leaves the error's response null.
                val json = text?.let { runCatching { JSONObject(it) }.getOrNull() }
                listener?.onBidRequestFailed(BiddingError(code, if (code == 204) "No bid" else "HTTP $code", json))
                return
            }
            // An empty 200 body is read as an empty JSON object.
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() }.ifEmpty { "{}" })
        } catch (e: Exception) {
            // Network errors, bad URLs and bad JSON all become code 0, with the exception text as
            // the message.
            listener?.onBidRequestFailed(BiddingError(0, e.toString(), null))
            return
        }
        // Called outside the try, so exceptions thrown by the listener are not turned into bid
        // failures.
        listener?.onBidResponse(response)
    }

    /**
     * Hears a load result that comes after the round gave up on the agent.
     */
    override fun onLoaded(agent: MediationAgent) {
        currStatus = 0
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        // A late load failure sets status 3 and bars bidding for 360000 ms, which is six minutes.
        onRequestFailed(360000L, 3)
    }

    /**
     * When no activity is set this returns null, and MediationAgent.context then falls back to the
     * application.
     */
    override fun getContext(): Context? = CAS.activity
}
