/*
 * Adapts Compose click handling to TV remotes and sorts channel clicks into single and double
 * clicks. dpadClickable puts a key handler ahead of the standard clickable, so the remote's centre
 * and Enter keys run the same onClick as a pointer click. rememberChannelDoubleClickHandler stores
 * the last click's time and channel URL in composition state and checks each new click against
 * them.
 */
package com.example.playertv.util

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.Indication
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type

import com.example.playertv.data.iptv.TVChannel

/**
 * TV remote compatible clickable that handles DPAD_CENTER, ENTER and NUMPAD_ENTER keys
 * in addition to the regular clickable behaviour.
 * The click fires on key up; the matching key down is consumed.
 */
@Composable
fun Modifier.dpadClickable(
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
    onClick: () -> Unit
): Modifier {
    // A supplied source is used as is; otherwise one is remembered so it stays the same across
    // recompositions.
    val resolvedInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    val resolvedIndication = indication ?: ripple(bounded = true)
    
    // Keyed on enabled and onClick, so a fresh lambda on each recomposition rebuilds the handler
    // every time.
    val keyEventModifier = remember(enabled, onClick) {
        Modifier.onKeyEvent { keyEvent ->
            if (!enabled) return@onKeyEvent false
            
            when (keyEvent.key) {
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    when (keyEvent.type) {
                        // Returning true stops the down event from reaching later handlers,
                        // including the clickable below.
                        KeyEventType.KeyDown -> true  // Consume but don't handle yet
                        KeyEventType.KeyUp -> {
                            onClick()
                            true
                        }
                        else -> false
                    }
                }
                else -> false
            }
        }
    }
    
    // The key handler comes before clickable, so it sees remote keys first; other keys return
    // false and pass on.
    return this
        .then(keyEventModifier)
        .clickable(
            interactionSource = resolvedInteractionSource,
            indication = resolvedIndication,
            enabled = enabled,
            onClick = onClick
        )
}

/**
 * Returns a click handler that tells a single click from a second click on the same
 * channel (matched by URL) within [doubleClickTimeoutMs].
 */
@Composable
fun rememberChannelDoubleClickHandler(
    onSingleClick: (TVChannel) -> Unit,
    onDoubleClick: (TVChannel) -> Unit,
    doubleClickTimeoutMs: Long = 350L
): (TVChannel) -> Unit {
    // A start value of 0 makes the first click's delta far larger than the timeout, so that click
    // counts as single.
    var lastClickTime by remember { mutableLongStateOf(0L) }
    var lastClickUrl by remember { mutableStateOf<String?>(null) }

    return remember(onSingleClick, onDoubleClick, doubleClickTimeoutMs) {
        { channel: TVChannel ->
            val now = System.currentTimeMillis()
            val delta = now - lastClickTime

            // Example: clicks on one URL at 1000 ms and 1300 ms give a delta of 300 ≤ 350, a
            // double click; onSingleClick already ran for the first.
            if (lastClickUrl == channel.url && delta <= doubleClickTimeoutMs) {
                // After the reset, a third quick click counts as single.
                lastClickTime = 0L
                lastClickUrl = null
                onDoubleClick(channel)
            } else {
                lastClickTime = now
                lastClickUrl = channel.url
                onSingleClick(channel)
            }
        }
    }
}
