/*
 * Plays a short intro sound at most once per process session, unless resetSession clears the flag.
 * playIntroSound works on an IO coroutine and returns early when the saved preference disables the
 * sound, the ringer is silent or on vibrate, or media volume is zero. Otherwise it plays a raw
 * resource through MediaPlayer. If no resource id is found, it synthesizes a 2.2 second stereo
 * chord and plays it through a static AudioTrack. Every exception is swallowed, so the intro can
 * never disrupt the caller.
 */
package com.example.playertv.ui.splash

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import com.example.playertv.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.pow
import kotlin.math.sin

object CinematicSoundPlayer {
    /**
     * Marked Volatile so a value written on one thread is seen by others. The flag is set before
     * any of the checks run, so a call that ends up muted or disabled still counts as played.
     */
    @Volatile
    private var hasPlayedInSession = false
    private const val SETTINGS_PREFS = "alin_tv_settings"
    /**
     * This key is not private, so the same key can be used wherever the preference is written.
     * When the key is absent, the sound defaults to enabled.
     */
    const val PREF_INTRO_SOUND_ENABLED = "pref_intro_sound_enabled"

    fun playIntroSound(context: Context) {
        if (hasPlayedInSession) return
        hasPlayedInSession = true

        // Only the application context is captured, so the coroutine does not hold on to the
        // activity context that was passed in.
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val prefs = appContext.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
                val isEnabled = prefs.getBoolean(PREF_INTRO_SOUND_ENABLED, true)
                if (!isEnabled) return@launch

                // If the audio service is unavailable, the ringer and volume checks are skipped
                // and the sound still plays.
                val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (audioManager != null) {
                    when (audioManager.ringerMode) {
                        AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE -> {
                            return@launch
                        }
                    }
                    val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    if (currentVolume == 0) return@launch
                }

                var resId = R.raw.alin_tv_intro
                if (resId == 0) {
                    // Looks up the resource by name. A result of 0 means nothing was found, which
                    // selects the synthesized sound instead.
                    resId = appContext.resources.getIdentifier("alin_tv_intro", "raw", appContext.packageName)
                }

                if (resId != 0) {
                    playFromRawResource(appContext, resId)
                } else {
                    playSynthesizedCinematicSound()
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun playFromRawResource(context: Context, resId: Int) {
        var mediaPlayer: MediaPlayer? = null
        try {
            // create returns null when the player cannot be prepared, and in that case nothing
            // plays.
            mediaPlayer = MediaPlayer.create(context, resId)
            mediaPlayer?.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                // The player releases itself when playback completes. The local reference is
                // dropped as soon as this method returns.
                setOnCompletionListener {
                    it.release()
                }
                start()
            }
        } catch (e: Exception) {
            mediaPlayer?.release()
        }
    }

    private fun playSynthesizedCinematicSound() {
        val sampleRate = 44100
        val durationSeconds = 2.2
        // 44,100 × 2.2 gives 97,020 frames. The buffer doubles this to hold left and right
        // samples, for 194,040 shorts.
        val numSamples = (sampleRate * durationSeconds).toInt()
        val buffer = ShortArray(numSamples * 2) // Stereo interleaved

        val pi2 = 2.0 * Math.PI
        
        // Cinematic frequencies
        val subFreq = 38.0
        
        // Simple harmonic chord frequencies: C2, G2, C3, G3, E4, B4 (Rich cinematic chord)
        val harmonies = doubleArrayOf(65.41, 97.99, 130.81, 196.0, 329.63, 493.88)
        // These weights sum to 1.15. Together with the sub-bass at 0.40, the mix can exceed full
        // scale before the envelope and the 0.85 gain are applied.
        val weights = doubleArrayOf(0.35, 0.25, 0.20, 0.15, 0.12, 0.08)

        var subPhase = 0.0
        val loopPhases = DoubleArray(harmonies.size)

        for (i in 0 until numSamples) {
            val timeSeconds = i.toDouble() / sampleRate

            // 1. Calculate Amplitude Envelope
            val attackTime = 1.0
            val sustainTime = 1.3
            val releaseTime = durationSeconds

            // The envelope rises quadratically over the first second, holds full level until 1.3
            // s, then decays as (1−r)^2.5 to zero at 2.2 s. Example: at t=0.5 the level is 0.25;
            // at t=1.75, r=0.5 and the level is about 0.177.
            val envelope = when {
                timeSeconds < attackTime -> {
                    val ratio = timeSeconds / attackTime
                    ratio * ratio // Quadratic attack curve
                }
                timeSeconds < sustainTime -> 1.0
                else -> {
                    val decayRatio = (timeSeconds - sustainTime) / (releaseTime - sustainTime)
                    (1.0 - decayRatio).pow(2.5) // Smooth cinematic decay
                }
            }

            // 2. Calculate rising sub-bass with subtle dynamic rise modulation
            val instantaneousSubFreq = subFreq + (timeSeconds / releaseTime) * 30.0 // Climbs in frequency
            // Phase is accumulated rather than computed as sin(2πft), so the sweep stays
            // continuous while the frequency changes. The sub-bass climbs from 38 Hz to nearly 68
            // Hz by the end.
            subPhase += pi2 * instantaneousSubFreq / sampleRate
            // Wrapping by 2π keeps the phase small, which preserves floating-point precision over
            // many samples.
            if (subPhase > pi2) subPhase -= pi2
            val subSignal = sin(subPhase) * 0.40

            // 3. Calculate warm harmonious chord
            var chordSignal = 0.0
            for (h in harmonies.indices) {
                loopPhases[h] += pi2 * harmonies[h] / sampleRate
                if (loopPhases[h] > pi2) loopPhases[h] -= pi2
                chordSignal += sin(loopPhases[h]) * weights[h]
            }

            // 4. Calculate high-frequency sparkle crystal tone (starts slightly late)
            val sparkleEnvelope = if (timeSeconds in 0.7..1.4) {
                // The sparkle envelope is a half sine running from 0.7 s to 1.4 s. It peaks at
                // 0.12 at 1.05 s.
                val sparkleRatio = (timeSeconds - 0.7) / (1.4 - 0.7)
                sin(sparkleRatio * Math.PI) * 0.12
            } else 0.0
            
            val sparkleFreq = 1046.5 // C6 crystal ping
            val sparkleSignal = sin(pi2 * sparkleFreq * timeSeconds) * sparkleEnvelope

            // 5. Combine signals
            val combinedSignal = (subSignal + chordSignal + sparkleSignal) * envelope * 0.85

            // 6. Gentle spatial pan to simulate 3D space; left and right sweep a quarter cycle apart
            val panLeft = Math.sin(pi2 * 0.5 * timeSeconds) * 0.15 + 0.85 // sweeps slowly between 70% and 100% volume
            // The right channel is offset by π/2 from the left. Both gains stay between 0.70 and
            // 1.00.
            val panRight = Math.sin(0.5 * pi2 * timeSeconds + Math.PI / 2) * 0.15 + 0.85
            
            // Left channel
            val leftVal = (combinedSignal * panLeft * Short.MAX_VALUE).coerceIn(Short.MIN_VALUE.toDouble(), Short.MAX_VALUE.toDouble()).toInt().toShort()
            // Right channel
            val rightVal = (combinedSignal * panRight * Short.MAX_VALUE).coerceIn(Short.MIN_VALUE.toDouble(), Short.MAX_VALUE.toDouble()).toInt().toShort()

            // Samples are stored interleaved: left at even indices, right at odd indices.
            buffer[i * 2] = leftVal
            buffer[i * 2 + 1] = rightVal
        }

        // Configure AudioTrack
        val minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // Static mode needs the whole clip to fit in the track buffer. 194,040 shorts × 2 bytes
        // gives 388,080 bytes, so this size is used unless the reported minimum is larger.
        val audioBufferSize = maxOf(minBufferSize, buffer.size * 2)

        val audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setBufferSizeInBytes(audioBufferSize)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()

        // In static mode the data must be written before play is called.
        audioTrack.write(buffer, 0, buffer.size)
        audioTrack.play()

        // Clean up resources automatically once playback is finished
        CoroutineScope(Dispatchers.IO).launch {
            // Waits for the clip length plus a 200 ms margin (2,400 ms in total) before stopping
            // and releasing the track.
            delay((durationSeconds * 1000).toLong() + 200)
            try {
                audioTrack.stop()
                audioTrack.release()
            } catch (e: Exception) {}
        }
    }

    /**
     * Allows the intro sound to play again.
     */
    fun resetSession() {
        // This only clears the flag. The next playIntroSound call still rechecks the preference,
        // the ringer and the volume.
        hasPlayedInSession = false
    }
}
