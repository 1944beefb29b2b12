/*
 * Tests that an AppLovin agent turns MAX callbacks into agent state and listener events. max()
 * builds a dynamic proxy of a MAX interface. Each proxied method returns the value paired with its
 * method name, or null when none is given. The agent overrides requestAd and showAd with empty
 * bodies.
 */
package com.cleversolutions

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.cleversolutions.adapters.applovin.AppLovinAdAgent
import com.cleversolutions.adapters.applovin.AppLovinAdUnit
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLovinTest {
    private inline fun <reified T> max(vararg values: Pair<String, Any>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            values.toMap()[method.name]
        } as T

    @Before
    fun setUp() {
        startApp()
    }

    @Test
    fun maxCallbacksAreBridged() {
        val events = Events()
        val agent = object : AppLovinAdAgent(AppLovinAdUnit("AppLovin")) {
            override fun requestAd() {}
            override fun showAd() {}
        }
        agent.setLoadListener(events)
        // With no mediation info set, the network name comes from the unit's demand source.
        assertEquals("AppLovin", agent.getNetwork())

        val ad = max<MaxAd>("getCreativeId" to "creative")
        agent.onAdLoadFailed("unit", max<MaxError>("getMessage" to "No Fill"))
        agent.onAdLoaded(ad)
        assertSame(ad, agent.getAd())
        // A successful load after a failure leaves getLastError null.
        assertNull(agent.getLastError())
        assertEquals("creative", agent.getCreativeIdentifier())

        val error = max<MaxError>("getMessage" to "Timeout", "getCode" to -1001)
        agent.onAdLoadFailed("unit", error)
        // A later failure drops the loaded ad and keeps the new error.
        assertNull(agent.getAd())
        assertSame(error, agent.getLastError())
        // Load results arrive on the worker thread, so the test waits until all three are in.
        await { events.list.size == 3 }
        assertEquals(listOf("failed", "loaded", "failed"), events.list)

        // Reloads, so that the show finds an ad that is ready.
        agent.onAdLoaded(ad)
        val shows = Events()
        agent.show(shows)
        agent.onAdDisplayed(ad)
        agent.onAdClicked(ad)
        agent.onAdHidden(ad)
        agent.onAdDisplayFailed(ad, error)
        // The display failure after closing is still forwarded, carrying the error's code and
        // message.
        assertEquals(listOf("shown", "clicked", "closed", "showFailed -1001 : Timeout"), shows.list)
    }
}
