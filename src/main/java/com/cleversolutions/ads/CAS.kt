package com.cleversolutions.ads

import android.app.Activity
import android.app.Application

/**
 * The SDK-wide state, set once by the app at start.
 */
object CAS {
    /**
     * Must be set before first use; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var application: Application
    var activity: Activity? = null
    var debugMode = false
    /**
     * Demo mode: the networks serve test ads.
     */
    var testAdMode = false
}
