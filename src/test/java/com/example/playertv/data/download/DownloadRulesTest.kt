/*
 * The download rules that the page tests don't reach: an encrypted HLS playlist is refused with its
 * message and leaves no file; less than 20 MiB free refuses before any transfer.
 */
package com.example.playertv.data.download

import com.example.playertv.AppHost
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xtream.XtreamPanel

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    private val panel = XtreamPanel().start()
    private val context = RuntimeEnvironment.getApplication()

    @Before fun freshProcess() = AppHost.freshProcess()

    @After fun stopPanel() = panel.close()

    @Test
    fun encryptedHlsIsRefusedWithItsMessage() {
        AlinTvDownloadManager.startDownload(context, "locked", "Locked", streamUrl = "${panel.url}/series/viewer/viewer-pass/5032/aes.m3u8")
        val end = System.currentTimeMillis() + 60_000
        while (AlinTvDownloadManager.downloadsFlow.value.single().state == DownloadState.DOWNLOADING && System.currentTimeMillis() < end) Thread.sleep(20)
        val refused = AlinTvDownloadManager.downloadsFlow.value.single()
        assertEquals(DownloadState.FAILED, refused.state)
        assertEquals("بث محمي بنظام التشفير (DRM / AES-128). التنزيل غير متاح لهذا البث.", refused.errorMessage)
        assertFalse(File(refused.localFilePath!!).exists())
    }

    @Test
    fun lessThan20MiBFreeIsRefused() {
        val item = DownloadItem("tight", "Tight", null, null, "${panel.url}/movie/viewer/viewer-pass/501.mp4", null, state = DownloadState.DOWNLOADING, addedAt = 0L)
        // A folder that does not exist has no free space.
        val outputFile = File(context.filesDir, "missing/tight.mp4")
        runBlocking { downloadFileInternalBody(false, item, outputFile, context) }
        val refused = AlinTvDownloadManager.downloadsFlow.value.single()
        assertEquals(DownloadState.FAILED, refused.state)
        assertEquals("المساحة المتاحة على الجهاز غير كافية للتحميل.", refused.errorMessage)
        assertFalse(outputFile.exists())
    }
}
