// Stand-in for the Google Mobile Ads SDK (not served): the members that AEvent and AdMobLoader call.
package com.google.android.gms.ads

class AdSize(width: Int, height: Int)

/**
 * The stub drops domain; the real AdError keeps it.
 */
class AdError(val code: Int, val message: String, domain: String)
