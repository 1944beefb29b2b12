/*
 * Routes events from the single static SAVideoAd listener to the fullscreen agent registered for
 * each placement id. Registering an agent replaces any earlier agent for that placement and starts
 * the load.
 */
package com.cleversolutions.adapters.awesome

import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAVideoAd

object SuperAwesomeVideoDispatcher : SAInterface {

    private val agents: MutableMap<Int, SuperAwesomeFullscreenAgent> = mutableMapOf()

    fun register(agent: SuperAwesomeFullscreenAgent) {
        agents[agent.getPlacementId()] = agent
        SAVideoAd.setListener(this)
        SAVideoAd.load(agent.getPlacementId(), agent.findActivity())
    }

    override fun onEvent(placementId: Int, event: SAEvent?) {
        val agent = agents[placementId]
        // Events for unknown placements are logged through whichever registered agent comes first,
        // and they are dropped without a log when no agent is registered.
        if (agent == null) {
            agents.entries.firstOrNull()?.value
                ?.warning("Event ${event?.name} ignored for placement: $placementId")
            return
        }
        agent.onEvent(placementId, event)
    }
}
