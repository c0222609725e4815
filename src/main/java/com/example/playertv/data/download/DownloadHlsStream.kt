/*
 * Downloads an HLS stream into a single local file by concatenating its media segments in playlist
 * order. It fetches the manifest, and if that manifest is a master playlist it switches to the
 * highest-bandwidth variant and fetches that variant's playlist. Encrypted playlists are rejected,
 * and relative segment URIs are resolved against a base directory. On any early failure it stores
 * a FAILED copy of the item with a user-facing message and returns. Otherwise it streams every
 * segment into outputFile, posts throttled progress updates, and hands the byte count to
 * verifyAndCompleteFile; a segment that fails all three attempts throws instead.
 */
package com.example.playertv.data.download

import android.content.Context
import android.util.Log
import com.example.playertv.data.download.AlinTvDownloadManager.DOWNLOAD_USER_AGENT
import com.example.playertv.data.download.AlinTvDownloadManager.FALLBACK_USER_AGENTS
import com.example.playertv.data.download.AlinTvDownloadManager.downloadOkHttpClient
import com.example.playertv.data.download.AlinTvDownloadManager.resolveUri
import com.example.playertv.data.download.AlinTvDownloadManager.updateItemInList
import com.example.playertv.data.download.AlinTvDownloadManager.verifyAndCompleteFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import okhttp3.Request

