/*
 * Robolectric tests of the AdMob event bridge against a local bid server. setUp starts the app,
 * initializes the SuperAwesome adapter, and gives each ad type a bid price of 1.0. It then loads
 * one manager per type, with one unit and a floor of 0.5, and waits until all three report loaded.
 * Managers are named after their type, so the parameters "Banner", "Interstitial" and "Rewarded"
 * find them. The host records callbacks as text, which each test reads through events().
 */
package com.cleversolutions

import android.app.Activity
import android.os.Looper
import bidserver.BidServer
import com.cleversolutions.adapters.SuperAwesomeAdapter
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.mediation.MediationManager
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AEventTest {
    private val server = BidServer()
    private val host = AdMobHost()
    private val event = AEvent()
    private val request = object : MediationAdRequest {}
    private lateinit var activity: Activity
    /**
     * Holds the managers strongly, because the manager registry keeps only weak references.
     */
    private val managers = mutableListOf<MediationManager>()

    @Before
    fun setUp() {
        activity = startApp()
        val adapter = SuperAwesomeAdapter()
        adapter.initialize(MediationInfo("SuperAwesome", "sa", "", "{}"))
        // Adapter setup can finish later, so the units are built only after it reports
        // initialized.
        await { adapter.isInitialized }
        listOf(AdType.Banner, AdType.Interstitial, AdType.Rewarded).forEachIndexed { i, type ->
            server.prices["$type"] = 1.0
            // Each type takes three new placement numbers. The first setup in a run gives 31 to 33
            // for Banner, 34 to 36 for Interstitial and 37 to 39 for Rewarded, and the next setup
            // continues from 40.
            val settings = """{"bid_url":"${server.bidUrl("$type")}","banner_Id":${++placement},"inter_Id":${++placement},"reward_Id":${++placement}}"""
            val unit = BiddingUnit(MediationInfo("SuperAwesome", "sa$i", "", settings), adapter, type)
            // A price of 1.0 clears the 0.5 floor, so every manager can load.
            managers += MediationManager("$type", type, activity, mutableListOf(unit), 0.5).apply { load() }
        }
        await { managers.all { it.isLoaded } }
    }

    @After
    fun tearDown() = server.close()

    companion object {
        /** The SDK keeps its ads between tests: each test loads its own placements. */
        var placement = 30
    }

    /**
     * Returns a snapshot and clears it, so each assertion sees only the events since the previous
     * read.
     */
    private fun events() = host.events.toList().also { host.events.clear() }

    @Test
    fun legacyRequests() {
        event.requestBannerAd(activity, host, "Banner", AdSize(320, 50), request, null)
        event.requestInterstitialAd(activity, host, "Interstitial", request, null)
        event.showInterstitial()
        // The legacy listener hears opened and closed, but no impression.
        assertEquals(listOf("banner loaded", "loaded", "opened", "closed"), events())
    }

    @Test
    fun newApiLoadsAndShows() {
        event.loadBannerAd(MediationBannerAdConfiguration(activity, host.parameter("Banner")), host.load(host))
        // The banner view is built with the test activity as its context.
        assertEquals(activity, event.getView().context)
        event.loadInterstitialAd(MediationInterstitialAdConfiguration(activity, host.parameter("Interstitial")), host.load(host))
        event.showAd(activity)
        // Both loads report success. The interstitial show reports an impression after opened, and
        // no reward.
        assertEquals(listOf("load success", "load success", "opened", "impression", "closed"), events())
        event.loadRewardedAd(MediationRewardedAdConfiguration(activity, host.parameter("Rewarded")), host.load(host))
        event.showAd(activity)
        // The reward comes between the impression and closed.
        assertEquals(listOf("load success", "opened", "impression", "reward", "closed"), events())
    }

    @Test
    fun failuresComeThroughLastError() {
        event.requestInterstitialAd(activity, host, "unknown", request, null)
        // An unknown parameter finds no manager, so the failure carries code 1 and names the
        // missing parameter.
        assertEquals(listOf("load failed: 1 No Interstitial manager: unknown"), events())
        val config = MediationRewardedAdConfiguration(activity, host.parameter("Rewarded"))
        event.loadRewardedAd(config, host.load(host))
        // This first show uses up the rewarded manager's only ready unit.
        event.showAd(activity)
        host.events.clear()
        event.loadRewardedAd(config, host.load(host))
        event.showAd(activity)
        // The second load finds no ready unit. The manager's lastError is null, so the text is
        // "Not ready", and the show then fails with no unit.
        assertEquals(listOf("load failed: 3 Not ready", "show failed: Ad not ready"), events())
    }

    @Test
    fun initializeVersionAndDestroy() {
        event.initialize(activity, host, mutableListOf())
        assertEquals(listOf("initialized"), events())
        val version = event.getVersionInfo()
        // Checks the three parts of the reported version.
        assertEquals(listOf(2, 8, 1), listOf(version.majorVersion, version.minorVersion, version.microVersion))
        event.loadBannerAd(MediationBannerAdConfiguration(activity, host.parameter("Banner")), host.load(host))
        event.onDestroy()
        // After onDestroy, getView throws a NullPointerException.
        assertEquals(NullPointerException::class, runCatching { event.getView() }.exceptionOrNull()!!::class)
    }
}
