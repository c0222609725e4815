/*
 * Stand-in for the parts of the Start.io ad SDK (com.startapp:inapp-sdk, not served by Maven
 * Central) that StartIoAdManager calls. It is an ad service, so it is not rebuilt: there is no
 * network and no real ad. A load receives a ready ad at once, and a shown ad is displayed and then
 * hidden at once, so the manager's own paths (preload, show, resume playback) run.
 */
package com.startapp.sdk.adsbase

import android.content.Context
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

object StartAppSDK {
    @JvmStatic fun init(context: Context, appId: String) = Unit
    @JvmStatic fun setTestAdsEnabled(enabled: Boolean) = Unit
    @JvmStatic fun enableReturnAds(enabled: Boolean) = Unit
}

open class Ad {
    var isReady: Boolean = false
        protected set
    val errorMessage: String? = null
}

class StartAppAd(context: Context) : Ad() {
    enum class AdMode { AUTOMATIC }

    fun loadAd(mode: AdMode, listener: AdEventListener) {
        isReady = true
        listener.onReceiveAd(this)
    }

    fun showAd(tag: String, listener: AdDisplayListener): Boolean {
        if (!isReady) return false
        isReady = false
        listener.adDisplayed(this)
        listener.adHidden(this)
        return true
    }

    companion object {
        @JvmStatic fun disableSplash() = Unit
    }
}
