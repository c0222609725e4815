/*
 * Zero-argument callback that writes its stored sub value into the selectedSubFilter state when
 * invoked.
 */
package com.example.playertv.ui.player

import androidx.compose.runtime.MutableState

internal class SubFilterClickAction(
    private val sub: String,
    private val selectedSubFilter: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedSubFilter.value = sub
    }
}
