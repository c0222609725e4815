/*
 * When its Compose effect is disposed, this brings back the system bars and stops keeping the
 * screen on.
 */
package com.example.playertv

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

internal class ShowSystemBarsDisposable(
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        // A null window makes disposal do nothing.
        window?.let {
            val controller = WindowCompat.getInsetsController(it, it.decorView)
            controller.show(WindowInsetsCompat.Type.systemBars())
            // The flag is cleared here so the screen can sleep again once playback leaves.
            it.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
