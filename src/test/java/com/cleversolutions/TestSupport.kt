package com.cleversolutions

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.cleversolutions.ads.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.AgentLoadListener
import com.cleversolutions.internal.mediation.AgentLoadTimer
import com.cleversolutions.internal.mediation.AgentShowListener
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
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}

/** Records the load and show events of agents. */
class Events : AgentLoadListener, AgentShowListener {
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
        AgentLoadTimer().start(agent, 5)
        await { list.isNotEmpty() }
        return list.removeAt(0)
    }

    /** Shows the agent through the show entry and returns its events. */
    fun show(agent: MediationAgent): List<String> {
        list.clear()
        agent.show(this)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return list.toList()
    }
}
