// Stand-in for the Kidoz SDK (not served): its banner view. A load with an activity fills at once, without one it fails.
package com.kidoz.sdk.api.ui_views.new_kidoz_banner

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout

enum class a { BOTTOM_CENTER }

class c(context: Context) : FrameLayout(context) {
    private var activity: Activity? = null
    private var position = a.BOTTOM_CENTER
    private var listener: com.kidoz.sdk.api.ui_views.kidoz_banner.a? = null
    private var loaded = false

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    fun setBannerPosition(position: a) {
        this.position = position
    }

    fun setKidozBannerListener(listener: com.kidoz.sdk.api.ui_views.kidoz_banner.a?) {
        this.listener = listener
    }

    /** Hides the banner until it is shown. */
    fun k() {
        visibility = GONE
    }

    fun e() = loaded

    fun g() {
        loaded = activity != null
        if (loaded) listener?.b() else listener?.a("No activity")
    }

    /** Shows the loaded banner. */
    fun l() {
        visibility = VISIBLE
    }

    /** Destroys the banner. */
    fun c() {
        loaded = false
    }
}
