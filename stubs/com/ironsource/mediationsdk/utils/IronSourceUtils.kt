// Stand-in for the IronSource SDK (not served): its version.
package com.ironsource.mediationsdk.utils

object IronSourceUtils {
    fun getSDKVersion() = "7.2.1"
}
