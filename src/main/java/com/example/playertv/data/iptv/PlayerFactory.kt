/*
 * Builds ExoPlayer instances tuned for IPTV playback, with one bandwidth meter and the shared
 * OkHttp client used by all of them. createOptimizedExoPlayer builds an OkHttp-backed data source
 * factory, adds a capped retry policy, picks live or VOD buffer sizes, and configures track
 * selection and renderers before assembling the player. The same meter instance listens to network
 * reads and serves as the player's bandwidth meter, so measured throughput drives adaptive quality
 * choices.
 */
package com.example.playertv.data.iptv

import android.content.Context

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

import okhttp3.OkHttpClient

object PlayerFactory {
    /**
     * Resolved on first access and then reused by every data source this factory creates.
     */
    val okHttpClient: OkHttpClient by lazy {
        NetworkEngine.okHttpClient
    }
    
    /**
     * One meter for the whole process, created once; the synchronized getter makes sure concurrent
     * first calls build only one.
     */
    private var bandwidthMeter: DefaultBandwidthMeter? = null

    @Synchronized
    fun getBandwidthMeter(context: Context): DefaultBandwidthMeter {
        if (bandwidthMeter == null) {
            // Built from the application context so the long-lived singleton holds no activity
            // reference.
            bandwidthMeter = DefaultBandwidthMeter.Builder(context.applicationContext)
                .setResetOnNetworkTypeChange(true) // reset bandwidth estimate when the network type changes
                .build()
        }
        // Non-null here because the check above runs under the same lock.
        return bandwidthMeter!!
    }

    fun createDataSourceFactory(context: Context): DataSource.Factory {
        val bandwidthMeterInstance = getBandwidthMeter(context)
        // Registering the meter as the transfer listener lets it measure the bytes of every HTTP
        // load.
        val httpDataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36")
            .setTransferListener(bandwidthMeterInstance)
        // DefaultDataSource serves local file, asset and content URIs itself and hands network
        // URIs to the OkHttp factory.
        return DefaultDataSource.Factory(context.applicationContext, httpDataSourceFactory)
    }

    fun createOptimizedExoPlayer(
        context: Context,
        isLive: Boolean = false
    ): ExoPlayer {
        val applicationContext = context.applicationContext
        val bandwidthMeterInstance = getBandwidthMeter(applicationContext)
        val dataSourceFactory = createDataSourceFactory(applicationContext) // CUSTOM OKHTTP CLIENT INTEGRATION
        
        // CUSTOM LOAD ERROR HANDLING PRECISION (EXPONENTIAL BACKOFF WITH CAPS)
        val loadErrorHandlingPolicy = object : DefaultLoadErrorHandlingPolicy() {
            override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                // errorCount counts the errors this load has hit, including the current one, so it
                // starts at 1.
                val errorCount = loadErrorInfo.errorCount
                // Returning C.TIME_UNSET makes the player treat the error as fatal instead of
                // retrying, so the eleventh failure ends the load.
                return if (errorCount > 10) {
                    C.TIME_UNSET // TERMINATE RETRIES
                } else {
                    // Starts at 500ms, slowly increases up to 4000ms (4 seconds) max
                    val backoffMs = (500.0 * Math.pow(1.20, (errorCount - 1).toDouble())).toLong()
                    // Example: errorCount 1 gives 500 ms, 2 gives 600 ms, and 10 gives 500 × 1.2^9
                    // ≈ 2579 ms, so the delays stay below the 4000 ms cap.
                    backoffMs.coerceAtMost(4000L)
                }
            }
        }
        
        // Media sources built here load through the OkHttp data source and use the retry policy
        // above.
        val mediaSourceFactory = DefaultMediaSourceFactory(applicationContext)
            .setDataSourceFactory(dataSourceFactory)
            .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)

        // LOAD CONTROL PRECISION TUNING
        // Live streams start playback sooner and keep a shorter back buffer than VOD
        val loadControl = if (isLive) {
            // Both profiles share a 15 s minimum and a 50 s maximum buffer and differ only in
            // start thresholds and kept back buffer. With no byte target and time taking priority,
            // these durations alone bound buffering.
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    15000, // minBufferMs (min buffered duration)
                    50000, // maxBufferMs (max buffered duration)
                    500,   // bufferForPlaybackMs (start playing quickly at 0.5 seconds)
                    1000   // bufferForPlaybackAfterRebufferMs 
                )
                .setTargetBufferBytes(C.LENGTH_UNSET) // no hard cap in bytes
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(5000, true) // KEEP ONLY 5 SECONDS OF BACK BUFFER
                .build()
        } else {
            // VOD buffer
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    15000, // 15 seconds min
                    50000, // 50 seconds max
                    800,   // bufferForPlaybackMs
                    1500
                )
                .setTargetBufferBytes(C.LENGTH_UNSET)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(8000, true)
                .build()
        }

        // TRACK SELECTION
        val trackSelector = DefaultTrackSelector(applicationContext).apply {
            // Apply optimized quality & capabilities configuration
            parameters = buildUponParameters()
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .setAllowMultipleAdaptiveSelections(true)
                // Permit selecting tracks beyond the video constraints when nothing else fits
                .setExceedVideoConstraintsIfNecessary(true) 
                
                // Track Language & Subtitle Default Selection
                .setSelectUndeterminedTextLanguage(true) // Ensures undetermined subs are loaded
                .setIgnoredTextSelectionFlags(0) // Don't ignore any text selection flags
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false) // Keep text tracks enabled
                .setPreferredTextRoleFlags(
                    C.ROLE_FLAG_CAPTION or C.ROLE_FLAG_SUBTITLE
                )
                .build()
        }

        // RenderersFactory with decoder fallback and extension renderers enabled
        val renderersFactory = DefaultRenderersFactory(applicationContext).apply {
            setEnableDecoderFallback(true) // Try other decoders if the primary one fails to initialize
            // EXTENSION_RENDERER_MODE_ON adds any bundled extension decoders after the core ones,
            // so the built-in decoders are tried first.
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        }

        // The meter is passed here too, so adaptive track choices use the throughput estimate that
        // the data sources feed.
        return ExoPlayer.Builder(applicationContext, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(bandwidthMeterInstance)
            .setLoadControl(loadControl)
            .setSeekParameters(SeekParameters.CLOSEST_SYNC) // seek to the closest sync frame
            .build()
    }
}
