/*
 * Runs a Kidoz unit and a SuperAwesome unit through one bid round on a local BidServer, then has
 * AEvent load and show an interstitial for a recording AdMob host. AEvent's load starts only once
 * the manager reports isLoaded. The host's recorded events must then match the full open,
 * impression and close sequence.
 */
package com.cleversolutions

import bidserver.BidServer
import com.cleversolutions.adapters.KidozAdapter
import com.cleversolutions.adapters.SuperAwesomeAdapter
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.mediation.MediationManager
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README example: a bid round loads an interstitial, and AdMob serves it through AEvent. */
@RunWith(RobolectricTestRunner::class)
class ReadmeExampleTest {
    @Test
    fun example() = BidServer().use { server ->
        val activity = startApp()
        server.prices["kidoz"] = 0.7
        // SuperAwesome's 1.0 beats Kidoz's 0.7 over the 0.5 floor, so SuperAwesome should win and
        // clear at 0.7, as in BiddingTest's second-price rounds.
        server.prices["superawesome"] = 1.0
        val kidoz = KidozAdapter()
        kidoz.initialize(MediationInfo("Kidoz", "kidoz", "", """{"AppID":"123","Token":"token"}"""))
        val awesome = SuperAwesomeAdapter()
        awesome.initialize(MediationInfo("SuperAwesome", "superawesome", "", "{}"))
        // Only SuperAwesome is awaited, because it initialises asynchronously; KidozTest shows
        // Kidoz initialised right after initialize.
        await { awesome.isInitialized }

        // The SuperAwesome unit carries a nonzero inter_Id, which that adapter requires, while the
        // Kidoz settings carry only bid_url.
        val units = mutableListOf(
            BiddingUnit(MediationInfo("Kidoz", "kidoz", "", """{"bid_url":"${server.bidUrl("kidoz")}"}"""), kidoz, AdType.Interstitial),
            BiddingUnit(MediationInfo("SuperAwesome", "superawesome", "",
                """{"bid_url":"${server.bidUrl("superawesome")}","inter_Id":7}"""), awesome, AdType.Interstitial)
        )
        val manager = MediationManager("interstitial", AdType.Interstitial, activity, units, 0.5)
        manager.load()
        await { manager.isLoaded }
        println("Bid round: ${server.notices}")

        // The AdMob host
        val host = AdMobHost()
        val event = AEvent()
        // host.load(host) gives AEvent a load callback whose onSuccess records "load success" and
        // returns the host as the interstitial callback. parameter puts "interstitial" under the
        // key "parameter".
        event.loadInterstitialAd(MediationInterstitialAdConfiguration(activity, host.parameter("interstitial")), host.load(host))
        event.showAd(activity)
        await { "closed" in host.events }
        host.events.forEach { println("AdMob host: $it") }
        assertEquals(listOf("load success", "opened", "impression", "closed"), host.events)
    }
}
