/*
 * Fetches a media URL into a local file, trying each fallback User-Agent in turn until one attempt
 * produces a file that passes the manager's verification. A partial file already on disk becomes a
 * Range request, and the reply code decides whether bytes are appended or the file starts over.
 * Progress is published on the item while streaming. Cancellation propagates, and any other error
 * moves on to the next User-Agent.
 */
package com.example.playertv.data.download

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import okhttp3.Request

/**
 * Downloads a direct stream using OkHttp, trying each fallback User-Agent in turn,
 * resuming from an existing partial file where possible, with streaming writes
 * and periodic progress updates.
 *
 * Returns true on success, false if all fallback user-agents are exhausted.
 */
internal suspend fun CoroutineScope.downloadDirectStreamBody(
    outputFile: File,
    item: DownloadItem,
    context: Context
): Boolean {
    for (userAgent in AlinTvDownloadManager.FALLBACK_USER_AGENTS) {
        ensureActive()
        // The resume offset is read from the file before each attempt, so a later User-Agent resumes
        // after what an earlier one wrote, or starts over where it cleared the file.
        var existingBytes = if (outputFile.exists()) outputFile.length() else 0L
        try {
            val requestBuilder = Request.Builder()
                .url(item.streamUrl)
                .header("User-Agent", userAgent)
                .header("Accept", "*/*")
                .header("Connection", "keep-alive")

            // Only a non-empty partial file asks for the remainder; for example, 1,000 bytes on
            // disk sends bytes=1000-.
            if (existingBytes > 0) {
                requestBuilder.header("Range", "bytes=$existingBytes-")
            }

            val request = requestBuilder.get().build()
            AlinTvDownloadManager.downloadOkHttpClient.newCall(request).execute().use { response ->
                Log.d(
                    "AlinTvDownloadManager",
                    "HTTP Direct Stream Response: Code ${response.code} with User-Agent: ${userAgent.take(20)}"
                )

                // 416 means the requested range cannot be served, so the partial file is dropped
                // and the next User-Agent starts from zero; return@use ends only this attempt.
                if (response.code == 416) {
                    existingBytes = 0L
                    outputFile.delete()
                    return@use
                }

                if (!response.isSuccessful) {
                    Log.w(
                        "AlinTvDownloadManager",
                        "Direct stream download HTTP ${response.code} failed with user agent $userAgent"
                    )
                    return@use
                }

                val body = response.body ?: return@use
                val isResumed = response.code == 206
                // A 200 reply to a Range request carries the whole body, so counting restarts at
                // zero and the stream below opens without append, which truncates the file.
                if (!isResumed && existingBytes > 0) {
                    existingBytes = 0L
                }

                val contentLength = body.contentLength()
                // The body length counts only the remainder: 1,000 bytes on disk plus a 4,000-byte
                // 206 body gives 5,000. An unknown length (-1) leaves 0, so the running count
                // stands in below.
                val totalContentBytes = if (contentLength > 0) contentLength + existingBytes else 0L

                val buffer = ByteArray(64 * 1024)
                var bytesRead: Int
                var bytesDownloaded = existingBytes

                body.byteStream().use { inputStream ->
                    FileOutputStream(outputFile, isResumed).use { fileOutputStream ->
                        var lastUpdateTime = System.currentTimeMillis()
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            ensureActive()
                            fileOutputStream.write(buffer, 0, bytesRead)
                            bytesDownloaded += bytesRead

                            val now = System.currentTimeMillis()
                            // Updates are throttled to at most one per 700 ms, so the item list is
                            // not rewritten for every 64 KiB chunk.
                            if (now - lastUpdateTime > 700) {
                                lastUpdateTime = now
                                // When no total is known, the running count stands in as the
                                // total.
                                val currentTotalBytes = if (totalContentBytes > 0) totalContentBytes else bytesDownloaded
                                AlinTvDownloadManager.updateItemInList(
                                    context,
                                    item.copy(
                                        bytesDownloaded = bytesDownloaded,
                                        totalBytes = currentTotalBytes,
                                        state = DownloadState.DOWNLOADING
                                    ),
                                    fromJob = true
                                )
                            }
                        }
                        fileOutputStream.flush()
                    }
                }

                // A failed verification falls through to the next User-Agent instead of returning
                // false at once.
                if (AlinTvDownloadManager.verifyAndCompleteFile(context, item, outputFile, bytesDownloaded)) {
                    return true
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("AlinTvDownloadManager", "Direct stream error with user agent $userAgent: ${e.message}")
        }
    }
    // The partial file goes, so the system-manager fallback writes to an empty destination.
    outputFile.delete()
    return false
}
