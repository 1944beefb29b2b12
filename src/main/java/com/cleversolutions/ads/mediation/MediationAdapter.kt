/*
 * Base class for network adapters. initialize first runs prepareSettings. It then touches
 * networkClass.java, reads the SDK version, logs any mismatch with requiredVersion, and asks
 * getVerifyError. A Throwable or a non-empty error marks the adapter as failed. Otherwise initMain
 * runs, and isInitialized becomes true only once onInitialized(true, …) is reached, directly or
 * through onInitializeDelayed. Agents come from the three init overrides, which throw
 * NotImplementedError for any kind an adapter does not support.
 */
package com.cleversolutions.ads.mediation

import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.CAS
import com.cleversolutions.basement.CASHandler
import kotlin.reflect.KClass

abstract class MediationAdapter(val net: String) {
    abstract val adapterVersion: String
    abstract val requiredVersion: String
    /**
     * Defaults to the adapter's own class, so the class check cannot fail unless overridden.
     */
    open val networkClass: KClass<*> get() = this::class

    var appID = ""
    var isInitialized = false
        private set
    var lastError = ""
        private set

    val contextService get() = CAS
    /**
     * Both contextService and settings return the same CAS object.
     */
    val settings get() = CAS
    val isDemoAdMode get() = CAS.testAdMode

    abstract fun getVersionAndVerify(): String

    /**
     * An empty text means the settings are valid.
     */
    open fun getVerifyError() = ""

    open fun onDebugModeChanged(debug: Boolean) {
    }

    open fun prepareSettings(info: MediationInfo) {
    }

    abstract fun initMain()

    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent = throw NotImplementedError()

    open fun initInterstitial(info: MediationInfo): MediationAgent = throw NotImplementedError()

    open fun initRewarded(info: MediationInfo): MediationAgent = throw NotImplementedError()

    fun initialize(info: MediationInfo) {
        prepareSettings(info)
        val error = try {
            networkClass.java
            val version = getVersionAndVerify()
            // A version mismatch only logs a warning; it never stops initialization.
            if (requiredVersion.isNotEmpty() && requiredVersion != version)
                Log.w("CAS", "[$net] SDK $version, adapter $adapterVersion requires $requiredVersion")
            getVerifyError()
        } catch (e: Throwable) {
            e.toString()
        }
        if (error.isEmpty()) initMain()
        else onInitialized(false, error)
    }

    fun onInitialized(success: Boolean, error: String) {
        // A later call replaces the earlier result.
        isInitialized = success
        lastError = error
        if (!success) Log.w("CAS", "[$net] Init failed: $error")
    }

    /**
     * For SDKs that give no completion callback: success is reported after the SDK's own main thread work.
     */
    fun onInitializeDelayed() {
        // Posted to the main looper, so it runs after the main-thread tasks queued before it.
        CASHandler.main { onInitialized(true, "") }
    }
}
