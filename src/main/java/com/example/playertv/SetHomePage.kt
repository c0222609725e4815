package com.example.playertv

import androidx.compose.runtime.MutableState

/**
 * Switches the shared current-page state to the home page.
 */
private suspend fun setHomePage(currentPage: MutableState<AppPage>) {
    currentPage.value = AppPage.HOME
}
