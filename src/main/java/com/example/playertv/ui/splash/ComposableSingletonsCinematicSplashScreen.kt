/*
 * Holds the splash screen content as a reusable composable lambda.
 */
package com.example.playertv.ui.splash

import androidx.compose.runtime.Composable

object ComposableSingletonsCinematicSplashScreen {
    val splashScreenContent: @Composable () -> Unit = {
        CinematicSplashScreen()
    }
}
