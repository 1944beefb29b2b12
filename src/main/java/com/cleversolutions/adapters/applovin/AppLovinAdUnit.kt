package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

/**
 * A MAX ad unit; its demand source names the network until mediation info is set.
 */
class AppLovinAdUnit(val demandSource: String) {

    /**
     * Gives access to the loaded MAX ad and the last MAX error.
     */
    interface AdUnitCallback {
        fun getAd(): MaxAd?

        fun getLastError(): MaxError?
    }
}
