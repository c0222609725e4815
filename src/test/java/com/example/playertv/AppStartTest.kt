/*
 * The app's start: SplashActivity plays out and hands off to MainActivity. Run alone
 * (mvn test -Dtest=AppStartTest), it is also the README's start command: it prints the main
 * screen's texts and writes target/screens/main.png.
 */
package com.example.playertv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun splashLandsInMainActivityOnHome() {
        val main = AppHost.start(compose).get()
        assertEquals(AppPage.HOME, main.currentPage.value)
        println("Screen texts: " + AppHost.texts(main).joinToString(" | "))
        println("Screenshot: " + AppHost.screenshot(main, "main").absolutePath)
        compose.onNodeWithText("SETTINGS").performClick()
        assertEquals(AppPage.SETTINGS, main.currentPage.value)
    }
}
