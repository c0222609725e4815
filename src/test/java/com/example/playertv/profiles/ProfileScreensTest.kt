/*
 * The profile jobs as MainActivity shows them: the default profile on first start and the active
 * one after a restart, the "Who's Watching?" picker, and the switcher panel opened from the menu.
 */
package com.example.playertv.profiles

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.playertv.AppHost
import com.example.playertv.MainActivity
import com.example.playertv.data.database.IptvDatabase
import com.example.playertv.data.repository.ProfileRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class ProfileScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shows(text: String) =
        compose.waitUntil(timeoutMillis = 60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun restart(main: ActivityController<MainActivity>): ActivityController<MainActivity> {
        main.pause().stop().destroy()
        // What the last run started (its permission request) is not the next splash's hand-off.
        while (shadowOf(main.get()).nextStartedActivity != null) Unit
        return AppHost.start(compose)
    }

    @Test
    fun aDefaultProfileExistsTheActiveOneSurvivesRestartAndThePickerSelects() {
        var main = AppHost.start(compose)
        shows("MAIN PROFILE")
        runBlocking { ProfileRepository.getInstance(main.get()).createProfile("Kids") }
        compose.onNodeWithText("MAIN PROFILE").performClick()
        shows("Kids")
        compose.onNodeWithText("Kids").performClick()
        shows("KIDS")

        // Two profiles now: the restart opens "Who's Watching?", and the active one stays.
        main = restart(main)
        shows("Who's Watching?")
        compose.onNodeWithText("Back").performClick()
        shows("KIDS")

        // The remote's back key leaves the picker the same way.
        main = restart(main)
        shows("Who's Watching?")
        val picker = main.get()
        compose.runOnUiThread { picker.onBackPressedDispatcher.onBackPressed() }
        shows("KIDS")

        main = restart(main)
        compose.onNodeWithText("Main Profile").performClick()
        shows("MAIN PROFILE")
        assertEquals("Main Profile", runBlocking { ProfileRepository.getInstance(main.get()).getActiveProfile().name })
        main.pause().stop().destroy()
    }

    @Test
    fun switcherSwitchesSetsTheDefaultAndDeletes() {
        val main = AppHost.start(compose)
        runBlocking { ProfileRepository.getInstance(main.get()).createProfile("Kids") }
        compose.onNodeWithText("MAIN PROFILE").performClick()
        shows("Kids")
        compose.onNodeWithText("Kids").performClick()
        shows("KIDS")

        compose.onNodeWithText("KIDS").performClick()
        shows("Default")
        compose.onNodeWithText("Default").performClick()
        compose.waitUntil(timeoutMillis = 60_000) {
            runBlocking { IptvDatabase.getInstance(main.get()).profileDao().getDefaultProfile()?.name } == "Kids"
        }

        // Cards are ordered by name: Kids, then Main Profile.
        compose.onAllNodesWithText("Delete")[1].performClick()
        compose.onAllNodesWithText("Delete").onLast().performClick()
        compose.waitUntil(timeoutMillis = 60_000) { compose.onAllNodesWithText("Main Profile").fetchSemanticsNodes().isEmpty() }

        // The active profile, now the only one, is refused and the error shows.
        compose.onNodeWithText("Delete").performClick()
        compose.onAllNodesWithText("Delete").onLast().performClick()
        shows("Unable to delete this profile.")
        assertEquals(1, runBlocking { IptvDatabase.getInstance(main.get()).profileDao().getProfilesCount() })
        main.pause().stop().destroy()
    }
}
