/*
 * Wraps the Start.io SDK in a process-wide singleton that initialises it once, keeps one
 * interstitial preloaded, and decides whether an interstitial is shown before free TV channel
 * playback. showFreeTvChannelPlayAd is the entry point. It either shows the preloaded ad or loads
 * a fresh one under a 4-second timeout. Every completion path of a request goes through
 * finishAndPlay, so onAdFinished runs at most once per call. Finished or failed shows call
 * preloadInterstitial so the next request can find a ready ad. Volatile flags are shared across
 * these paths, and getDiagnosticsReport reads the status strings they leave behind.
 */
package com.example.playertv.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.playertv.AppPage
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

object StartIoAdManager {
    private const val TAG = "ALIN_STARTIO"
    private fun log(msg: String) {
        Log.d(TAG, msg)
    }

    /**
     * Besides logging, stores the message as lastErrorReason, so the diagnostics report shows the
     * most recent failure from any path that calls this.
     */
    private fun logError(msg: String, e: Throwable? = null) {
        if (e != null) Log.e(TAG, msg, e) else Log.e(TAG, msg)
        lastErrorReason = msg
    }

    /**
     * Volatile so the unsynchronised first check in initialize sees a value written inside the
     * synchronized block on another thread; set to true even after a failed init.
     */
    @Volatile
    private var isInitialized = false

    /**
     * Holds the single ad that showFreeTvChannelPlayAd may reuse; only a ready ad is stored here,
     * and it is cleared before showing so one ad is never shown twice.
     */
    @Volatile
    private var preloadedAd: StartAppAd? = null

    /**
     * True from the start of a preload request until its listener or catch block runs; while true,
     * further preloadInterstitial calls return without issuing a second request.
     */
    @Volatile
    private var isPreloading = false

    /**
     * Status string overwritten by whichever load, show or preload step ran last, so it reflects
     * the most recent event rather than one request's outcome.
     */
    @Volatile
    var lastAdLoadStatus: String = "NOT_STARTED"
        private set

    @Volatile
    var lastErrorReason: String = "None"
        private set

    /**
     * Marks one showFreeTvChannelPlayAd request as in flight; only finishAndPlay clears it, so a
     * request that never finishes keeps later calls on the skip path.
     */
    @Volatile
    private var isAdActive = false

    /**
     * Bound to the main looper, so the on-demand timeout runnable always runs on the main thread
     * regardless of which thread started the load.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // FREQUENCY CAPPING: At most one interstitial every 15 seconds
    private const val MIN_INTERSTITIAL_INTERVAL_MS = 15_000L

    /**
     * Zero at startup, so the first request always passes the frequency check because the current
     * epoch time far exceeds 15 seconds.
     */
    @Volatile
    private var lastInterstitialTimeMs = 0L

    // Timeout for on-demand ad loading before channel play continues
    private const val ON_DEMAND_LOAD_TIMEOUT_MS = 4_000L

    /**
     * Walks down the chain of wrapped base contexts until it meets an Activity; returns null if it
     * reaches a context that is not a ContextWrapper without finding one.
     */
    fun findActivity(context: Context): Activity? {
        var currentContext = context
        // An Activity is itself a ContextWrapper, so testing it inside the loop also covers an
        // Activity passed in directly.
        while (currentContext is ContextWrapper) {
            if (currentContext is Activity) {
                return currentContext
            }
            currentContext = currentContext.baseContext
        }
        return null
    }

    // Start.io App ID; test mode is disabled.
    const val STARTIO_APP_ID = "YOUR_STARTIO_APP_ID"

    /**
     * Uses double-checked locking: the cheap volatile check skips the lock once set, and the
     * second check inside the lock stops two racing callers from both initialising the SDK.
     */
    fun initialize(context: Context) {
        if (isInitialized) return
        synchronized(this) {
            if (isInitialized) return
            try {
                log("STARTIO_INIT_STARTED: Production App ID: $STARTIO_APP_ID")
                
                // Safe Activity context initialization
                val activity = findActivity(context)
                // Falls back to the application context rather than the given one, so a
                // non-Activity caller's context is not the one handed to the SDK.
                val activityOrAppContext = activity ?: context.applicationContext
                
                StartAppSDK.init(activityOrAppContext, STARTIO_APP_ID)

                // STRICT PRODUCTION MODE: Explicitly disable all test ad modes
                StartAppSDK.setTestAdsEnabled(false)

                // Disable splash ads and return ads
                StartAppAd.disableSplash()
                StartAppSDK.enableReturnAds(false)

                // Set before the preload call below, so preloadInterstitial sees the SDK as
                // initialised and does not re-enter initialize.
                isInitialized = true
                lastAdLoadStatus = "INITIALIZED"
                log("STARTIO_INIT_SUCCESS: Live Ads Active for App ID $STARTIO_APP_ID")

                // Eagerly preload the first interstitial in background
                preloadInterstitial(activityOrAppContext)
            } catch (e: Throwable) {
                // lastAdLoadStatus is left unchanged here; only lastErrorReason records the
                // failure, and later calls skip initialisation because the flag is set below.
                logError("STARTIO_INIT_FAILED: Integration Error: ${e.message}", e)
                // Mark initialized to avoid repeating failure repeatedly
                isInitialized = true
            }
        }
    }

