/*
 * Downloads a playlist URL into the given file by streaming it in 32 KiB chunks, then returns that
 * same file. For HTTP connections the status is checked first, and any non-2xx code becomes an
 * IllegalArgumentException carrying a user-facing message. A declared size over the cap is
 * rejected before any bytes are read. The running byte count is checked again while streaming, and
 * cancellation is checked on every chunk.
 */
package com.example.playertv.data.repository

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun downloadM3u(playlistUrl: String, targetFile: File): File {
    val connection = URL(playlistUrl).openConnection()
    connection.connectTimeout = 15000
    connection.readTimeout = 30000
    connection.useCaches = false
    connection.setRequestProperty("User-Agent", "MediaPlayer/1.0")
    connection.setRequestProperty("Accept", "application/x-mpegURL, */*")
    try {
        if (connection is HttpURLConnection) {
            connection.instanceFollowRedirects = true
            val responseCode = connection.responseCode
            // A 401 or 403 maps to the credentials message; any other non-2xx code, such as 404 or
            // 500, is reported as the server being unavailable.
            if (responseCode !in 200..299) {
                throw IllegalArgumentException(
                    when (responseCode) {
                        401, 403 -> "Invalid Username or Password"
                        else -> "Server Unavailable"
                    },
                )
            }
            val contentLength = connection.contentLengthLong
            // A missing length reads as -1, so the positive check skips this early rejection and
            // leaves the size limit to the read loop.
            if (contentLength > 0L && contentLength > 134217728L) {
                throw IllegalArgumentException("M3U playlist is too large.")
            }
        }
        connection.getInputStream().use { input ->
            targetFile.outputStream().buffered().use { output ->
                val buffer = ByteArray(32 * 1024)
                var totalBytes = 0L
                while (true) {
                    // Cancelling the coroutine stops the download here, between reads, instead of
                    // after the whole stream has been read.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read == -1) break
                    totalBytes += read
                    // Playlists are capped at 128 MiB
                    if (totalBytes > 134217728L) {
                        throw IllegalArgumentException("M3U playlist is too large.")
                    }
                    output.write(buffer, 0, read)
                }
            }
        }
        return targetFile
    } finally {
        (connection as? HttpURLConnection)?.disconnect()
    }
}
