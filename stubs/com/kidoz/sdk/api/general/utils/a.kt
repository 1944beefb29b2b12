// Stand-in for the Kidoz SDK (not served): its debug utility.
package com.kidoz.sdk.api.general.utils

object a {
    var debug = false
        private set

    fun a(debug: Boolean) {
        this.debug = debug
    }
}