    /**
     * Eagerly requests/loads a Start.io interstitial ad in the background
     * so that it is ready to show instantly.
     */
    fun preloadInterstitial(context: Context) {
        // Resolves the context the same way initialize does, so the SDK gets an Activity when one
        // is reachable and the application context otherwise.
        val activity = findActivity(context)
        val activityOrAppContext = activity ?: context.applicationContext

        if (!isInitialized) {
            initialize(activityOrAppContext)
        }
        // Both early returns happen before isPreloading is set, so a skipped call changes no state
        // except marking an already ready ad as READY.
        if (isPreloading) {
            log("STARTIO_PRELOAD_SKIPPED: Preload already in progress")
            return
        }
        val currentReadyAd = preloadedAd
        if (currentReadyAd != null && currentReadyAd.isReady) {
            log("STARTIO_PRELOAD_SKIPPED: Preloaded ad already loaded and ready")
            lastAdLoadStatus = "READY"
            return
        }

        try {
            isPreloading = true
            // STRICT PRODUCTION MODE: Explicitly disable test ads for all ad requests
            StartAppSDK.setTestAdsEnabled(false)
            
            val ad = StartAppAd(activityOrAppContext)
            log("STARTIO_AD_REQUESTED: Preloading Production Interstitial for App ID $STARTIO_APP_ID")
            lastAdLoadStatus = "LOADING"

            // The load runs asynchronously; this method returns right after the request, and the
            // listener below later stores the ad or clears the flags.
            ad.loadAd(StartAppAd.AdMode.AUTOMATIC, object : AdEventListener {
                override fun onReceiveAd(adObj: Ad) {
                    isPreloading = false
                    if (adObj.isReady) {
                        // Stores the local StartAppAd instance that was loaded, not the callback's
                        // Ad argument, because showAd is called on the StartAppAd later.
                        preloadedAd = ad
                        lastAdLoadStatus = "READY"
                        log("STARTIO_AD_LOADED: Production Interstitial ad preloaded successfully and READY")
                    } else {
                        logError("STARTIO_AD_LOAD_FAILED: onReceiveAd called but isReady is false")
                        preloadedAd = null
                        lastAdLoadStatus = "FAILED"
                    }
                }

                // No fill is logged as a normal event rather than through logError, so
                // lastErrorReason keeps its previous value; an empty or blank SDK message is
                // replaced by a fixed fallback text.
                override fun onFailedToReceiveAd(adObj: Ad?) {
                    isPreloading = false
                    preloadedAd = null
                    lastAdLoadStatus = "NO_FILL"
                    val reason = adObj?.errorMessage?.takeIf { it.isNotBlank() } ?: "NO FILL / Ad inventory unavailable"
                    log("STARTIO_AD_NO_FILL: Preload Production Ad Returned No Fill (No inventory available): $reason")
                }
            })
        } catch (e: Throwable) {
            // Clears the flag here too, otherwise a synchronous failure would leave isPreloading
            // stuck and block every future preload.
            isPreloading = false
            preloadedAd = null
            lastAdLoadStatus = "EXCEPTION"
            logError("STARTIO_AD_LOAD_FAILED: Integration Exception during preload: ${e.message}", e)
        }
    }

    /**
     * Checks if ads are permitted for the given app page; currently every page is permitted.
     */
    fun isAdsPermittedForPage(page: AppPage): Boolean {
        return true
    }

