/*
 * Drives whole bid rounds through a MediationManager against a local BidServer. Each test builds
 * BiddingUnits whose bid_url points at the server, loads them, and then reads the win and loss
 * notices that the server records to check clearing prices and order. Every unit and manager takes
 * a distinct placement from one counter. setUp finishes SuperAwesome's initialisation before any
 * unit on it bids. Timing goes through await, which idles Robolectric's main looper while the bid
 * requests run on other threads.
 */
package com.cleversolutions

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import bidserver.BidServer
import com.cleversolutions.adapters.SuperAwesomeAdapter
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.bidding.BidRequestTask
import com.cleversolutions.internal.bidding.BidRound
import com.cleversolutions.internal.bidding.CrossMediationUnit
import com.cleversolutions.internal.mediation.MediationManager
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BiddingTest {
    private val server = BidServer()
    private val superAwesome = SuperAwesomeAdapter()
    private lateinit var activity: Activity
    /**
     * Starts at 100 in every test, because JUnit makes a new instance per test method. Each unit
     * and each manager takes the next value, so in clearingPriceOrderAndLossNotices top, mid and
     * low get inter_Id 100, 101 and 102, and the manager is named m103.
     */
    private var placement = 100

    /** An adapter whose agents do what the test gives them. */
    private class TestAdapter(private val request: MediationAgent.() -> Unit) : MediationAdapter("Test") {
        override val adapterVersion = "1"
        override val requiredVersion = ""
        override fun getVersionAndVerify() = "1"
        /**
         * Reports initialisation at once, so units on an initialised TestAdapter can bid straight
         * away. The notInitialised case in failuresEndTheLoad skips initialize to test the other
         * path.
         */
        override fun initMain() = onInitialized(true, "")
        override fun initInterstitial(info: MediationInfo): MediationAgent = object : MediationAgent() {
            override fun getVersionInfo() = "1"
            // Runs the test's lambda with the agent as receiver. An empty lambda leaves the load
            // unanswered, and one calling onAdFailedToLoad fails it at once.
            override fun requestAd() = request()
        }
    }

    @Before
    fun setUp() {
        activity = startApp()
        superAwesome.initialize(MediationInfo("SuperAwesome", "sa", "", "{}"))
        // A unit on an adapter that is not initialised ends in No Fill (see failuresEndTheLoad),
        // so waiting here keeps each test's first load from racing initialisation.
        await { superAwesome.isInitialized }
    }

    @After
    fun tearDown() = server.close()

    private fun unit(path: String, price: Double?, adapter: MediationAdapter = superAwesome): BiddingUnit {
        // A null price leaves no entry for the path, so the server answers 204 and the unit never
        // bids.
        price?.let { server.prices[path] = it }
        // bid_url sends this unit's bid request to its own path on the server, and inter_Id
        // consumes the next placement.
        val settings = """{"bid_url":"${server.bidUrl(path)}","inter_Id":${placement++}}"""
        return BiddingUnit(MediationInfo(path, path, "", settings), adapter, AdType.Interstitial)
    }

    private fun manager(floor: Double, vararg units: BiddingUnit) =
        MediationManager("m${placement++}", AdType.Interstitial, activity, units.toMutableList(), floor)

    /**
     * Waits until the load ends either way, so callers check isLoaded or lastError afterwards. It
     * returns the manager for chaining.
     */
    private fun MediationManager.loadAndWait() = apply {
        load()
        await { isLoaded || lastError != null }
    }

    /**
     * Notices read like "win a 0.7" or "loss top 102 1.0", so the price is the text after the last
     * space. The first matching notice is used, which is why a test clears the notices before
     * expecting a second one with the same prefix.
     */
    private fun price(notice: String): Double {
        await { server.notices.any { it.startsWith(notice) } }
        return server.notices.first { it.startsWith(notice) }.substringAfterLast(' ').toDouble()
    }

    @Test
    fun roundLoadsTheWinnerAtTheSecondPrice() {
        val a = unit("a", 1.0)
        val b = unit("b", 0.7)
        val manager = manager(0.5, a, b).loadAndWait()
        assertTrue(manager.isLoaded)
        assertSame(a, manager.round!!.findReadyUnit())
        // a bids 1.0 and b bids 0.7 over a floor of 0.5, so a wins but is charged b's 0.7 rather
        // than its own bid.
        assertEquals(0.7, price("win a"), 1e-9)

        // A cached unit stays first, whatever the others bid next
        server.prices["b"] = 3.0
        // b now outbids a with 3.0, yet the round still returns a, because a cached ready unit is
        // picked before a new higher bid.
        manager.loadAndWait()
        assertSame(a, manager.round!!.findReadyUnit())

        // Offline, an agent that may not show without network is skipped
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertNull(manager.round!!.findReadyUnit())
    }

    @Test
    fun clearingPriceOrderAndLossNotices() {
        val top = unit("top", 2.0)
        val mid = unit("mid", 1.0)
        val low = unit("low", 0.7)
        val manager = manager(0.5, low, mid, top).loadAndWait()
        val round = manager.round!!
        // Bids of 2.0, 1.0 and 0.7 over a 0.5 floor: top wins and clears at the next highest bid,
        // 1.0.
        assertEquals(1.0, price("win top"), 1e-9)
        // Handing the win to mid makes mid clear at low's 0.7. Top, now a loser, gets a loss
        // notice with reason 102 and price 1.0.
        round.notifyWinner(mid, 0.5)
        assertEquals(0.7, price("win mid"), 1e-9)
        assertEquals(1.0, price("loss top 102"), 1e-9)
        // low has no lower bid behind it, so its price comes from the argument: 0.5 gives 0.5.
        round.notifyWinner(low, 0.5)
        assertEquals(0.5, price("win low"), 1e-9)
        // Cleared so that price reads the next "win low" notice and not the earlier one.
        server.notices.clear()
        // An argument of 0.0 does not give 0.0; the round reports 0.56.
        round.notifyWinner(low, 0.0)
        assertEquals(0.56, price("win low"), 1e-9)

        // Cached and ok first, then by the last price, which a reset keeps
        round.resetUnit(top)
        await { mid.isAdCached() && low.isAdCached() }
        // The round itself is the Comparator. Top sorts last because the reset left it uncached,
        // even though it holds the highest last price.
        round.units.sortWith(round)
        assertEquals(listOf(mid, low, top), round.units)

        // No bid at the floor: the cached units hear the floor
        server.prices.replaceAll { _, _ -> 0.1 }
        assertEquals("No Fill", manager.loadAndWait().lastError)
        assertEquals(0.5, price("loss mid 103"), 1e-9)
    }

    @Test
    fun failuresEndTheLoad() {
        // Its agents never answer a request, so this unit's load can only end through the
        // main-looper timeout.
        val silent = TestAdapter {}.apply { initialize(MediationInfo("Test", "t", "", "{}")) }
        val timedOut = unit("slow", 1.0, silent)
        val manager = manager(0.5, timedOut)
        manager.load()
        // Waits for the agent to report status 2 before moving the clock.
        await { timedOut.getAgent()?.getCurrStatus() == 2 }
        // Runs the main-looper tasks due within the next 5 seconds, which ends the silent load
        // with an error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        await { manager.lastError != null }
        assertEquals(4, timedOut.currStatus)
        // A late onAdLoaded after the timeout still moves the unit's status, from 4 to 0.
        timedOut.getAgent()!!.onAdLoaded()
        await { timedOut.currStatus == 0 }

        // An immediate onAdFailedToLoad ends the round in No Fill and leaves the unit unable to
        // bid again.
        val failing = TestAdapter { onAdFailedToLoad("broken") }.apply { initialize(MediationInfo("Test", "t", "", "{}")) }
        val failed = unit("failed", 1.0, failing)
        assertEquals("No Fill", manager(0.5, failed).loadAndWait().lastError)
        assertEquals(3, failed.currStatus)
        assertFalse(failed.canBid())

        // This adapter is never initialised, and the round ends the same way as with a failing
        // agent, with status 3.
        val notInitialised = unit("idle", 1.0, TestAdapter {})
        assertEquals("No Fill", manager(0.5, notInitialised).loadAndWait().lastError)
        assertEquals(3, notInitialised.currStatus)

        // 0.4 is under the 0.5 floor, so the server sends no bid and no agent is ever created for
        // the unit.
        val cheap = unit("cheap", 0.4)
        assertEquals("No Fill", manager(0.5, cheap).loadAndWait().lastError)
        assertNull(cheap.getAgent())
    }

    @Test
    fun crossMediationUnitsLeaveAndStaleTasksChangeNothing() {
        val max = BiddingUnit(MediationInfo("MAX", "max", "", "{}"), superAwesome, AdType.Interstitial)
        val info = { label: String -> MediationInfo("Cross", "cross", label, "{}") }
        val manager = manager(0.5)
        // Both CrossMediationUnits are gone from units once the round is built, whatever their
        // label, and only max remains.
        val round = BidRound(
            AdType.Interstitial,
            mutableListOf(max, CrossMediationUnit(info("max"), superAwesome, AdType.Interstitial, "data"),
                CrossMediationUnit(info("other"), superAwesome, AdType.Interstitial, "data")),
            WeakReference(manager)
        )
        assertEquals(listOf(max), round.units)
        // Finishing a BidRequestTask that the round never started reports nothing to the manager,
        // so lastError stays null.
        round.onTaskFinished(BidRequestTask(round))
        assertNull(manager.lastError)

        // A task that ends after its manager is gone still leaves the round idle
        val hold = CountDownLatch(1)
        CASHandler.post { hold.await() }
        // The new manager is not stored anywhere but the round's WeakReference, so garbage
        // collection can clear the controller.
        round.attachController(manager(0.5))
        // Calls System.gc on every try, since one call does not guarantee collection.
        await { System.gc(); round.controller == null }
        hold.countDown()
        // After the latch is released, the round must still become idle with no controller left to
        // report to.
        await { round.isIdle }
    }
}
