/*
 * The download rules that the page tests don't reach: an encrypted HLS playlist is refused with its
 * message and leaves no file; less than 20 MiB free refuses before any transfer; an attempt after a
 * dropped one resumes from the bytes on disk; a small body is deleted before the system-manager
 * fallback, which pausing removes; an HLS segment that fails every attempt fails the download, and
 * one retried after a drop is written once.
 */
package com.example.playertv.data.download

import android.app.DownloadManager
import com.example.playertv.AppHost
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xtream.XtreamPanel

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    /**
     * A new panel is started for each test instance, and stopPanel closes it after the test.
     */
    private val panel = XtreamPanel().start()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The tests read downloadsFlow with single(), which throws unless exactly one download is
     * listed, so each test needs a fresh start.
     */
    @Before fun freshProcess() = AppHost.freshProcess()

    @After fun stopPanel() = panel.close()

    /** The low variant's media playlist of the stand-in's HLS episode: three segments. */
    private val hls = DownloadItem("hls", "HLS", null, null, "${panel.url}/series/viewer/viewer-pass/5032/low.m3u8", null, state = DownloadState.DOWNLOADING, addedAt = 0L)

    /** A 900-byte page with 200, as a panel's error page. */
    private fun servePage() { panel.routes["page"] = { _, _ -> XtreamPanel.Reply(200, "text/html", ByteArray(900)) } }

    /** Sends the first third of [body] as a reply of [code] and [body]'s length, then drops the connection. */
    private fun drop(exchange: HttpExchange, code: Int, body: ByteArray): Nothing {
        // The header announces the full length, but only a third is sent. For example, a 900-byte
        // body sends 300 bytes, so the client sees a short body rather than a clean end.
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body, 0, body.size / 3)
        exchange.responseBody.flush()
        exchange.close()
        // Throwing ends the handler, so nothing more is written to the closed exchange. The
        // Nothing return type lets drop sit in a branch where a Reply is expected.
        throw IOException("dropped")
    }

    /**
     * Polls every 20 ms for at most 60 s and returns silently on timeout, so callers must assert
     * afterwards.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun encryptedHlsIsRefusedWithItsMessage() {
        AlinTvDownloadManager.startDownload(context, "locked", "Locked", streamUrl = "${panel.url}/series/viewer/viewer-pass/5032/aes.m3u8")
        val end = System.currentTimeMillis() + 60_000
        // Waits until the only entry leaves DOWNLOADING, or for 60 s.
        while (AlinTvDownloadManager.downloadsFlow.value.single().state == DownloadState.DOWNLOADING && System.currentTimeMillis() < end) Thread.sleep(20)
        val refused = AlinTvDownloadManager.downloadsFlow.value.single()
        assertEquals(DownloadState.FAILED, refused.state)
        assertEquals("بث محمي بنظام التشفير (DRM / AES-128). التنزيل غير متاح لهذا البث.", refused.errorMessage)
        // The failed entry still names a local path, and no file may exist there.
        assertFalse(File(refused.localFilePath!!).exists())
    }

    @Test
    fun lessThan20MiBFreeIsRefused() {
        val item = DownloadItem("tight", "Tight", null, null, "${panel.url}/movie/viewer/viewer-pass/501.mp4", null, state = DownloadState.DOWNLOADING, addedAt = 0L)
        // A folder that does not exist has no free space.
        val outputFile = File(context.filesDir, "missing/tight.mp4")
        // Calls the download body directly, without startDownload, with false as its first
        // argument; the HLS tests below pass true.
        runBlocking { downloadFileInternalBody(false, item, outputFile, context) }
        // The refusal still reaches downloadsFlow, so the body records the item's state itself.
        val refused = AlinTvDownloadManager.downloadsFlow.value.single()
        assertEquals(DownloadState.FAILED, refused.state)
        assertEquals("المساحة المتاحة على الجهاز غير كافية للتحميل.", refused.errorMessage)
        // The output file was never created, showing the check comes before any transfer.
        assertFalse(outputFile.exists())
    }

    @Test
    fun anAttemptAfterADropResumesFromTheBytesOnDisk() {
        val path = "movie/viewer/viewer-pass/501.mp4"
        // Read through the unmodified route first, so it is the reference copy of the whole file.
        val whole = URL("${panel.url}/$path").readBytes()
        val movies = panel.routes.getValue("movie")
        val calls = AtomicInteger()
        // Only the first request is dropped: it answers 206 from byte 1000 and sends a third of
        // the rest. Later requests reach the original handler.
        panel.routes["movie"] = { exchange, query -> if (calls.getAndIncrement() == 0) drop(exchange, 206, whole.copyOfRange(1_000, whole.size)) else movies(exchange, query) }
        // The first 1000 bytes are already on disk, so the transfer should continue from that
        // offset.
        val file = File(context.filesDir, "drop.mp4").apply { writeBytes(whole.copyOf(1_000)) }
        val item = DownloadItem("drop", "Drop", null, null, "${panel.url}/$path", null, state = DownloadState.DOWNLOADING, addedAt = 0L)
        // true means the direct stream finished on its own. The byte comparison below fails if the
        // dropped part was written twice or the seeded bytes were re-fetched in front of them.
        assertTrue(runBlocking { downloadDirectStreamBody(file, item, context) })
        assertArrayEquals(whole, file.readBytes())
    }

    @Test
    fun aSmallBodyIsDeletedBeforeTheFallback() {
        servePage()
        val file = File(context.filesDir, "page.mp4")
        val item = DownloadItem("page", "Page", null, null, "${panel.url}/page/error.mp4", null, state = DownloadState.DOWNLOADING, addedAt = 0L)
        // false means the direct stream gave up, and the 900-byte page must not be left behind as
        // a movie file.
        assertFalse(runBlocking { downloadDirectStreamBody(file, item, context) })
        assertFalse(file.exists())
    }

    @Test
    fun pausingAFallbackRemovesItsSystemTransfer() {
        servePage()
        AlinTvDownloadManager.startDownload(context, "page", "Page", streamUrl = "${panel.url}/page/error.mp4")
        // Robolectric's shadow counts the requests queued in the system DownloadManager, which is
        // where the fallback goes once the direct stream gives up.
        val system = shadowOf(context.getSystemService(DownloadManager::class.java))
        waitUntil { system.requestCount == 1 }
        AlinTvDownloadManager.pauseDownload(context, "page")
        // The assertion follows the wait because waitUntil does not fail on timeout.
        waitUntil { system.requestCount == 0 }
        assertEquals(0, system.requestCount)
    }

    @Test
    fun aSegmentThatFailsEveryAttemptFailsTheDownload() {
        val series = panel.routes.getValue("series")
        // Segment 1 of 0..2 gets a 404 on every request, so no retry can fill the gap.
        panel.routes["series"] = { exchange, query -> if (exchange.requestURI.path.endsWith("low-1.mp3")) XtreamPanel.Reply.notFound() else series(exchange, query) }
        runBlocking { downloadFileInternalBody(true, hls, File(context.filesDir, "gap.ts"), context) }
        assertEquals(DownloadState.FAILED, AlinTvDownloadManager.downloadsFlow.value.single().state)
    }

    @Test
    fun aSegmentRetriedAfterADropIsWrittenOnce() {
        // The three segments of the low variant, fetched before the route is swapped, form the
        // expected content.
        val segments = (0..2).map { URL("${panel.url}/series/viewer/viewer-pass/5032/low-$it.mp3").readBytes() }
        val series = panel.routes.getValue("series")
        val calls = AtomicInteger()
        // Only the first request for segment 1 is cut after a third; the retry is served whole.
        panel.routes["series"] = { exchange, query -> if (exchange.requestURI.path.endsWith("low-1.mp3") && calls.getAndIncrement() == 0) drop(exchange, 200, segments[1]) else series(exchange, query) }
        val file = File(context.filesDir, "retry.ts")
        runBlocking { downloadFileInternalBody(true, hls, file, context) }
        // The file must be exactly segment 0, then 1, then 2, so the partial bytes from the
        // dropped attempt must be gone.
        assertArrayEquals(segments.reduce(ByteArray::plus), file.readBytes())
    }
}