    /**
     * Shows the interstitial ad if available, otherwise loads it on-demand safely.
     * Calls [onAdFinished] when the ad is dismissed or fails to load/show.
     * Playback safely continues without crashes if ad fails.
     */
    fun showFreeTvChannelPlayAd(context: Context, onAdFinished: () -> Unit = {}) {
        // One flag per call, shared by the timeout, the SDK listeners and the catch block, so
        // whichever of them finishes first resumes playback and the rest do nothing.
        val hasFinished = java.util.concurrent.atomic.AtomicBoolean(false)

        // A second call while one is active returns right away and runs its callback, leaving the
        // flag to the request in flight.
        if (isAdActive) {
            log("STARTIO_AD_SKIPPED: Ad request or display already in progress. Continuing playback directly.")
            onAdFinished()
            return
        }
        // Set before the throttle check, so the throttled path's finishAndPlay call below is what
        // clears it again.
        isAdActive = true

        // Example: last ad at 100,000 ms and now 110,000 ms gives 10,000 < 15,000, so the call is
        // skipped; at 115,000 ms the gap equals the limit and an ad is allowed.
        val currentTime = System.currentTimeMillis()
        // FREQUENCY CAPPING CHECK: Skip if fired too recently
        if (currentTime - lastInterstitialTimeMs < MIN_INTERSTITIAL_INTERVAL_MS) {
            log("STARTIO_AD_SKIPPED: Throttled by frequency limit (< ${MIN_INTERSTITIAL_INTERVAL_MS / 1000L}s interval)")
            finishAndPlay(hasFinished, onAdFinished)
            return
        }

        try {
            initialize(context)
            // STRICT PRODUCTION MODE: Explicitly disable test ads for interstitial trigger
            StartAppSDK.setTestAdsEnabled(false)

            // Unlike initialize, this falls back to the given context itself rather than the
            // application context.
            val activity = findActivity(context)
            // Display contexts must ideally be an Activity for the overlay to display properly
            val activityOrAppContext = activity ?: context

            // WHEN AD IS READY: Show registered Start.io interstitial ad
            val adToShow = preloadedAd
            // The preloaded path stamps the throttle time before showing, so even a display that
            // later fails counts toward the 15-second limit.
            if (adToShow != null && adToShow.isReady) {
                preloadedAd = null // Clear immediately to prevent double-showing
                lastInterstitialTimeMs = currentTime // Throttle update

                log("STARTIO_AD_DISPLAY: Showing preloaded Production Interstitial")
                val shown = adToShow.showAd("free_tv_play", object : AdDisplayListener {
                    override fun adDisplayed(ad: Ad?) {
                        log("STARTIO_AD_DISPLAYED: Real Production Interstitial Shown (Impression Recorded)")
                        lastAdLoadStatus = "DISPLAYED"
                    }

                    override fun adHidden(ad: Ad?) {
                        log("STARTIO_AD_CLOSED: Production Interstitial closed by user. Resuming Free TV channel playback.")
                        lastAdLoadStatus = "CLOSED"
                        finishAndPlay(hasFinished, onAdFinished)
                        // Preload next ad instantly
                        preloadInterstitial(activityOrAppContext)
                    }

                    override fun adClicked(ad: Ad?) {
                        log("STARTIO_AD_CLICKED: User tapped Production Interstitial")
                    }

                    override fun adNotDisplayed(ad: Ad?) {
                        logError("STARTIO_AD_NOT_DISPLAYED: Interstitial failed to display: ${ad?.errorMessage}")
                        lastAdLoadStatus = "NOT_DISPLAYED"
                        finishAndPlay(hasFinished, onAdFinished)
                        preloadInterstitial(activityOrAppContext)
                    }
                })

                // A false return means no display callback is expected, so playback is resumed
                // here directly.
                if (!shown) {
                    logError("STARTIO_AD_SHOW_FAILED: readyAd.showAd() returned false")
                    finishAndPlay(hasFinished, onAdFinished)
                    preloadInterstitial(activityOrAppContext)
                }

            } else {
                // ON-DEMAND LOAD & DISPLAY: Load interstitial safely if preloaded ad wasn't ready
                log("STARTIO_AD_REQUESTED: Preloaded ad not ready. Loading fresh Production Interstitial on-demand.")
                lastAdLoadStatus = "LOADING_ON_DEMAND"

                // On-demand path: a fresh ad is loaded for this request only and never stored in
                // preloadedAd.
                val freshAd = StartAppAd(activityOrAppContext)
                
                // TIMEOUT PROTECTION: Ensures ad loading never blocks channel playback for more than 4 seconds
                val timeoutRunnable = Runnable {
                    log("STARTIO_AD_LOAD_TIMEOUT: On-demand load timed out (${ON_DEMAND_LOAD_TIMEOUT_MS}ms). Proceeding to Free TV playback without blocking.")
                    finishAndPlay(hasFinished, onAdFinished)
                }
                // If the timeout fires first, it resumes playback and clears isAdActive, and the
                // load may still complete afterwards.
                mainHandler.postDelayed(timeoutRunnable, ON_DEMAND_LOAD_TIMEOUT_MS)

                freshAd.loadAd(StartAppAd.AdMode.AUTOMATIC, object : AdEventListener {
                    override fun onReceiveAd(adObj: Ad) {
                        // Cancel our safety timeout
                        mainHandler.removeCallbacks(timeoutRunnable)

                        // A fresh ad that arrives after the timeout finds hasFinished already true
                        // and goes to the else branch, so it is not shown and playback is not
                        // interrupted again.
                        if (adObj.isReady && !hasFinished.get()) {
                            lastInterstitialTimeMs = System.currentTimeMillis() // Throttle update
                            log("STARTIO_AD_LOADED: Fresh Production Interstitial Received and Ready. Showing now.")
                            val shown = freshAd.showAd("free_tv_play", object : AdDisplayListener {
                                override fun adDisplayed(ad: Ad?) {
                                    log("STARTIO_AD_DISPLAYED: Fresh Production Interstitial Shown (Impression Recorded)")
                                    lastAdLoadStatus = "DISPLAYED"
                                }

                                override fun adHidden(ad: Ad?) {
                                    log("STARTIO_AD_CLOSED: Fresh Production Interstitial closed by user. Resuming Free TV channel playback.")
                                    lastAdLoadStatus = "CLOSED"
                                    finishAndPlay(hasFinished, onAdFinished)
                                    preloadInterstitial(activityOrAppContext)
                                }

                                override fun adClicked(ad: Ad?) {
                                    log("STARTIO_AD_CLICKED: Fresh Production Interstitial clicked")
                                }

                                override fun adNotDisplayed(ad: Ad?) {
                                    logError("STARTIO_AD_NOT_DISPLAYED: Fresh Production Interstitial failed to show: ${ad?.errorMessage}")
                                    lastAdLoadStatus = "NOT_DISPLAYED"
                                    finishAndPlay(hasFinished, onAdFinished)
                                    preloadInterstitial(activityOrAppContext)
                                }
                            })

                            if (!shown) {
                                logError("STARTIO_AD_SHOW_FAILED: freshAd.showAd() returned false")
                                finishAndPlay(hasFinished, onAdFinished)
                                preloadInterstitial(activityOrAppContext)
                            }
                        } else {
                            // Also reached for a late ad after the timeout; finishAndPlay then
                            // does nothing and only the next preload is triggered.
                            logError("STARTIO_AD_LOAD_FAILED: Fresh ad onReceiveAd called but isReady is false")
                            finishAndPlay(hasFinished, onAdFinished)
                            preloadInterstitial(activityOrAppContext)
                        }
                    }

                    override fun onFailedToReceiveAd(adObj: Ad?) {
                        // Cancel our safety timeout
                        mainHandler.removeCallbacks(timeoutRunnable)

                        // Removing the timeout callback first stops the runnable from firing after
                        // this path has already finished the request.
                        val reason = adObj?.errorMessage?.takeIf { it.isNotBlank() } ?: "NO FILL / Ad inventory unavailable"
                        log("STARTIO_AD_NO_FILL: Fresh Production Interstitial Returned No Fill (No inventory available): $reason")
                        lastAdLoadStatus = "NO_FILL"
                        finishAndPlay(hasFinished, onAdFinished)
                        preloadInterstitial(activityOrAppContext)
                    }
                })
            }
        } catch (e: Throwable) {
            // Catches failures from initialize, ad construction, loadAd or showAd; if the timeout
            // was already posted it may still run, but the shared flag makes it a no-op.
            logError("STARTIO_AD_EXCEPTION: ${e.message}", e)
            // CRITICAL FALLBACK GUARANTEE: Even on exception, playback continues without crash
            finishAndPlay(hasFinished, onAdFinished)
        }
    }

    /**
     * compareAndSet lets exactly one caller switch the flag from false to true, so isAdActive is
     * cleared and onAdFinished runs once per request even when several paths finish it.
     */
    private fun finishAndPlay(hasFinished: java.util.concurrent.atomic.AtomicBoolean, onAdFinished: () -> Unit) {
        if (hasFinished.compareAndSet(false, true)) {
            isAdActive = false
            onAdFinished()
        }
    }

    /**
     * Returns the detailed diagnostic status report of Start.io configuration
     */
    fun getDiagnosticsReport(): String {
        // The raw string's common leading indentation is removed by trimIndent; Preloaded Ad Ready
        // is true only when an ad is stored and still reports ready.
        return """
            Start.io Ad Status:
            - App ID: $STARTIO_APP_ID
            - Is Initialized: $isInitialized
            - Test Ads Enabled: false (STRICT PRODUCTION)
            - Last Load Status: $lastAdLoadStatus
            - Preloaded Ad Ready: ${preloadedAd?.isReady == true}
            - Last Error Reason: $lastErrorReason
        """.trimIndent()
    }
}