internal suspend fun CoroutineScope.downloadHlsStream(item: DownloadItem, context: Context, outputFile: File) {
    // Attempt to fetch the manifest with multiple user agents
    var manifestContent = ""
    // Every user-agent attempt requests this same URL; only the User-Agent header changes between
    // attempts.
    val currentManifestUrl = item.streamUrl

    // Try each fallback user agent to fetch the HLS manifest
    for (userAgent in FALLBACK_USER_AGENTS) {
        try {
            val request = Request.Builder()
                .url(currentManifestUrl)
                .header("User-Agent", userAgent)
                .header("Accept", "application/x-mpegURL, text/plain, */*")
                .get()
                .build()

            downloadOkHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing body becomes an empty string, so it is treated like a failed
                    // attempt.
                    manifestContent = response.body?.string() ?: ""
                }
            }
            // A successful response with a blank body does not stop the loop, so the next user
            // agent is tried.
            if (manifestContent.isNotBlank()) break // Non-empty manifest — stop retrying
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops immediately instead of
            // trying the remaining user agents.
            if (e is CancellationException) throw e
            // Continue to next fallback user agent
        }
    }

    // At this point every user agent failed or returned a blank manifest, and outputFile has not
    // been opened yet.
    if (manifestContent.isBlank()) {
        val userMsg = "تعذر تحميل قائمة تشغيل الفيديو (HLS Manifest)."
        Log.e("AlinTvDownloadManager", "Download FAILED | $userMsg")
        updateItemInList(context, item.copy(state = DownloadState.FAILED, errorMessage = userMsg))
        return
    }

    // Extract variant playlist if it's a master playlist
    var playlistContent = manifestContent
    var baseUrl = currentManifestUrl.substringBeforeLast("/") + "/"

    if (playlistContent.contains("#EXT-X-STREAM-INF")) {
        // It's a Master Playlist. Find highest bandwidth variant.
        val lines = playlistContent.lines()
        var highestBandwidth = -1
        var bestVariantUrl: String? = null
        for (i in lines.indices) {
            val line = lines[i].trim()
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                val bwMatch = Regex("""BANDWIDTH=(\d+)""").find(line)
                // A missing BANDWIDTH attribute, or a value too large for Int, makes toIntOrNull
                // fail and counts as 0.
                val bw = bwMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
                // The actual variant URL is typically on the next line
                if (i + 1 < lines.size) {
                    val nextLine = lines[i + 1].trim()
                    if (nextLine.isNotBlank() && !nextLine.startsWith("#")) {
                        // The first usable variant is always taken; after that only a strictly
                        // higher bandwidth replaces it. With 800000 and then 2000000 the second
                        // wins, while a tie keeps the earlier one.
                        if (bw > highestBandwidth || bestVariantUrl == null) {
                            highestBandwidth = bw
                            bestVariantUrl = resolveUri(baseUrl, nextLine)
                        }
                    }
                }
            }
        }

        if (bestVariantUrl != null) {
            // The base is moved to the variant's directory so that segment URIs are resolved
            // relative to the variant playlist, not the master.
            baseUrl = bestVariantUrl.substringBeforeLast("/") + "/"
            // Fetch variant playlist
            val requestVariant = Request.Builder()
                .url(bestVariantUrl)
                .header("User-Agent", DOWNLOAD_USER_AGENT)
                .header("Accept", "application/x-mpegURL, text/plain, */*")
                .get()
                .build()
            // Unlike the manifest fetch, this request uses one user agent with no retry, and
            // exceptions leave this function uncaught.
            downloadOkHttpClient.newCall(requestVariant).execute().use { variantResponse ->
                if (variantResponse.isSuccessful) {
                    // A blank variant body leaves no segment lines, so it ends in the
                    // empty-segments failure below.
                    playlistContent = variantResponse.body?.string() ?: ""
                } else {
                    val errMsg = "خطأ ${variantResponse.code}: تعذر تحميل مسارات الجودة للفيديو."
                    Log.e("AlinTvDownloadManager", "Download FAILED | $errMsg")
                    updateItemInList(context, item.copy(state = DownloadState.FAILED, errorMessage = errMsg))
                    return
                }
            }
        }
    }

    // Check for encryption (AES-128 or DRM)
    if (playlistContent.contains("#EXT-X-KEY") || playlistContent.contains("#EXT-X-SESSION-KEY")) {
        // Only the wording of the message depends on this check; any key tag fails the download
        // either way.
        val isAes128 = playlistContent.contains("AES-128", ignoreCase = true) ||
                       playlistContent.contains("SAMPLE-AES", ignoreCase = true)
        val userMsg = if (isAes128) {
            "بث محمي بنظام التشفير (DRM / AES-128). التنزيل غير متاح لهذا البث."
        } else {
            "بث محمي بواسطة المزود. التنزيل غير متاح لهذا البث."
        }
        Log.e("AlinTvDownloadManager", "Download FAILED | $userMsg")
        updateItemInList(context, item.copy(state = DownloadState.FAILED, errorMessage = userMsg))
        return
    }

    // Parse segments
    val segments = mutableListOf<String>()
    // Every non-blank line that does not start with "#" counts as a segment URI, in playlist
    // order.
    val lines = playlistContent.lines()
    for (line in lines) {
        val trimmed = line.trim()
        if (trimmed.isNotBlank() && !trimmed.startsWith("#")) {
            val fullSegmentUrl = resolveUri(baseUrl, trimmed)
            segments.add(fullSegmentUrl)
        }
    }

    if (segments.isEmpty()) {
        val msg = "لم يتم العثور على أجزاء فيديو قابلة للتنزيل."
        Log.e("AlinTvDownloadManager", "Download FAILED | $msg")
        updateItemInList(context, item.copy(state = DownloadState.FAILED, errorMessage = msg))
        return
    }

    Log.d("AlinTvDownloadManager", "Starting download of ${segments.size} HLS stream segments...")
    var totalBytesWritten = 0L
    // One buffer is reused for all segments and attempts.
    val buffer = ByteArray(65536) // 64 KB chunk buffer
    FileOutputStream(outputFile).use { out ->
        var lastUpdate = System.currentTimeMillis()
        for (segmentUrl in segments) {
            // ensureActive throws CancellationException when the scope is cancelled; it is checked
            // before each segment and again for each chunk read.
            ensureActive()
            // Up to three attempts per segment; a successful response counts as done
            var success = false
            // Up to three attempts are made per segment, and a successful response ends the
            // retries.
            val segmentStart = totalBytesWritten
            for (attempt in 0..2) {
                try {
                    val segReq = Request.Builder()
                        .url(segmentUrl)
                        .header("User-Agent", DOWNLOAD_USER_AGENT)
                        .get()
                        .build()
                    downloadOkHttpClient.newCall(segReq).execute().use { segResponse ->
                        if (segResponse.isSuccessful) {
                            segResponse.body?.byteStream()?.use { input ->
                                var readSeg: Int
                                while (input.read(buffer).also { readSeg = it } != -1) {
                                    ensureActive()
                                    // Bytes go straight into the single output stream, so the file
                                    // holds the segments back to back.
                                    out.write(buffer, 0, readSeg)
                                    totalBytesWritten += readSeg
                                }
                            }
                            success = true
                        }
                    }
                    if (success) break
                } catch (e: Exception) {
                    // Cancellation must escape the retry loop; any other exception cuts the file
                    // back to where this segment starts and moves on to the next attempt.
                    if (e is CancellationException) throw e
                    // retry
                    out.channel.truncate(segmentStart)
                    totalBytesWritten = segmentStart
                }
            }
            // A segment missing after three attempts would leave a gap, so the download fails.
            if (!success) throw IOException("تعذر تنزيل أحد أجزاء الفيديو.")

            val now = System.currentTimeMillis()
            // Progress is checked only after a whole segment, and at most one update is posted per
            // 700 ms.
            if (now - lastUpdate > 700L) {
                lastUpdate = now
                // No total size is computed in advance, so totalBytes is set to the running count.
                updateItemInList(context, item.copy(
                    bytesDownloaded = totalBytesWritten,
                    totalBytes = totalBytesWritten,
                    state = DownloadState.DOWNLOADING
                ), fromJob = true)
            }
        }
        out.flush()
    }

    // The final state is left to verifyAndCompleteFile, which receives the bytes counted from the
    // written segment data.
    verifyAndCompleteFile(context, item, outputFile, totalBytesWritten)
}
