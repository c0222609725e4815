/*
 * The rules the Free TV catalogue rests on: repeated entries folded into one channel, disabled
 * URLs left out of a playlist, paid entries dropped everywhere but the subscription list, a
 * channel's country, one id per public VOD movie, and a gzip-encoded playlist read as text.
 */
package com.example.playertv.data.iptv

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xtream.XtreamPanel

/**
 * Runs under Robolectric for the application Context that the repository's disabled list, bundled
 * playlists and caches take.
 */
@RunWith(RobolectricTestRunner::class)
class FreeTvRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The playlist that parsed channels are attributed to; its URL is never fetched here.
     */
    private val playlist = FreeTvPlaylist("test", "Test", "📺", "local://test.m3u", section = "test")

    @Test
    fun repeatedEntriesFoldIntoOneChannelWithTheirMetadataMerged() {
        // The second and fourth entries share a URL under different names. The first and third
        // differ only in the URL's query and in the name's case and punctuation. Both pairs fold
        // into one channel, in order of first appearance.
        val channels = FreeTvRepository.deduplicateChannels(listOf(
            TVChannel("Al Jazeera", "http://news.example/live.m3u8?token=1"),
            TVChannel("Other", "http://other.example/live.m3u8"),
            TVChannel("AL-Jazeera", "http://news.example/live.m3u8?token=2", logo = "aj.png"),
            TVChannel("Copy", "http://other.example/live.m3u8", country = "FR")
        ))
        // Each folded channel keeps its first entry's name, and a logo missing there is taken from
        // the later copy.
        assertEquals(listOf("Al Jazeera" to "aj.png", "Other" to null), channels.map { it.name to it.logo })
        // The first entry's URL, token=1, is kept.
        assertEquals(listOf("http://news.example/live.m3u8?token=1", "http://other.example/live.m3u8"), channels.map { it.url })
        // The country comes from the later "Copy" entry, because the first one had none.
        assertEquals("FR", channels[1].country)
    }

    @Test
    fun disabledUrlsAreLeftOut() = runBlocking {
        // Disabling works by stream URL and hides Maroc Info from the Morocco playlist.
        FreeTvRepository.setChannelDisabled(context, "https://streams.example/ma/maroc-info.m3u8", true)
        assertEquals(listOf("Atlas Culture"), FreeTvRepository.loadCountryPlaylist(context, "Morocco").map { it.name })
        // Re-enabling brings it back in its original place; it also clears the disabled entry, so
        // no state is left behind.
        FreeTvRepository.setChannelDisabled(context, "https://streams.example/ma/maroc-info.m3u8", false)
        assertEquals(listOf("Maroc Info", "Atlas Culture"), FreeTvRepository.loadCountryPlaylist(context, "Morocco").map { it.name })
    }

    @Test
    fun paidEntriesAreDroppedOutsideTheSubscriptionList() = runBlocking {
        // Of the three entries, the second and third are expected to count as paid.
        val text = "#EXTM3U\n#EXTINF:-1,Free One\nhttp://free.example/1.m3u8\n#EXTINF:-1,Sport Plus Ⓢ\nhttp://paid.example/1.m3u8\n" +
            "#EXTINF:-1,Canal+ Cinema\nhttp://paid.example/2.m3u8\n"
        assertEquals(listOf("Free One"), FreeTvRepository.parseChannels(text, playlist).map { it.name })
        assertEquals(listOf("Free One", "Sport Plus Ⓢ", "Canal+ Cinema"), FreeTvRepository.parseChannels(text, playlist, allowPaid = true).map { it.name })
        // Clearing the in-memory copy makes readLiveSubscriptionCache load its list again; the
        // list keeps its paid "(S)" entry.
        FreeTvRepository.cachedLiveSubscriptionMemory = null
        assertEquals(listOf("Stadium Live (S)", "Prime Stories"), FreeTvRepository.readLiveSubscriptionCache(context).map { it.name })
    }

    @Test
    fun countryShortNamesMatchOnlyAsWholeWords() {
        // "Ukraine" and "Jerusalem" keep their own names rather than matching a shorter name
        // inside them, while "UK" standing alone in "UK News" gives GB.
        assertEquals("UKRAINE", FreeTvRepository.normalizeCountryInfo("Ukraine", null).first)
        assertEquals("JERUSALEM", FreeTvRepository.normalizeCountryInfo("Jerusalem", null).first)
        assertEquals("GB", FreeTvRepository.normalizeCountryInfo(null, "UK News").first)
    }

    @Test
    fun publicVodMoviesFromSeveralPlaylistsHaveDistinctIds() = runBlocking {
        // Clearing the memory cache forces a real load across several playlists. The loaded movies
        // must yield four distinct ids.
        FreeTvRepository.cachedPublicVodMemory = null
        assertEquals(4, FreeTvRepository.loadDefaultPublicVod(context).first.map { it.item.id }.toSet().size)
    }

    @Test
    fun aGzipEncodedPlaylistIsReadAsText() = runBlocking {
        // A panel started only for this test; use closes it even when the assertion fails.
        XtreamPanel().start().use { panel ->
            panel.routes["free.m3u"] = { exchange, _ ->
                exchange.responseHeaders.add("Content-Encoding", "gzip")
                val body = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("#EXTM3U\n#EXTINF:-1,Free One\nhttp://free.example/1.m3u8\n".toByteArray()) } }
                XtreamPanel.Reply(200, "audio/x-mpegurl", body.toByteArray())
            }
            // fetchText must undo the gzip Content-Encoding, so parseChannels receives plain
            // playlist text and finds the one channel.
            assertEquals(listOf("Free One"), FreeTvRepository.parseChannels(NetworkEngine.fetchText("${panel.url}/free.m3u"), playlist).map { it.name })
        }
    }
}
