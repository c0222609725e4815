/*
 * Tears down player wiring when its Compose effect leaves. It saves progress, detaches the
 * listener, and releases the player only if this caller owns it.
 */
package com.example.playertv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class ReleasePlayerDisposable(
    private val saveProgress: () -> Unit,
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
    private val ownsPlayer: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        saveProgress()
        exoPlayer.removeListener(listener)
        // A player not owned here keeps running; only this listener is detached.
        if (ownsPlayer) {
            exoPlayer.release()
        }
    }
}
