/*
 * Measures download throughput by streaming test files one after another and publishing two values
 * into Compose state holders: a running average in megabits per second and the highest value seen
 * so far. The caller sets isRunning to true, then reads currentSpeedMbps and peakSpeedMbps while
 * this blocking loop runs. Clearing isRunning stops the loop before the next file is opened. The
 * run ends when time runs out, the files are used up or anything throws, and in every case
 * isRunning is cleared and isFinished is set, so the dialog always reaches a finished state.
 */
package com.example.playertv.ui.settings

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import okhttp3.Request

internal fun runSpeedTestLoop(
    isRunning: MutableState<Boolean>,
    currentSpeedMbps: MutableFloatState,
    peakSpeedMbps: MutableFloatState,
    isFinished: MutableState<Boolean>
) {
    try {
        // Files are tried in order. A file that fails to connect or stream is skipped, and the
        // next one continues the same measurement because the byte count and the clock are shared
        // across all files.
        val testUrls = listOf(
            "https://speed.cloudflare.com/__down?bytes=10000000",
            "https://proof.ovh.net/files/10Mb.dat",
            "https://telecom.fastweb.it/test10mb"
        )

        var totalBytesDownloaded = 0L
        // There is one start time for the whole run, so the reported speed is an average over all
        // files rather than a per-file rate.
        val startTime = System.currentTimeMillis()
        val buffer = ByteArray(32 * 1024)

        for (testUrl in testUrls) {
            if (!isRunning.value) break

            val response = try {
                val request = Request.Builder()
                    .url(testUrl)
                    .header("User-Agent", "Mozilla/5.0 Lumora SpeedTest")
                    .get()
                    .build()
                speedOkHttpClient.newCall(request).execute()
            } catch (e: Exception) {
                // A failed connection yields null, so the loop moves on to the next file instead
                // of ending the test.
                null
            }

            if (response != null) {
                try {
                    response.use { resp ->
                        if (resp.isSuccessful) {
                            val inputStream = resp.body?.byteStream()
                            inputStream?.let { stream ->
                                var bytesRead: Int
                                while (stream.read(buffer).also { bytesRead = it } != -1) {
                                    totalBytesDownloaded += bytesRead.toLong()
                                    val currentTime = System.currentTimeMillis()
                                    val elapsedSeconds = (currentTime - startTime) / 1000.0
                                    // The first 100 ms are skipped because a tiny elapsed time
                                    // would produce a huge spike and inflate the peak. Example:
                                    // 2,500,000 bytes after 2.0 s gives 20,000,000 bits / 2.0 /
                                    // 1,000,000 = 10 Mbps.
                                    if (elapsedSeconds > 0.1) {
                                        val bitsDownloaded = (totalBytesDownloaded * 8).toDouble()
                                        val speedVal = (bitsDownloaded / elapsedSeconds / 1_000_000.0).toFloat()
                                        currentSpeedMbps.floatValue = speedVal
                                        if (speedVal > peakSpeedMbps.floatValue) {
                                            peakSpeedMbps.floatValue = speedVal
                                        }
                                    }
                                    // Caps the test at about six seconds, even in the middle of a
                                    // file. Breaking out here leaves the use block, which closes
                                    // the response.
                                    if (System.currentTimeMillis() - startTime > 6000L) {
                                        break
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }

            // The same limit is also checked after each file, so no further file is opened once
            // time is up.
            if (System.currentTimeMillis() - startTime > 6000L) {
                break
            }
        }

        isRunning.value = false
        isFinished.value = true
    } catch (e: Exception) {
        isRunning.value = false
        isFinished.value = true
    }
}
