/*
 * Exercises the Kidoz adapter: the settings checks at initialisation, results that reach it over
 * EventBus, and interstitial, rewarded and banner agents driven through Events. Several tests
 * clear CAS.activity to force load failures and then set it back before the next load. Two
 * failures in a row set retryDelay to 560, and for the banner they also drop its view.
 */
package com.cleversolutions

import com.cleversolutions.adapters.KidozAdapter
import com.cleversolutions.adapters.kidoz.KidozConfig
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.kidoz.sdk.api.general.d
import com.kidoz.sdk.api.ui_views.kidoz_banner.a as BannerListener
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KidozTest {
    private val info = MediationInfo("Kidoz", "kidoz", "", """{"AppID":"123","Token":"token"}""")
    private val events = Events()
    private lateinit var activity: android.app.Activity

    @Before
    fun setUp() {
        activity = startApp()
    }

    /**
     * Builds a fresh adapter on each call, so every settings case starts uninitialised.
     */
    private fun adapter(settings: String = """{"AppID":"123","Token":"token"}""") =
        KidozAdapter().apply { initialize(MediationInfo("Kidoz", "kidoz", "", settings)) }

    @Test
    fun adapterInitialisesAndServesEveryFormat() {
        // debugMode must be set before initialize for KidozConfig.debugMode to follow it. It is
        // reset at the end because CAS is shared global state.
        CAS.debugMode = true
        val adapter = adapter()
        assertTrue(adapter.isInitialized)
        assertTrue(KidozConfig.debugMode)

        val interstitial = adapter.initInterstitial(info)
        assertEquals("loaded", events.load(interstitial))
        assertEquals(listOf("shown", "closed"), events.show(interstitial))

        val rewarded = adapter.initRewarded(info)
        assertEquals("loaded", events.load(rewarded))
        assertEquals(listOf("shown", "complete", "closed"), events.show(rewarded))

        val banner = adapter.initBanner(info, AdSize(320, 50))
        assertEquals("loaded", events.load(banner))
        assertEquals(android.view.View.VISIBLE, banner.view!!.visibility)
        CAS.debugMode = false
    }

    @Test
    fun settingsCheckAndInitEvents() {
        assertEquals("App Id is empty", adapter("""{"Token":"t"}""").lastError)
        // 49 characters is one over the allowed 48.
        assertEquals("App Token must have 1-48 size", adapter("""{"AppID":"1","Token":"${"t".repeat(49)}"}""").lastError)
        assertEquals("App Id must be an integer", adapter("""{"AppID":"12a","Token":"t"}""").lastError)
        val adapter = adapter()
        // Events posted on the default EventBus reach the adapter: the first two set lastError,
        // and the last leaves it initialised.
        EventBus.getDefault().post(d(2))
        assertEquals("No server result", adapter.lastError)
        EventBus.getDefault().post(d(3))
        assertEquals("Validation exception", adapter.lastError)
        EventBus.getDefault().post(d(1))
        assertTrue(adapter.isInitialized)
    }

    /**
     * Any size below 320x50, here 300x50, makes initBanner throw NotImplementedError.
     */
    @Test(expected = NotImplementedError::class)
    fun bannerBelow320x50IsRejected() {
        adapter().initBanner(info, AdSize(300, 50))
    }

    @Test
    fun bannerSecondFailureInARowDisposes() {
        val banner = adapter().initBanner(info, AdSize(320, 50))
        // Without an activity the load fails. The second failure in a row sets retryDelay to 560
        // and disposes the banner's view.
        CAS.activity = null
        assertEquals("failed", events.load(banner))
        assertEquals("No activity", banner.lastError)
        assertEquals("failed", events.load(banner))
        assertEquals(560f, banner.retryDelay)
        await { banner.view == null }

        CAS.activity = activity
        assertEquals("loaded", events.load(banner))
        // A no-fill call after the load is not reported
        (banner as BannerListener).a()
        assertTrue(banner.isAdCached())
    }

    @Test
    fun interstitialSecondFailureAndShowOfPresentedAd() {
        val agent = adapter().initInterstitial(info)
        assertEquals("loaded", events.load(agent))
        assertEquals("loaded", events.load(agent))
        events.show(agent)
        // After a show, clearing the activity makes the next load fail with "Load Failed", and the
        // second failure sets retryDelay to 560.
        CAS.activity = null
        assertEquals("failed", events.load(agent))
        assertEquals("Load Failed", agent.lastError)
        events.load(agent)
        assertEquals(560f, agent.retryDelay)

        CAS.activity = activity
        assertEquals("loaded", events.load(agent))
        // Calling show directly, with no idling of the main looper, leaves the ad presented. The
        // next show therefore fails with "Already presented" even after a fresh load.
        agent.show(events)
        assertEquals("loaded", events.load(agent))
        assertEquals("showFailed Already presented", events.show(agent)[0])
    }
}
