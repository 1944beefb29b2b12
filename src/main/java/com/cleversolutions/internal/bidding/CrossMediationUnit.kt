package com.cleversolutions.internal.bidding

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInfo

/**
 * A unit that enables another mediation, named by its label, with the data it hands on.
 */
class CrossMediationUnit(info: MediationInfo, adapter: MediationAdapter, adType: AdType, val data: String) :
    BiddingUnit(info, adapter, adType) {

    /**
     * The label names the other mediation; data is handed on to it.
     */
    fun getMediationName() = info.label
}
