// Stand-in for the IronSource SDK (not served): demand-only interstitial and rewarded video.
// Callbacks come on the main thread; a load fills at once; a show of an available ad reports
// opened, rewarded (rewarded video), then closed; a show of nothing reports a show failure.
package com.ironsource.mediationsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener

object IronSource {
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val interstitials = mutableSetOf<String>()
    private val rewardedVideos = mutableSetOf<String>()
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null
    private var rewardedListener: ISDemandOnlyRewardedVideoListener? = null
    private var appKey: String? = null

    /**
     * Only stores the key. The real SDK starts its initialisation here, but this stub needs no
     * init before loads fill.
     */
    fun initISDemandOnly(context: Context, appKey: String) {
        this.appKey = appKey
    }

    fun setISDemandOnlyInterstitialListener(listener: ISDemandOnlyInterstitialListener) {
        interstitialListener = listener
    }

    fun setISDemandOnlyRewardedVideoListener(listener: ISDemandOnlyRewardedVideoListener) {
        rewardedListener = listener
    }

    fun isISDemandOnlyInterstitialReady(adId: String) = adId in interstitials

    /**
     * Every load fills, with no network request and no load-failed callback. In the real SDK, a
     * load can fail.
     */
    fun loadISDemandOnlyInterstitial(activity: Activity, adId: String) {
        interstitials.add(adId)
        handler.post { interstitialListener?.onInterstitialAdReady(adId) }
    }

    fun showISDemandOnlyInterstitial(adId: String) {
        val listener = interstitialListener ?: return
        handler.post {
            if (interstitials.remove(adId)) {
                listener.onInterstitialAdOpened(adId)
                listener.onInterstitialAdClosed(adId)
            } else listener.onInterstitialAdShowFailed(adId, IronSourceError(509, "No ads to show"))
        }
    }

    fun isISDemandOnlyRewardedVideoAvailable(adId: String) = adId in rewardedVideos

    fun loadISDemandOnlyRewardedVideo(activity: Activity, adId: String) {
        rewardedVideos.add(adId)
        handler.post { rewardedListener?.onRewardedVideoAdLoadSuccess(adId) }
    }

    fun showISDemandOnlyRewardedVideo(adId: String) {
        val listener = rewardedListener ?: return
        handler.post {
            if (rewardedVideos.remove(adId)) {
                listener.onRewardedVideoAdOpened(adId)
                listener.onRewardedVideoAdRewarded(adId)
                listener.onRewardedVideoAdClosed(adId)
            } else listener.onRewardedVideoAdShowFailed(adId, IronSourceError(509, "No ads to show"))
        }
    }
}
