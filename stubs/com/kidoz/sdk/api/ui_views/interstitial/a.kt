// Stand-in for the Kidoz SDK (not served): its interstitial and rewarded ad. A load with an activity
// fills at once, without one it fails; a show reports opened now, the reward and closed a second later.
package com.kidoz.sdk.api.ui_views.interstitial

import android.app.Activity
import android.os.Handler
import android.os.Looper

class a(private var activity: Activity?, private val type: com.kidoz.sdk.api.a.a_2) {
    private var listener: a_2? = null
    private var rewardListener: b? = null
    private var loaded = false
    private var presented = false

    /** Load and show events: f ready, a failed, b no fill, d show failed, e opened, g closed. */
    interface a_2 {
        fun f()
        fun a()
        fun b()
        fun d()
        fun e()
        fun g()
    }

    /** Reward event. */
    interface b {
        fun c()
    }

    fun a(listener: a_2) {
        this.listener = listener
    }

    fun a(listener: b) {
        rewardListener = listener
    }

    fun a(activity: Activity?) {
        this.activity = activity
    }

    fun a() = loaded

    fun f() = presented

    fun b() {
        loaded = activity != null
        if (loaded) listener?.f() else listener?.a()
    }

    fun d() {
        if (!loaded || activity == null) return listener?.d() ?: Unit
        loaded = false
        presented = true
        listener?.e()
        Handler(Looper.getMainLooper()).postDelayed({
            if (type == com.kidoz.sdk.api.a.a_2.REWARDED_VIDEO) rewardListener?.c()
            presented = false
            listener?.g()
        }, 1000)
    }

    fun e() {
        loaded = false
        listener = null
        rewardListener = null
    }
}
