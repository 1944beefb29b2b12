/*
 * Shared helpers for the Robolectric tests. Tests call startApp in setUp to give CAS an
 * application and an activity before making adapters. They then drive agents through Events and
 * wait with await, which keeps running the main looper so that callbacks posted there arrive.
 * AdMobHost stands on the other side of AEvent and records as text what an AdMob host would
 * receive. Events.load and Events.show clear the shared list first, so each call returns only its
 * own events.
 */
package com.cleversolutions

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.cleversolutions.ads.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.AgentLoadListener
import com.cleversolutions.internal.mediation.AgentLoadTimer
import com.cleversolutions.internal.mediation.AgentShowListener
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Sets the SDK-wide state as an app does at start. */
fun startApp(): Activity {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    CAS.application = activity.application
    CAS.activity = activity
    return activity
}

/** Runs the main looper until the condition holds, while the worker thread goes on. */
fun await(condition: () -> Boolean) {
    // 500 tries with 10 ms sleeps give about 5 seconds before failing. Each try first runs the
    // main looper's pending tasks, so callbacks posted there can change the condition.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}

/** Records the load and show events of agents. */
class Events : AgentLoadListener, AgentShowListener {
    /**
     * A CopyOnWriteArrayList, because callbacks may be added from other threads while the test
     * thread reads.
     */
    val list = CopyOnWriteArrayList<String>()
    override fun onLoaded(agent: MediationAgent) { list += "loaded" }
    override fun onFailedToLoad(agent: MediationAgent) { list += "failed" }
    override fun getContext(): Context? = null
    override fun onShown() { list += "shown" }
    override fun onClicked() { list += "clicked" }
    override fun onComplete() { list += "complete" }
    override fun onClosed() { list += "closed" }
    override fun onShowFailed(message: String) { list += "showFailed $message" }

    /** Loads the agent through the load entry and waits for its result. */
    fun load(agent: MediationAgent): String {
        list.clear()
        agent.setLoadListener(this)
        // Starts the load through AgentLoadTimer with 5 passed in, so the listener is reached
        // through the same entry that the mediation code uses.
        AgentLoadTimer().start(agent, 5)
        await { list.isNotEmpty() }
        // Returns only the first event; any later one from the same load stays in the list until
        // the next call clears it.
        return list.removeAt(0)
    }

    /** Shows the agent through the show entry and returns its events. */
    fun show(agent: MediationAgent): List<String> {
        list.clear()
        agent.show(this)
        // Runs main-looper tasks due within one second, so delayed callbacks such as close are
        // delivered; anything later is missed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return list.toList()
    }
}

/** Plays the AdMob host: its listeners and callbacks record what they receive. */
class AdMobHost : CustomEventBannerListener, CustomEventInterstitialListener, MediationBannerAdCallback,
    MediationInterstitialAdCallback, MediationRewardedAdCallback, InitializationCompleteCallback {
    val events = CopyOnWriteArrayList<String>()
    override fun onAdLoaded(view: View) { events += "banner loaded" }
    override fun onAdLoaded() { events += "loaded" }
    override fun onAdFailedToLoad(error: AdError) { events += "load failed: ${error.code} ${error.message}" }
    override fun onAdOpened() { events += "opened" }
    override fun onAdClicked() { events += "clicked" }
    override fun onAdClosed() { events += "closed" }
    override fun reportAdImpression() { events += "impression" }
    override fun reportAdClicked() { events += "clicked" }
    override fun onAdFailedToShow(error: AdError) { events += "show failed: ${error.message}" }
    override fun onUserEarnedReward() { events += "reward" }
    override fun onInitializationSucceeded() { events += "initialized" }

    /**
     * Generic over ad and callback types, so one host serves every format. onSuccess hands back
     * the given callback, which the adapter then uses to report show events.
     */
    fun <A, C> load(callback: C) = object : MediationAdLoadCallback<A, C> {
        override fun onSuccess(ad: A): C = callback.also { events += "load success" }
        override fun onFailure(error: AdError) { events += "load failed: ${error.code} ${error.message}" }
    }

    /**
     * Builds the server-parameters bundle that the host configurations carry, with the id under
     * "parameter".
     */
    fun parameter(id: String) = Bundle().apply { putString("parameter", id) }
}
