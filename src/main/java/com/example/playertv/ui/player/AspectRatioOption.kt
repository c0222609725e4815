/*
 * Pairs each aspect-ratio choice with an English label and an integer resize mode.
 */
package com.example.playertv.ui.player

enum class AspectRatioOption(val labelEn: String, val resizeMode: Int) {
    FIT("Fit Screen", 0),
    FILL("Fill Screen", 3),
    ZOOM("Zoom", 4),
    STRETCH("Stretch", 1)
}
