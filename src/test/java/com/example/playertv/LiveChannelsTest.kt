/*
 * The rules the LIVE page rests on, against the Xtream stand-in: loadChannels merges every enabled
 * source and keeps one of each channel, a failing source leaves the others (and its message shows
 * only when nothing loaded), a failing category list leaves the channels, and the content cache
 * serves a second load from memory and from its gzip disk copy without the network until the
 * source is edited.
 */
package com.example.playertv

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.playertv.data.database.IptvDatabase
import com.example.playertv.data.database.IptvSourceEntity
import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.data.repository.IptvContentRepository
import com.example.playertv.data.repository.IptvSourceRepository
import com.example.playertv.data.repository.SavedIptvSource
import com.example.playertv.data.security.CredentialCrypto
import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xtream.XtreamPanel

@RunWith(RobolectricTestRunner::class)
class LiveChannelsTest {
    /**
     * The context comes from Robolectric's application, so the database, the crypto and the
     * content cache all live in the test's own app process.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val panel = XtreamPanel().start()
    /**
     * AppHost.freshProcess() runs first, so each test instance builds its IptvSourceRepository
     * only after that call.
     */
    private val sources = run { AppHost.freshProcess(); IptvSourceRepository.create(context) }

    @After fun stopPanel() = panel.close()

    /** A second source beside the one the repository keeps, as a restored backup adds it. */
    private fun insert(type: String, url: String, user: String? = null, pass: String? = null) = runBlocking {
        // Writes straight through the DAO and encrypts the URL and any credentials with
        // CredentialCrypto; an M3U source passes no user or password, so those columns stay null
        // and its name ends in null.
        IptvDatabase.getInstance(context).iptvSourceDao().insertSource(
            IptvSourceEntity(name = "$type $user", type = type, encryptedUrl = CredentialCrypto.encrypt(url),
                encryptedUsername = user?.let(CredentialCrypto::encrypt), encryptedPassword = pass?.let(CredentialCrypto::encrypt))
        )
    }

    /**
     * Runs loadChannels to completion on fresh Compose states, with loading set to true
     * beforehand, and returns the final channel list, error text and loading flag.
     */
    private fun load(enabled: List<SavedIptvSource>): Triple<List<TVChannel>, String, Boolean> {
        val channels = mutableStateOf<List<TVChannel>>(emptyList())
        val error = mutableStateOf("")
        val loading = mutableStateOf(true)
        runBlocking { loadChannels(enabled, IptvContentRepository(context, sources), channels, error, loading) }
        return Triple(channels.value, error.value, loading.value)
    }

    @Test
    fun sourcesAreMergedDeduplicatedAndAFailingOneLeavesTheOthers() {
        // Three sources are added: a good Xtream login; an M3U playlist from the same panel and
        // login, which yields the same channels again; and an Xtream login with a wrong password,
        // which fails.
        insert(IptvSourceRepository.TYPE_XTREAM, panel.url, "viewer", "viewer-pass")
        insert(IptvSourceRepository.TYPE_M3U, "${panel.url}/get.php?username=viewer&password=viewer-pass")
        insert(IptvSourceRepository.TYPE_XTREAM, panel.url, "viewer", "wrong-pass")
        val all = runBlocking { sources.observeSources().first() }

        val (channels, error, loading) = load(all)
        // Two names from three sources means the M3U source's repeated channels were dropped and
        // the failing source added none.
        assertEquals(listOf("Stand-in News", "Stand-in Sports"), channels.map { it.name }.sorted())
        // The failing source's message stays hidden because the other sources loaded channels.
        assertEquals("", error)
        assertEquals(false, loading)

        // With only the failing source enabled, nothing loads and its message is the one shown;
        // the filter relies on SavedIptvSource exposing the password in plain form.
        val (none, failure, _) = load(all.filter { it.password == "wrong-pass" })
        assertTrue(none.isEmpty())
        // The message is also the assertion text, so a mismatch prints what was shown.
        assertTrue(failure, failure.contains("invalid username or password"))
    }

    @Test
    fun aFailingCategoryListLeavesTheChannels() {
        // Only the category action answers 500; the channel actions still answer normally.
        panel.actions["get_live_categories"] = { XtreamPanel.Reply(500, "text/plain", "Down".toByteArray()) }
        insert(IptvSourceRepository.TYPE_XTREAM, panel.url, "viewer", "viewer-pass")
        val (channels, error, _) = load(runBlocking { sources.observeSources().first() })
        // The channels still arrive and no error shows, so a failed category list does not fail
        // the whole load.
        assertEquals(listOf("Stand-in News", "Stand-in Sports"), channels.map { it.name }.sorted())
        assertEquals("", error)
    }

    @Test
    fun cacheServesWithoutTheNetworkUntilTheSourceIsEdited() {
        val server = panel.url
        val id = runBlocking { sources.addXtreamSource("Panel", server, "viewer", "viewer-pass") }
        val repository = IptvContentRepository(context, sources)
        // The first load goes to the server and fills both the memory cache and the disk copy.
        val first = runBlocking { repository.loadLiveChannels(id) }
        assertEquals(2, first.size)
        panel.close()
        // With the server closed, the same repository answers from memory.
        assertEquals(first, runBlocking { repository.loadLiveChannels(id) })
        // A new repository starts with an empty memory cache, so this answer can only come from
        // the disk copy.
        assertEquals(first, runBlocking { IptvContentRepository(context, sources).loadLiveChannels(id) })

        // A pause of a few milliseconds keeps the edit after the cached load.
        Thread.sleep(5)
        // The edit carries identical values, so the edit itself, not a changed field, makes the
        // cache stale.
        runBlocking { sources.updateXtreamSource(id, "Panel", server, "viewer", "viewer-pass") }
        // The next load goes to the closed server and throws instead of serving the cache.
        assertThrows(Exception::class.java) { runBlocking { repository.loadLiveChannels(id) } }
    }
}
