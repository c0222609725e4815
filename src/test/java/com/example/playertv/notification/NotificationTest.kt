/*
 * Push messages as AlinTvFirebaseMessagingService receives them: in the background they go to the
 * tray and a tap opens MainActivity with the payload shown; in the foreground they show in the
 * app; a dismissed id is dropped; a new token is stored; an announcement published from SETTINGS
 * is posted to the tray.
 */
package com.example.playertv.notification

import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.playertv.AppHost
import com.example.playertv.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets Compose draw under Robolectric, and the qualifiers fix a 960 by 540 dp
 * landscape window for every test unless a test overrides them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class NotificationTest {
    /**
     * The rule launches no activity itself; each test starts one through Robolectric or
     * AppHost.start, and the rule finds the Compose content there.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so each read fetches the shadow of the application's NotificationManager again,
     * which records every notification posted.
     */
    private val tray get() = shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(NotificationManager::class.java))

    /**
     * Runs before every test, so even a test that never starts the app begins after
     * AppHost.freshProcess.
     */
    @Before
    fun newProcess() = AppHost.freshProcess()

    /**
     * Builds and creates a new service instance for each message and calls onMessageReceived
     * directly. The RemoteMessage is addressed to FCM_TOPIC and carries only a data map, for
     * example receive("id" to "n2") gives data {id=n2}.
     */
    private fun receive(vararg data: Pair<String, String>) =
        Robolectric.buildService(AlinTvFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder(AlinTvNotificationManager.FCM_TOPIC).setData(mapOf(*data)).build())

    @Test
    fun backgroundMessageGoesToTheTrayAndItsTapShowsItInMainActivityWithItsUpdate() {
        // No activity has been started, so this message is handled as a background one and must
        // reach the tray.
        receive("id" to "n1", "title" to "Version 2.0", "body" to "Faster start", "apkUrl" to "https://media-host.example/app.apk")
        // single() fails if zero notifications or more than one were posted.
        val posted = tray.allNotifications.single()
        assertEquals(AlinTvNotificationManager.CHANNEL_ID, posted.channelId)
        // savedIntent is the Intent the notification's PendingIntent would launch when tapped.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)

        // setup() takes MainActivity through create, start and resume with the tap intent, so the
        // payload is read from that intent.
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        compose.onNodeWithText("Version 2.0").assertExists()
        // The body shows in the banner and, as release notes, in the update dialog.
        compose.onAllNodesWithText("Faster start").assertCountEquals(2)
        // The message carried an apkUrl, and the update dialog's button shows alongside its
        // release notes.
        compose.onNodeWithText("UPDATE NOW").assertExists()
    }

    @Test
    fun newTokenIsStored() {
        // onNewToken is called directly, and the token is read back through the manager instance
        // for the application context.
        Robolectric.buildService(AlinTvFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        assertEquals("token-1", AlinTvNotificationManager.getInstance(ApplicationProvider.getApplicationContext()).getFcmToken())
    }

    @Test
    fun foregroundMessageShowsInTheAppAndOnceDismissedIsDropped() {
        // With the app started, the same kind of message is shown in the app and nothing is posted
        // to the tray.
        AppHost.start(compose)
        receive("id" to "n2", "title" to "Sports pack", "body" to "New channels")
        compose.onNodeWithText("New channels").assertExists()
        assertTrue(tray.allNotifications.isEmpty())

        compose.onNodeWithText("DISMISS").performClick()
        compose.onNodeWithText("New channels").assertDoesNotExist()
        // The same id "n2" arrives again after being dismissed, and it is neither shown nor
        // posted.
        receive("id" to "n2", "title" to "Sports pack", "body" to "New channels")
        compose.onNodeWithText("New channels").assertDoesNotExist()
        assertTrue(tray.allNotifications.isEmpty())
    }

    @Test
    @Config(qualifiers = "w320dp-h540dp") // a text field in a dialog on a wider window never idles (Robolectric issue 8460)
    fun anAnnouncementFromSettingsIsPostedAsANotification() {
        AppHost.start(compose)
        // performScrollTo is needed because SETTINGS may lie outside this narrow window.
        compose.onNodeWithText("SETTINGS").performScrollTo().performClick()
        compose.onNodeWithText("Publish an announcement").performClick()
        // The form's fields are found by their prefilled text and replaced, so these lines depend
        // on those default values.
        compose.onNodeWithText("New ALIN TV 2.3 Update Available").performTextReplacement("Version 2.4")
        compose.onNodeWithText("https://downloads.example/download/app_v2.3.apk").performTextReplacement("https://downloads.example/app_v2.4.apk")
        compose.onNodeWithText("🚀 Publish & Send FCM").performClick()
        val posted = shadowOf(tray.allNotifications.single())
        assertEquals("Version 2.4", posted.contentTitle)
        // The edited URL travels as the notification_apk_url extra of the intent that the
        // notification's tap launches.
        assertEquals("https://downloads.example/app_v2.4.apk", shadowOf(tray.allNotifications.single().contentIntent).savedIntent.getStringExtra("notification_apk_url"))
        // No node containing the panel's title remains, so publishing also closes the panel.
        compose.onAllNodesWithText("Publisher & Notification Panel", substring = true).assertCountEquals(0)
    }
}
