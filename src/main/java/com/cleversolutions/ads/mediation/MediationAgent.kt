/*
 * Base class for one network ad slot. load() marks the slot as loading and calls requestAd. The
 * subclass answers with onAdLoaded or onAdFailedToLoad, which set status and cached and post the
 * result to the load listener. show() stores the show listener and fails at once unless isAdReady
 * is true. It also turns exceptions from showAd into show failures, and the later on* events go to
 * that same listener. An ad counts as cached only while status is 0. Showing, or failing to show,
 * clears cached.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.AgentLoadListener
import com.cleversolutions.internal.mediation.AgentShowListener
import com.cleversolutions.internal.mediation.DebugManager

/**
 * Status: 0 idle or loaded, 2 loading, 3 failed, 4 timed out. Load results reach the load listener
 * on the worker thread; show events reach the listener that the show was given.
 */
abstract class MediationAgent {
    /**
     * Internal so that the load timer can set 4 when a load runs out of time.
     */
    internal var status = 0
    private var cached = false
    private var loadListener: AgentLoadListener? = null
    private var showListener: AgentShowListener? = null
    private var info: MediationInfo? = null

    var lastError: String? = null
        private set
    var lastErrorCode = 0
        private set
    /**
     * -1 means the network gave no retry delay.
     */
    var retryDelay = -1f
        private set

    val context: Context
        get() = loadListener?.getContext() ?: CAS.activity ?: CAS.application
    val isDemo get() = CAS.testAdMode

    /**
     * error() throws IllegalStateException when neither the context nor CAS holds an activity.
     */
    fun findActivity(): Activity = context as? Activity ?: CAS.activity ?: error("Activity not found")

    fun getCurrStatus() = status

    fun setLoadListener(listener: AgentLoadListener?) {
        loadListener = listener
    }

    open fun setMediationInfo(value: MediationInfo?) {
        info = value
    }

    open fun getIdentifier() = info?.identifier ?: ""

    open fun getNetwork() = info?.net ?: ""

    open fun isAdCached() = cached && status == 0

    open fun isAdReady() = isAdCached()

    open fun isShowWithoutNetwork() = true

    open fun getCreativeIdentifier(): String? = null

    abstract fun getVersionInfo(): String

    abstract fun requestAd()

    open fun showAd() {
        throw NotImplementedError()
    }

    open fun disposeAd() {
        // Resets only the base flags, so the agent reads as idle and not cached.
        cached = false
        status = 0
    }

    fun requestMainThread() {
        CASHandler.main { onRequestMainThread() }
    }

    open fun onRequestMainThread() {
    }

    /**
     * lastError and retryDelay keep the values of the previous failure until the next one.
     */
    internal fun load() {
        cached = false
        lastErrorCode = 0
        status = 2
        requestAd()
    }

    fun show(listener: AgentShowListener) {
        showListener = listener
        // The listener is stored first, so even this early failure reaches it.
        if (!isAdReady()) return showFailed("Ad not ready")
        try {
            showAd()
        } catch (e: Throwable) {
            // Falls back to toString when the exception has no message.
            showFailed(e.message ?: e.toString())
        }
    }

    internal fun notifyLoad(loaded: Boolean) {
        // Runs on the single worker thread, in call order. The listener is read when the task
        // runs, not when notifyLoad is called.
        CASHandler.post {
            val listener = loadListener
            if (loaded) listener?.onLoaded(this) else listener?.onFailedToLoad(this)
        }
    }

    fun onAdLoaded() {
        status = 0
        cached = true
        notifyLoad(true)
    }

    /**
     * Records the network's error code, then takes the common failure path; -1 again means no
     * retry delay.
     */
    fun onAdFailedToLoad(message: String?, error: Int = 0, delay: Float = -1f) {
        lastErrorCode = error
        onAdFailedToLoad(message, delay)
    }

    open fun onAdFailedToLoad(message: String?, delay: Float) {
        status = 3
        cached = false
        lastError = message
        retryDelay = delay
        warning("Load failed: $message")
        notifyLoad(false)
    }

    fun onAdShown() {
        cached = false
        // Clears cached first, so the same ad is not reported ready again.
        showListener?.onShown()
    }

    fun onAdClicked() {
        showListener?.onClicked()
    }

    fun onAdCompleted() {
        showListener?.onComplete()
    }

    fun onAdClosed() {
        showListener?.onClosed()
    }

    fun showFailed(message: String) {
        cached = false
        showListener?.onShowFailed(message)
    }

    fun log(message: String) {
        // Debug lines appear only in debug mode, while warnings are always logged.
        if (DebugManager.isDebugMode()) Log.d("CAS", "[${getNetwork()}] $message")
    }

    fun warning(message: String) {
        Log.w("CAS", "[${getNetwork()}] $message")
    }
}

abstract class MediationBannerAgent : MediationAgent() {
    /**
     * Stays null unless a subclass supplies a view.
     */
    open val view: View? get() = null

    /**
     * Full width, with the height wrapping the content.
     */
    fun createLayoutParams() = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    fun destroyMainThread(target: Any?) {
        // A null target is ignored. Removal happens on the main thread.
        if (target != null) CASHandler.main { onDestroyMainThread(target) }
    }

    /**
     * By default only a View is detached from its ViewGroup parent; any other target is left
     * alone.
     */
    open fun onDestroyMainThread(target: Any) {
        (target as? View)?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    /**
     * Called when the loaded banner is handed out.
     */
    open fun resume() {
    }
}
