/*
 * Pairs each aspect-ratio choice with an English label and an integer resize mode.
 */
package com.example.playertv.ui.player

import androidx.media3.ui.AspectRatioFrameLayout

enum class AspectRatioOption(val labelEn: String, val resizeMode: Int) {
    FIT("Fit Screen", AspectRatioFrameLayout.RESIZE_MODE_FIT),
    FILL("Fill Screen", AspectRatioFrameLayout.RESIZE_MODE_FILL),
    ZOOM("Zoom", AspectRatioFrameLayout.RESIZE_MODE_ZOOM),
    STRETCH("Stretch", AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH)
}
