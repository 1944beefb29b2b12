// Stand-in for the SuperAwesome SDK (not served): the members that the SuperAwesome adapter and
// agents call. A load fills at once; a play of an available ad reports shown, ended (video),
// then closed; a play of nothing reports a show failure.
package tv.superawesome.sdk.publisher

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout

enum class SAEvent {
    adLoaded, adEmpty, adFailedToLoad, adAlreadyLoaded, adShown, adFailedToShow, adClicked, adEnded, adClosed
}

interface SAInterface {
    fun onEvent(placementId: Int, event: SAEvent?)
}

object SAVersion {
    @JvmStatic
    private fun getVersion() = "8.3.3"

    fun getSDKVersion(pluginName: String?) = getVersion()
}

object AwesomeAds {
    private var debug = false

    fun init(application: Application, debug: Boolean) {
        this.debug = debug
    }
}

/**
 * The ads of one format: which placements hold an ad, and their listener.
 */
open class SAFullscreenAds(private val video: Boolean) {
    private val available = mutableSetOf<Int>()
    private var listener: SAInterface? = null
    var testMode = false
        private set

    fun setTestMode(enabled: Boolean) {
        testMode = enabled
    }

    fun setListener(listener: SAInterface) {
        this.listener = listener
    }

    fun hasAdAvailable(placementId: Int) = placementId in available

    /**
     * Always reports adLoaded at once, inside this call, with no network request. The real SDK
     * reports later and can report adEmpty or adFailedToLoad.
     */
    fun load(placementId: Int, context: Context) {
        available.add(placementId)
        listener?.onEvent(placementId, SAEvent.adLoaded)
    }

    /**
     * Shows nothing and never reports adClicked. It only sends the events in order, while the real
     * SDK opens a full-screen ad.
     */
    fun play(placementId: Int, context: Context) {
        if (!available.remove(placementId)) return listener?.onEvent(placementId, SAEvent.adFailedToShow) ?: Unit
        listener?.onEvent(placementId, SAEvent.adShown)
        if (video) listener?.onEvent(placementId, SAEvent.adEnded)
        listener?.onEvent(placementId, SAEvent.adClosed)
    }
}

object SAInterstitialAd : SAFullscreenAds(false)

object SAVideoAd : SAFullscreenAds(true) {
    private var smallClick = false
    private var closeAtEnd = false
    private var closeButton = true
    private var closeButtonWarning = false

    fun setSmallClick(enabled: Boolean) {
        smallClick = enabled
    }

    fun setCloseAtEnd(enabled: Boolean) {
        closeAtEnd = enabled
    }

    fun setCloseButton(enabled: Boolean) {
        closeButton = enabled
    }

    fun setCloseButtonWarning(enabled: Boolean) {
        closeButtonWarning = enabled
    }
}

class SABannerAd(context: Context) : FrameLayout(context) {
    private var listener: SAInterface? = null
    private var placementId = 0
    private var available = false
    private var testMode = false

    fun setListener(listener: SAInterface) {
        this.listener = listener
    }

    fun setTestMode(enabled: Boolean) {
        testMode = enabled
    }

    fun setColorTransparent() {
        setBackgroundColor(Color.TRANSPARENT)
    }

    fun load(placementId: Int) {
        this.placementId = placementId
        available = true
        listener?.onEvent(placementId, SAEvent.adLoaded)
    }

    fun hasAdAvailable() = available

    fun play(context: Context) {
        listener?.onEvent(placementId, if (available) SAEvent.adShown else SAEvent.adFailedToShow)
    }

    fun close() {
        available = false
    }
}
