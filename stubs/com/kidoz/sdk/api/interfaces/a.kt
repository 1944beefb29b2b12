// Stand-in for the Kidoz SDK (not served): its init listener.
package com.kidoz.sdk.api.interfaces

interface a {
    fun onInitSuccess()
    fun onInitError(error: String)
}
