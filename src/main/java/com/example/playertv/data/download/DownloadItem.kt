/*
 * One entry of AlinTvDownloadManager's list, as its JSON in shared preferences stores it, and the
 * states an entry moves through: DOWNLOADING while a job runs, PAUSED when it was stopped (or the
 * app was closed during it), COMPLETED once the file passed verification, FAILED with a message.
 */
package com.example.playertv.data.download

enum class DownloadState { DOWNLOADING, PAUSED, COMPLETED, FAILED }

data class DownloadItem(
    val id: String,
    val title: String,
    val subtitle: String?,
    val posterUrl: String?,
    val streamUrl: String,
    val localFilePath: String?,
    val contentType: String = "MOVIE",
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = 0L,
    val state: DownloadState,
    val addedAt: Long,
    val errorMessage: String? = null
)
