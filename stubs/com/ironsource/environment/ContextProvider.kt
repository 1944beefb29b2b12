// Stand-in for the IronSource SDK (not served): its current-activity holder.
package com.ironsource.environment

import android.app.Activity

class ContextProvider private constructor() {
    private var activity: Activity? = null

    fun updateActivity(activity: Activity) {
        this.activity = activity
    }

    companion object {
        private val instance = ContextProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}
