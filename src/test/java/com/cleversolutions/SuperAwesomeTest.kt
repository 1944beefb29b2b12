/*
 * Tests the SuperAwesome adapter: interstitial, video interstitial, rewarded and banner agents
 * loaded and shown through Events, banner ids chosen by size, and rejection of a zero placement.
 * Events are injected by casting an agent to SAInterface and calling onEvent with a placement id.
 * This checks that each agent acts only on its own placement, even though the SDK keeps a single
 * listener.
 */
package com.cleversolutions

import com.cleversolutions.adapters.SuperAwesomeAdapter
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.CAS
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.NotFoundIDException
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAVideoAd

@RunWith(RobolectricTestRunner::class)
class SuperAwesomeTest {
    private val adapter = SuperAwesomeAdapter()
    private val events = Events()

    private fun info(settings: String, label: String = "") = MediationInfo("SuperAwesome", "sa", label, settings)

    @Before
    fun setUp() {
        startApp()
    }

    @Test
    fun adapterInitialisesAndServesEveryFormat() {
        // testAdMode must be set before initialize for SAVideoAd.testMode to follow it. It is
        // reset afterwards because CAS is shared.
        CAS.testAdMode = true
        adapter.initialize(info("{}"))
        await { adapter.isInitialized }
        assertTrue(SAVideoAd.testMode)
        CAS.testAdMode = false

        val interstitial = adapter.initInterstitial(info("""{"inter_Id":10}"""))
        val other = adapter.initInterstitial(info("""{"inter_Id":15}"""))
        assertEquals("loaded", events.load(interstitial))
        // The SDK's one listener goes to the last requester, which hears only its own placement
        assertEquals("loaded", events.load(other))
        (other as SAInterface).onEvent(10, SAEvent.adFailedToLoad)
        assertTrue(other.isAdCached())
        assertEquals(listOf("shown", "closed"), events.show(interstitial))
        // The first show used up the ad, so a second show fails at once with "Ad not ready".
        assertEquals(listOf("showFailed Ad not ready"), events.show(interstitial))

        // Video by label and by isInterVideo: the video dispatcher routes each placement's events
        val byLabel = adapter.initInterstitial(info("""{"inter_Id":11}""", "Video"))
        val byFlag = adapter.initInterstitial(info("""{"inter_Id":12,"isInterVideo":1}"""))
        assertEquals("loaded", events.load(byLabel))
        assertEquals("loaded", events.load(byFlag))
        assertEquals(listOf("shown", "closed"), events.show(byFlag))
        // byLabel stays ready after byFlag is shown, so showing one video placement does not
        // consume the other.
        assertTrue(byLabel.isAdReady())
        assertEquals(listOf("shown", "closed"), events.show(byLabel))

        val rewarded = adapter.initRewarded(info("""{"reward_Id":13}"""))
        assertEquals("loaded", events.load(rewarded))
        assertEquals(listOf("shown", "complete", "closed"), events.show(rewarded))

        val banner = adapter.initBanner(info("""{"banner_Id":14}"""), AdSize(320, 50))
        assertEquals("loaded", events.load(banner))
        assertTrue(banner.isAdReady())
        banner.disposeAd()
        assertNull(banner.view)
    }

    @Test
    fun bannerIdBySize() {
        val settings = info("""{"banner_Id":1,"banner_mpu":2,"banner_tablet":3,"banner_IdLEAD":4}""")
        // As the asserts show, 300x250 uses banner_mpu, and 728x90 uses banner_IdLEAD, then
        // banner_tablet. 320x50 and any size missing its key fall back to banner_Id, and with no
        // banner_Id at all the lookup throws JSONException.
        assertEquals("2", adapter.initBanner(settings, AdSize(300, 250)).getCreativeIdentifier())
        assertEquals("4", adapter.initBanner(settings, AdSize(728, 90)).getCreativeIdentifier())
        assertEquals("3", adapter.initBanner(info("""{"banner_tablet":3}"""), AdSize(728, 90)).getCreativeIdentifier())
        assertEquals("1", adapter.initBanner(settings, AdSize(320, 50)).getCreativeIdentifier())
        assertEquals("1", adapter.initBanner(info("""{"banner_Id":1}"""), AdSize(300, 250)).getCreativeIdentifier())
        assertTrue(runCatching { adapter.initBanner(info("{}"), AdSize(320, 50)) }.exceptionOrNull() is JSONException)
    }

    @Test(expected = NotFoundIDException::class)
    fun zeroPlacementIdIsRejected() {
        // A zero placement id throws NotFoundIDException from initInterstitial, before any load
        // starts.
        adapter.initInterstitial(info("""{"inter_Id":0}"""))
    }

    @Test
    fun bannerHearsOnlyItsPlacementAndFailureDestroysTheView() {
        val banner = adapter.initBanner(info("""{"banner_Id":20}"""), AdSize(320, 50))
        events.load(banner)
        val listener = banner as SAInterface
        // Placement 21 is not this banner's 20, so the empty event is ignored and the ad stays
        // cached.
        listener.onEvent(21, SAEvent.adEmpty)
        assertTrue(banner.isAdCached())
        // The matching placement's empty event destroys the view and records No Fill with code 3.
        listener.onEvent(20, SAEvent.adEmpty)
        assertNull(banner.view)
        assertEquals("No Fill" to 3, banner.lastError to banner.lastErrorCode)
    }
}
