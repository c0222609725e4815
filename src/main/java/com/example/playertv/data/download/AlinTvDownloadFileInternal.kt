/*
 * Runs one download end to end: it logs a diagnostic summary, refuses to start when less than 20
 * MiB is free, and then hands off to the HLS or direct downloader. When the direct path returns
 * false, it falls back to the system DownloadManager. The outcome is written back to the item list
 * as PAUSED on cancellation, or as FAILED with a message on other errors.
 */
package com.example.playertv.data.download

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/**
 * Dispatches to the correct downloader (HLS or Direct Stream), falling back to
 * the system DownloadManager when the direct stream fails. Cancellation marks
 * the item as paused; other errors mark it as failed.
 */
internal suspend fun CoroutineScope.downloadFileInternalBody(
    isHls: Boolean,
    item: DownloadItem,
    outputFile: File,
    context: Context
) {
    // This classification feeds only the log line below; dispatch depends solely on isHls.
    val urlType = when {
        isHls -> "HLS_M3U8"
        item.streamUrl.contains(".mp4", ignoreCase = true) -> "PROGRESSIVE_MP4"
        item.streamUrl.contains(".mkv", ignoreCase = true) -> "PROGRESSIVE_MKV"
        else -> "DIRECT_STREAM"
    }

    Log.d("AlinTvDownloadManager", "=== Download Diagnostic Summary ===")
    Log.d(
        "AlinTvDownloadManager",
        "Content: ${item.title} | Type: ${item.contentType} | Protocol: $urlType"
    )
    Log.d("AlinTvDownloadManager", "Destination: ${outputFile.absolutePath}")

    // Workflow guard: Verify storage space
    val parentDir = outputFile.parentFile ?: context.filesDir
    // 20 MiB is 20,971,520 bytes; below that, the item fails with a fixed message before any
    // network work.
    if (parentDir.freeSpace < 20L * 1024 * 1024) {
        val errorMsg = "المساحة المتاحة على الجهاز غير كافية للتحميل."
        Log.e("AlinTvDownloadManager", "Download State: FAILED | $errorMsg")
        AlinTvDownloadManager.updateItemInList(
            context,
            item.copy(state = DownloadState.FAILED, errorMessage = errorMsg)
        )
        return
    }

    try {
        if (isHls) {
            downloadHlsStream(item, context, outputFile)
        } else {
            val success = downloadDirectStreamBody(outputFile, item, context)
            if (!success) {
                Log.w(
                    "AlinTvDownloadManager",
                    "Direct stream failed. Triggering System DownloadManager fallback..."
                )
                AlinTvDownloadManager.downloadViaSystemManager(context, item, outputFile)
            }
        }
    } catch (e: CancellationException) {
        Log.w("AlinTvDownloadManager", "Download PAUSED by user.")
        // The listed entry keeps the progress published so far; a deleted one is not listed again,
        // and one that a restart has replaced is left to the new job.
        AlinTvDownloadManager.downloadsFlow.value.find { it.id == item.id && it.addedAt == item.addedAt }?.let {
            AlinTvDownloadManager.updateItemInList(context, it.copy(state = DownloadState.PAUSED), fromJob = true)
        }
    } catch (e: Exception) {
        // Exceptions without a message get a fixed fallback text.
        val errorMsg = e.message ?: "حدث خطأ في الاتصال أثناء تنزيل الملف."
        Log.e("AlinTvDownloadManager", "Download State: FAILED | Exception: $errorMsg", e)
        AlinTvDownloadManager.updateItemInList(
            context,
            item.copy(state = DownloadState.FAILED, errorMessage = errorMsg)
        )
    } finally {
        // Runs after success, pause and failure alike, clearing the job entry keyed by the item
        // id unless a newer job or the system-manager watcher has taken it.
        AlinTvDownloadManager.activeDownloadJobs.remove(item.id, coroutineContext.job)
    }
}
