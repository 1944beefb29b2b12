// Stand-in for the Kidoz SDK (not served): its debug utility.
package com.kidoz.sdk.api.general.utils

object a {
    private var debug = false

    fun a(debug: Boolean) {
        this.debug = debug
    }
}
