/*
 * Defines the ad size, the three ad types and their bit flags; Def restricts an Int parameter to
 * those flags in source.
 */
package com.cleversolutions.ads

import androidx.annotation.IntDef

class AdSize(val width: Int, val height: Int)

enum class AdType { Banner, Interstitial, Rewarded }

object AdTypeFlags {
    const val BANNER = 1
    const val INTERSTITIAL = 2
    const val REWARDED = 4

    @IntDef(BANNER, INTERSTITIAL, REWARDED)
    @Retention(AnnotationRetention.SOURCE)
    annotation class Def
}
