// Stand-in for the Kidoz SDK (not served): its banner listener.
package com.kidoz.sdk.api.ui_views.kidoz_banner

interface a {
    fun b()
    fun a(error: String?)
    fun a()
    fun c()
}
