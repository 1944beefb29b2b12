/*
 * Checks the IronSource adapter's demand-only interstitial and rewarded agents through the shared
 * Events helper, and the way IronSourceAdListener maps load errors. Agents are created through the
 * listener by ad id, and each failure callback goes to the agent with that id. The test then
 * compares that agent's lastError, lastErrorCode and retryDelay.
 */
package com.cleversolutions

import android.os.Looper
import com.cleversolutions.adapters.IronSourceAdapter
import com.cleversolutions.adapters.ironsource.IronSourceAdListener
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.mediation.MediationInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IronSourceTest {
    private val events = Events()

    @Before
    fun setUp() {
        startApp()
    }

    @Test
    fun adapterServesDemandOnlyInterstitialAndRewarded() {
        val adapter = IronSourceAdapter()
        val info = MediationInfo("IronSource", "instance1", "", """{"AppKey":"key"}""")
        adapter.initialize(info)
        assertTrue(adapter.isInitialized)

        val interstitial = adapter.initInterstitial(info)
        assertEquals("loaded", events.load(interstitial))
        assertEquals(listOf("shown", "closed"), events.show(interstitial))

        val rewarded = adapter.initRewarded(info)
        assertEquals("loaded", events.load(rewarded))
        assertEquals(listOf("shown", "complete", "closed"), events.show(rewarded))
    }

    @Test
    fun loadErrorCodesAreMapped() {
        val listener = IronSourceAdListener()
        // Each pair is an error and the expected message, code and retry delay. An unmapped code 1
        // keeps the message with " Code: 1" appended, and a null error gives "null Code: null".
        val cases = listOf(
            IronSourceError(509, "m") to Triple("No Fill", 3, -1f),
            IronSourceError(520, "m") to Triple("No Internet", 2, 10f),
            IronSourceError(604, "m") to Triple("Frequency capped", 0, 10f),
            IronSourceError(1057, "m") to Triple("Expired ads", 0, 5f),
            IronSourceError(526, "m") to Triple("Reached cap limit", 1004, 360f),
            IronSourceError(1010, "m") to Triple("Not initialized", 0, 10f),
            IronSourceError(615, "m") to Triple("m", 6, 360f),
            IronSourceError(1, "m") to Triple("m Code: 1", 0, -1f),
            null to Triple("null Code: null", 0, -1f)
        )
        // Makes one rewarded agent per case, with ids ad0, ad1 and so on. The main looper is idled
        // before any failure is sent, so work posted by the creation has already run.
        val agents = cases.indices.map { listener.createAgent("ad$it", AdTypeFlags.REWARDED) }
        shadowOf(Looper.getMainLooper()).idle()
        cases.forEachIndexed { i, (error, expected) ->
            listener.onRewardedVideoAdLoadFailed("ad$i", error)
            val agent = agents[i]
            assertEquals(expected, Triple(agent.lastError, agent.lastErrorCode, agent.retryDelay))
        }
        // A failure for an id with no agent must pass without throwing.
        listener.onRewardedVideoAdLoadFailed("unknown", IronSourceError(509, "m"))
    }
}
