/*
 * Loads a SuperAwesome banner view and turns its placement events into mediation callbacks.
 * requestAd builds a fresh view, starts loading it and marks playback as pending, and the next
 * resume call plays it in the current activity. Both a failed load and disposal pass the view to
 * destroyMainThread, whose callback closes it, and then drop the reference so isAdReady returns
 * false.
 */
package com.cleversolutions.adapters.awesome

import com.cleversolutions.ads.mediation.MediationBannerAgent
import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAVersion

class SuperAwesomeBannerAgent(private val placementId: Int) :
    MediationBannerAgent(), SAInterface {

    override var view: SABannerAd? = null
    private var playPending = false

    override fun getCreativeIdentifier(): String = placementId.toString()

    override fun getVersionInfo(): String {
        return SAVersion.getSDKVersion(null)
    }

    override fun isAdReady(): Boolean {
        val bannerAd = view
        return super.isAdReady() && bannerAd != null && bannerAd.hasAdAvailable()
    }

    /**
     * Destroying the view before the base call stops a failed banner from being counted as ready.
     */
    override fun onAdFailedToLoad(message: String?, delay: Float) {
        destroyMainThread(view)
        view = null
        super.onAdFailedToLoad(message, delay)
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is SABannerAd) target.close()
    }

    /**
     * Events that carry another placement id are ignored, so only this agent's placement changes
     * its state.
     */
    override fun onEvent(placementId: Int, event: SAEvent?) {
        if (this.placementId == placementId) {
            when (event) {
                SAEvent.adAlreadyLoaded,
                SAEvent.adLoaded -> onAdLoaded()
                // No fill passes error code 3, load errors pass 0.
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill", 3)
                SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed", 0)
                // A show failure is reported through the load-failure path with code 0.
                SAEvent.adFailedToShow -> onAdFailedToLoad("Internal", 0)
                SAEvent.adClicked -> onAdClicked()
                else -> {
                }
            }
        }
    }

    override fun requestAd() {
        val context = findActivity()
        val bannerAd = SABannerAd(context)
        // The view id is drawn by SAUtils.randomNumberBetween from the range given.
        bannerAd.id = SAUtils.randomNumberBetween(1_000_000, 1_500_000)
        bannerAd.setListener(this)
        if (isDemo) bannerAd.setTestMode(true)
        bannerAd.setColorTransparent()
        bannerAd.layoutParams = super.createLayoutParams()
        bannerAd.load(placementId)
        view = bannerAd
        // The flag stays set until the next resume, so each request plays its banner only once,
        // however often resume is called.
        playPending = true
    }

    override fun resume() {
        super.resume()
        if (playPending) {
            playPending = false
            view?.play(findActivity())
        }
    }
}
