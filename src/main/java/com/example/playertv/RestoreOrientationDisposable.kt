/*
 * Undoes an orientation change when its Compose effect leaves, restoring the saved requested
 * orientation.
 */
package com.example.playertv

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class RestoreOrientationDisposable(
    private val activity: Activity?,
    private val originalRequestedOrientation: Int
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity skips restoring.
        activity?.requestedOrientation = originalRequestedOrientation
    }
}
