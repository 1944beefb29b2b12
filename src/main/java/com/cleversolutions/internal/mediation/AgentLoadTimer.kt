package com.cleversolutions.internal.mediation

import android.os.Handler
import android.os.Looper
import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Starts an agent's load and fails it with status 4 when it is still loading at the timeout.
 */
class AgentLoadTimer : Runnable {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Written by callers and read by the main-thread timeout.
     */
    @Volatile
    private var agent: MediationAgent? = null

    fun start(agent: MediationAgent, seconds: Long) {
        // A previous agent's timeout is dropped before the new one starts.
        cancel()
        this.agent = agent
        handler.postDelayed(this, seconds * 1000)
        // The timer is posted before the load starts.
        agent.load()
    }

    fun cancel() {
        agent = null
        handler.removeCallbacks(this)
    }

    fun isActive() = agent != null

    override fun run() {
        // Nothing is done when cancelled or already fired.
        val agent = agent ?: return
        this.agent = null
        // Only an agent still loading (2) times out. For example, start(agent, 10) fails it after
        // 10000 ms.
        if (agent.getCurrStatus() == 2) {
            agent.status = 4
            agent.notifyLoad(false)
        }
    }
}
