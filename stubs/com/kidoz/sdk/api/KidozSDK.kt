// Stand-in for the Kidoz SDK (not served): the members that the Kidoz adapter calls, under the
// SDK's own obfuscated names. Initialising posts the init event on the default EventBus.
package com.kidoz.sdk.api

import android.content.Context
import com.kidoz.sdk.api.general.d
import org.greenrobot.eventbus.EventBus

object KidozSDK {
    private var initialised = false
    private var logging = false

    fun getSDKVersion() = "8.9.7"

    fun setLoggingEnabled(enabled: Boolean) {
        logging = enabled
    }

    fun isInitialised() = initialised

    /**
     * Always posts success here; the real SDK can fail.
     */
    fun initialize(context: Context?, appId: String, token: String) {
        initialised = true
        EventBus.getDefault().post(d(1))
    }
}

class a {
    enum class a_2 { INTERSTITIAL, REWARDED_VIDEO }
}
