/*
 * Builds a pointer handler where a double tap flips the fullscreen flag and sets the activity's
 * orientation. A single tap toggles the controls and bumps an interaction counter.
 */
package com.example.playertv

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

@Suppress("FunctionName")
fun FullscreenTapHandler(
    activity: Activity?,
    fullscreenState: MutableState<Boolean>,
    showControlsState: MutableState<Boolean>,
    interactionKeyState: MutableIntState
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(
        onDoubleTap = {
            val nextFullscreen = !fullscreenState.value
            fullscreenState.value = nextFullscreen
            activity?.requestedOrientation = if (fullscreenState.value) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        },
        onTap = {
            showControlsState.value = !showControlsState.value
            interactionKeyState.intValue = interactionKeyState.intValue + 1
        }
    )
}
