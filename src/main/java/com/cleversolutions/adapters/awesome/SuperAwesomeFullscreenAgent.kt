/*
 * Runs SuperAwesome interstitial or video ads for one placement, with the video flag choosing the
 * SDK class. A request on the main thread reports a load at once if the SDK already holds an ad.
 * Otherwise interstitials load with this agent as listener, and videos load through the shared
 * dispatcher. showAd sets adShown, which gates the show, click, completion, failure and close
 * events, and a close or show failure clears it again.
 */
package com.cleversolutions.adapters.awesome

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NotFoundIDException
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

class SuperAwesomeFullscreenAgent(
    private val placementId: Int,
    private val video: Boolean,
    private val closeWarning: Boolean
) : MediationAgent(), SAInterface {

    /**
     * A zero placement id fails at construction with NotFoundIDException.
     */
    init {
        if (placementId == 0) {
            throw NotFoundIDException("id")
        }
    }

    private var adShown = false

    private val isAdAvailable: Boolean
        get() = if (video) {
            SAVideoAd.hasAdAvailable(placementId)
        } else {
            SAInterstitialAd.hasAdAvailable(placementId)
        }

    fun getPlacementId() = placementId

    override fun getCreativeIdentifier(): String = placementId.toString()

    override fun getVersionInfo(): String = SAVersion.getSDKVersion(null)

    override fun isAdReady(): Boolean {
        return super.isAdReady() && isAdAvailable
    }

    override fun isShowWithoutNetwork(): Boolean {
        return false
    }

    /**
     * Interstitials share one SDK listener, so events of other placements are ignored, as in the
     * banner; video events arrive here already routed by the dispatcher.
     */
    override fun onEvent(placementId: Int, event: SAEvent?) {
        if (this.placementId != placementId) return
        when (event) {
            SAEvent.adAlreadyLoaded,
            SAEvent.adLoaded -> onAdLoaded()
            SAEvent.adEmpty -> onAdFailedToLoad("No Fill", 3)
            SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed", 0)
            // Show, click and end events count only after showAd, so events the SDK sends before
            // playback are not reported as shown.
            SAEvent.adShown -> if (adShown) onAdShown()
            SAEvent.adClicked -> if (adShown) onAdClicked()
            // Completion is reported only when closeWarning is set, so with it false a finished
            // video never calls onAdCompleted.
            SAEvent.adEnded -> if (adShown && closeWarning) onAdCompleted()
            SAEvent.adFailedToShow -> if (adShown) {
                adShown = false
                showFailed("Internal")
            }
            SAEvent.adClosed -> if (adShown) {
                adShown = false
                onAdClosed()
            }
            else -> {
            }
        }
    }

    override fun onRequestMainThread() {
        if (isAdAvailable) {
            onAdLoaded()
        } else {
            if (video) {
                // Video ads share one SDK listener, events are routed by placement
                SuperAwesomeVideoDispatcher.register(this)
            } else {
                // The interstitial listener is a single static slot, so it is set here before
                // loading and again in showAd before play, so that this agent receives the events.
                SAInterstitialAd.setListener(this)
                SAInterstitialAd.load(placementId, findActivity())
            }
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        adShown = true
        if (video) {
            // The close-button warning is applied on each play because it is a static SAVideoAd
            // setting.
            SAVideoAd.setCloseButtonWarning(closeWarning)
            SAVideoAd.play(placementId, findActivity())
        } else {
            SAInterstitialAd.setListener(this)
            SAInterstitialAd.play(placementId, findActivity())
        }
    }
}
