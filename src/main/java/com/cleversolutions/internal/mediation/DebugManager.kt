/*
 * Reads debug mode from CAS and counts the log events reported to it.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.CAS

object DebugManager {
    var logEvents = 0
        private set

    fun isDebugMode() = CAS.debugMode

    fun onLogEvent() {
        logEvents++
    }
}
