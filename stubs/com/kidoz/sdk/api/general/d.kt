// Stand-in for the Kidoz SDK (not served): its init event (b() = 1 success, 2 and 3 failures).
package com.kidoz.sdk.api.general

class d(private val code: Int) {
    fun b() = code
}
