/*
 * Wraps a Kidoz banner view as a mediation banner agent and turns its listener callbacks into load
 * results. Each request builds a new view on the main thread and sets awaitingLoad. The failure
 * callbacks act only while that flag is set, so a failure is reported at most once per request.
 * Two consecutive failed loads dispose the view and report a failure with a longer value.
 */
package com.cleversolutions.adapters.kidoz

import android.app.Activity
import android.graphics.Color
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.c

internal class KidozBannerAgent : MediationBannerAgent(), com.kidoz.sdk.api.ui_views.kidoz_banner.a {

    private var bannerView: c? = null
    private var awaitingLoad = false
    private var failureCount = 0

    override fun getVersionInfo(): String = KidozSDK.getSDKVersion()

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val bannerView = com.kidoz.sdk.api.ui_views.new_kidoz_banner.c(context)
        bannerView.setActivity(context as? Activity)
        bannerView.setBannerPosition(com.kidoz.sdk.api.ui_views.new_kidoz_banner.a.BOTTOM_CENTER)
        bannerView.setKidozBannerListener(this)
        bannerView.k()
        view = bannerView
        awaitingLoad = true
        // If the new view returns true from e(), the agent reports loaded directly and g() is not
        // called.
        if (bannerView.e()) onAdLoaded()
        else bannerView.g()
    }

    override fun b() {
        // A successful load resets the consecutive failure count and ends the wait for a result.
        failureCount = 0
        awaitingLoad = false
        // The view is null after disposeAd, and in that case a failure is reported instead of a
        // load.
        val banner = view ?: run {
            onAdFailedToLoad("Ad loaded but view is null", 0, 120f)
            return
        }
        banner.setActivity(context as? Activity)
        banner.layoutParams = createLayoutParams()
        banner.setBackgroundColor(Color.TRANSPARENT)
        banner.l()
        onAdLoaded()
    }

    override fun a(text: String?) {
        if (awaitingLoad) {
            awaitingLoad = false
            // Example: the first failure makes the count 1 and reports the SDK text. A second
            // consecutive failure makes it 2, disposes the view and resets the count, so the next
            // cycle starts again from zero.
            failureCount++
            if (failureCount < 2)
                onAdFailedToLoad(text, 0)
            else {
                disposeAd()
                failureCount = 0
                onAdFailedToLoad("Session ignored", 0, 560f)
            }
        }
    }

    override fun a() {
        if (awaitingLoad) {
            awaitingLoad = false
            onAdFailedToLoad("No Fill", 3)
        }
    }

    override fun c() {
        warning("Banner closed callback")
    }

    override var view: c?
        get() = bannerView
        set(value) {
            bannerView = value
        }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? c)?.apply {
            setKidozBannerListener(null)
            c()
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        // The view is destroyed on the main thread and the reference is cleared, so a later b()
        // callback takes the null-view failure path.
        destroyMainThread(view)
        view = null
    }
}
