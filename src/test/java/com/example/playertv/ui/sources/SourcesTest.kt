/*
 * The SOURCES page through MainActivity against the stand-in Xtream panel: adding an Xtream source
 * (its login checked first) or an M3U source, editing, enabling and deleting one; then the rules
 * those jobs rest on: server addresses normalised, refused logins and empty fields saving nothing.
 */
package com.example.playertv.ui.sources

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.playertv.AppHost
import com.example.playertv.MainActivity
import com.example.playertv.data.database.IptvDatabase
import com.example.playertv.data.iptv.IptvService
import com.example.playertv.data.repository.IptvSourceRepository
import com.example.playertv.data.repository.SavedIptvSource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xtream.XtreamPanel
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class SourcesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val panel = XtreamPanel().start()
    private val host = panel.url.removePrefix("http://")

    @After fun stopPanel() = panel.close()

    /**
     * Starts the app and goes from SETTINGS to Sources. Every UI test here begins on that page.
     */
    private fun openSources(): MainActivity {
        val main = AppHost.start(compose).get()
        compose.onNodeWithText("SETTINGS").performClick()
        compose.onNodeWithText("Sources").performClick()
        return main
    }

    /**
     * Finds the field by its label text and replaces its whole content, so values left from an
     * earlier call never mix in.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Blocks for the first emission of observeSources, which gives the list as it stands now, with
     * decrypted fields.
     */
    private fun saved(main: MainActivity): List<SavedIptvSource> = runBlocking { main.sourceRepository.observeSources().first() }

    /**
     * Fills the four Xtream fields in order and submits. The refused-login test calls it
     * repeatedly on the same form.
     */
    private fun addXtream(name: String, address: String, user: String, password: String) {
        type("Name", name)
        type("Server address", address)
        type("Username", user)
        type("Password", password)
        click("Add source")
    }

    @Test
    fun xtreamSourceIsCheckedThenSavedEncryptedAndListed() {
        val main = openSources()
        addXtream("Home panel", panel.url, "viewer", "viewer-pass")
        // A listed row reads as name, type and state joined by " · ".
        AppHost.waitForText(compose, "Home panel · XTREAM · Enabled", substring = true)
        AppHost.screenshot(main, "sources")
        val source = saved(main).single()
        // The repository hands back the plain address, username and password.
        assertEquals(listOf(panel.url, "viewer", "viewer-pass"), listOf(source.url, source.username, source.password))
        val row = runBlocking { IptvDatabase.getInstance(main).iptvSourceDao().getSourceById(source.id)!! }
        // None of the three stored columns equals any plain value, so the database row keeps them
        // only in encrypted form.
        assertFalse(listOf(row.encryptedUrl, row.encryptedUsername, row.encryptedPassword).any { it in listOf(panel.url, "viewer", "viewer-pass") })
    }

    @Test
    fun m3uSourceIsAddedByUrlThenByLocalFileWhichReplacesIt() {
        val main = openSources()
        click("M3U")
        type("Name", "Web list")
        type("Playlist URL", "${panel.url}/get.php?username=viewer&password=viewer-pass&type=m3u_plus")
        click("Add source")
        AppHost.waitForText(compose, "Web list · M3U · Enabled", substring = true)
        // The file holds only the #EXTM3U header, and it is written under the app's files
        // directory.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "list.m3u").apply { writeText("#EXTM3U\n") }
        type("Name", "File list")
        type("Local playlist file", file.path)
        click("Add source")
        AppHost.waitForText(compose, "File list · M3U", substring = true)
        // Only one source remains after the second add: the local file replaced the URL source
        // instead of adding beside it.
        assertEquals(listOf("File list" to file.path), saved(main).map { it.name to it.localPlaylistPath })
    }

    @Test
    fun editFillsTheFormAndSavesTheChange() {
        val main = openSources()
        // The source is added through the repository rather than the form, and the list shows it
        // through the observed flow.
        runBlocking { main.sourceRepository.addXtreamSource("Old name", panel.url, "viewer", "viewer-pass") }
        AppHost.waitForText(compose, "Old name · XTREAM", substring = true)
        click("Edit")
        // Edit loads the saved values into the form, so the old name appears in the Name field.
        compose.onNodeWithText("Old name").assertExists()
        type("Name", "New name")
        click("Save changes")
        AppHost.waitForText(compose, "New name · XTREAM", substring = true)
        assertEquals("New name", saved(main).single().name)
    }

    @Test
    fun enableTurnsADisabledSourceOn() {
        val main = openSources()
        // addM3uSource returns the new id, and the source is disabled at once, so the row first
        // reads Disabled.
        val id = runBlocking { main.sourceRepository.addM3uSource("List", "${panel.url}/list.m3u").also { main.sourceRepository.setSourceEnabled(it, false) } }
        AppHost.waitForText(compose, "List · M3U · Disabled", substring = true)
        click("Enable")
        AppHost.waitForText(compose, "List · M3U · Enabled", substring = true)
        assertTrue(runBlocking { main.sourceRepository.getSource(id)!!.enabled })
    }

    @Test
    fun deleteAsksFirstThenRemovesTheSource() {
        val main = openSources()
        runBlocking { main.sourceRepository.addM3uSource("List", "${panel.url}/list.m3u") }
        AppHost.waitForText(compose, "List · M3U", substring = true)
        click("Delete")
        // Keep dismisses the confirmation, and the source is still saved.
        click("Keep")
        assertEquals(1, saved(main).size)
        click("Delete")
        click("Confirm delete")
        // Deletion finishes asynchronously, so the test polls until the list is empty.
        compose.waitUntil(timeoutMillis = 60_000) { saved(main).isEmpty() }
    }

    @Test
    fun refusedLoginsAndEmptyFieldsShowTheirMessageAndSaveNothing() {
        val main = openSources()
        // The address has no scheme and the password is wrong, and the panel refuses the login.
        addXtream("Panel", host, "viewer", "wrong-pass")
        AppHost.waitForText(compose, "Invalid Username or Password", substring = true)
        // The panel answers the account "lapsed" with an expired subscription, which is refused as
        // well.
        addXtream("Panel", host, "lapsed", "lapsed-pass")
        AppHost.waitForText(compose, "Subscription Expired", substring = true)
        addXtream("Panel", "", "viewer", "viewer-pass")
        AppHost.waitForText(compose, "Server address is empty.", substring = true)
        click("M3U")
        // An M3U source with an empty URL and no local file is rejected before saving.
        type("Playlist URL", "")
        click("Add source")
        AppHost.waitForText(compose, "A playlist URL or local file is required", substring = true)
        // None of the four refused attempts left a source behind.
        assertEquals(emptyList<SavedIptvSource>(), saved(main))
    }

    @Test
    fun serverAddressesAreNormalisedWithOrWithoutSchemeAndEndpoint() {
        // The repository is created directly with no activity running, so the process state is
        // reset first.
        AppHost.freshProcess()
        val repository = IptvSourceRepository.create(RuntimeEnvironment.getApplication())
        // Four forms of the same server: bare host, trailing slash, a player_api.php URL with a
        // query, and a get.php URL with a query.
        listOf(
            host,
            "${panel.url}/",
            "$host/player_api.php?username=viewer&password=viewer-pass",
            "${panel.url}/get.php?username=viewer&password=viewer-pass&type=m3u_plus"
        ).forEach { address ->
            val account = runBlocking { IptvService().validateXtreamCredentials(address, "viewer", "viewer-pass") }
            // The address is the assertion message, so a failure names the form that broke.
            assertEquals(address, "viewer", account.username)
            // An empty name is accepted for the source here.
            runBlocking { repository.addXtreamSource("", address, "viewer", "viewer-pass") }
            assertEquals(address, panel.url, runBlocking { repository.getCurrentSource()!!.url })
        }
    }
}
