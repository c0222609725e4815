/*
 * Keeps a list of video downloads, runs each download in the background, and saves the list to
 * shared preferences so it survives restarts. startDownload records an item as DOWNLOADING and
 * launches a coroutine running downloadFileInternalBody (AlinTvDownloadFileInternal.kt), which
 * refuses when less than 20 MiB is free. An HLS URL goes through the top-level downloadHlsStream.
 * Any other URL tries downloadDirectStreamBody with OkHttp first and falls back to the Android
 * DownloadManager if that fails. Every state or progress change goes through updateItemInList, which publishes a new list
 * on downloadsFlow and writes the whole list to disk. initialize must run before the list is read,
 * and the public entry points that need the saved list call it themselves.
 */
package com.example.playertv.data.download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object AlinTvDownloadManager {
    private const val TAG = "AlinTvDownloadManager"
    private const val PREFS_NAME = "alin_tv_downloads_prefs"
    private const val KEY_DOWNLOADS_JSON = "saved_downloads_list"

    /**
     * The first entry is the only one used, through DOWNLOAD_USER_AGENT, for direct, HLS and
     * system-manager requests.
     */
    val FALLBACK_USER_AGENTS = listOf(
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36",
        "ALIN-TV/2.3 (Android)"
    )
    val DOWNLOAD_USER_AGENT = FALLBACK_USER_AGENTS.first()

    /**
     * IO dispatcher with a SupervisorJob, so an exception in one download coroutine does not
     * cancel the other downloads or the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Maps an item id to its running download coroutine (or its system-manager watcher), so
     * starting, pausing or deleting the same id can cancel the previous job first.
     */
    internal val activeDownloadJobs = java.util.concurrent.ConcurrentHashMap<String, Job>()

    /**
     * Holds the single in-memory copy of the list. Writers replace the whole list value rather
     * than mutating it, so collectors always see a new list.
     */
    private val _downloadsFlow = MutableStateFlow<List<DownloadItem>>(emptyList())
    val downloadsFlow: StateFlow<List<DownloadItem>> = _downloadsFlow.asStateFlow()

    /**
     * Guards against loading from disk more than once. After the first call, later initialize
     * calls keep whatever is already in memory.
     */
    private var isInitialized = false

    /**
     * Built on first use and shared by all direct and HLS transfers. The zero read and write
     * timeouts let a slow multi-gigabyte body keep streaming for as long as bytes arrive.
     */
    internal val downloadOkHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(0L, TimeUnit.SECONDS) // Disabled read timeout for long streams
            .writeTimeout(0L, TimeUnit.SECONDS) // Disabled write timeout
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }

    fun initialize(context: Context) {
        if (isInitialized) return
        isInitialized = true
        loadDownloadsFromDisk(context)
    }

    /**
     * Loads the saved list on first call, then returns the current snapshot. Items saved as
     * DOWNLOADING come back as PAUSED.
     */
    fun getDownloads(context: Context): List<DownloadItem> {
        initialize(context)
        return _downloadsFlow.value
    }

    fun sanitizeStreamUrl(rawUrl: String): String {
        if (rawUrl.isBlank()) return rawUrl
        return try {
            val trimmed = rawUrl.trim()
            java.net.URI.create(trimmed).toASCIIString()
        } catch (e: Exception) {
            rawUrl.trim()
                .replace(" ", "%20")
                .replace("[", "%5B")
                .replace("]", "%5D")
                .replace("|", "%7C")
        }
    }

    fun resolveUri(baseUrl: String, relativeOrAbsolute: String): String {
        return try {
            val cleanRel = relativeOrAbsolute.trim()
            if (cleanRel.startsWith("http://") || cleanRel.startsWith("https://")) {
                sanitizeStreamUrl(cleanRel)
            } else {
                val base = java.net.URI.create(baseUrl)
                val resolved = base.resolve(cleanRel).toString()
                sanitizeStreamUrl(resolved)
            }
        } catch (e: Exception) {
            if (relativeOrAbsolute.startsWith("http://") || relativeOrAbsolute.startsWith("https://")) {
                sanitizeStreamUrl(relativeOrAbsolute)
            } else {
                val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
                sanitizeStreamUrl(base + relativeOrAbsolute.removePrefix("/"))
            }
        }
    }

    /**
     * Prefers an app-specific external Movies folder, then the external files root, then internal
     * filesDir. Each choice gets its own AlinTvDownloads subfolder, and the result is always an
     * AlinTvDownloads folder.
     */
    private fun getStorageDirectory(context: Context): File {
        return try {
            // First, attempt to allocate in the external app files directory
            val extMedia = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            val baseDir = extMedia ?: context.getExternalFilesDir(null)
            
            // Check if external storage is available and has free space (> 50MB)
            val isExternalAvailable = baseDir != null && baseDir.freeSpace > 50 * 1024 * 1024
            val targetDir = if (isExternalAvailable) {
                File(baseDir, "AlinTvDownloads")
            } else {
                File(context.filesDir, "AlinTvDownloads")
            }
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            targetDir
        } catch (e: Exception) {
            val fallback = File(context.filesDir, "AlinTvDownloads")
            if (!fallback.exists()) fallback.mkdirs()
            fallback
        }
    }

    fun startDownload(
        context: Context,
        id: String,
        title: String,
        subtitle: String? = null,
        posterUrl: String? = null,
        streamUrl: String,
        contentType: String = "MOVIE"
    ) {
        // The saved list must be loaded first, or the duplicate check below would miss a completed
        // item from an earlier session.
        initialize(context)
        val cleanUrl = sanitizeStreamUrl(streamUrl)
        // A blank URL is dropped silently, without adding or updating any list entry.
        if (cleanUrl.isBlank()) return

        // Check if item already exists and is completed, and the file exists physically
        val existing = _downloadsFlow.value.find { it.id == id }
        if (existing != null && existing.state == DownloadState.COMPLETED) {
            val file = existing.localFilePath?.let { File(it) }
            // A completed entry only counts if its file still exists and is over 50 * 1024 =
            // 51,200 bytes. Otherwise the item is downloaded again into the same path.
            if (file != null && file.exists() && file.length() > 50 * 1024) {
                Log.d(TAG, "[Download Exists] Item $id is already completed on disk.")
                return
            }
        }

        val dir = getStorageDirectory(context)
        // The check is a substring test on the whole URL, so ".m3u8" in a query string also
        // selects HLS and a .ts output.
        val isHls = cleanUrl.contains(".m3u8", ignoreCase = true)
        val extension = when {
            isHls -> "ts"
            cleanUrl.contains(".mkv", ignoreCase = true) -> "mkv"
            else -> "mp4"
        }
        
        // Every character outside letters, digits and underscore becomes an underscore, so id
        // "tt-12:3" with an mp4 URL gives "tt_12_3.mp4". Two ids that differ only in such
        // characters map to the same file.
        val safeFileName = "${id.replace(Regex("[^a-zA-Z0-9_]"), "_")}.$extension"
        val outputFile = File(dir, safeFileName)

        val newItem = DownloadItem(
            id = id,
            title = title,
            subtitle = subtitle,
            posterUrl = posterUrl,
            streamUrl = cleanUrl,
            localFilePath = outputFile.absolutePath,
            contentType = contentType,
            state = DownloadState.DOWNLOADING,
            addedAt = System.currentTimeMillis()
        )
        
        // The item is published as DOWNLOADING with zero progress before any network work starts.
        // This resets progress and errors left from an earlier attempt.
        updateItemInList(context, newItem)

        // Cancel existing job if running
        activeDownloadJobs[id]?.cancel()
        
        // Any earlier job for this id has been cancelled just above, so only the new job's
        // reference is kept here.
        val job = scope.launch {
            downloadFileInternalBody(isHls, newItem, outputFile, context)
        }
        activeDownloadJobs[id] = job
    }

    /**
     * For non-HLS items, the system DownloadManager is used only when the direct transfer reports
     * false. That covers an HTTP error, an exception, or a file that fails the size check.
     */
    internal suspend fun downloadFileInternal(
        context: Context,
        item: DownloadItem,
        outputFile: File,
        isHls: Boolean
    ) {
        withContext(Dispatchers.IO) {
            if (isHls) {
                downloadHlsStream(context, item, outputFile)
            } else if (!downloadDirectStream(context, item, outputFile)) {
                downloadViaSystemManager(context, item, outputFile)
            }
        }
    }

    /**
     * Streams the body straight into outputFile and returns the result of verifyAndCompleteFile.
     * Returning false here, rather than marking the item FAILED, is what triggers the fallback in
     * downloadFileInternal.
     */
    internal suspend fun downloadDirectStream(
        context: Context,
        item: DownloadItem,
        outputFile: File
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(item.streamUrl)
                .header("User-Agent", DOWNLOAD_USER_AGENT)
                .header("Accept", "*/*")
                .build()
            downloadOkHttpClient.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    return@withContext false
                }
                // contentLength is -1 when the server sends no length. In that case totalBytes is
                // not positive, so no progress updates are sent until verification.
                val totalBytes = body.contentLength()
                var downloaded = 0L
                var lastPercent = -1
                body.byteStream().use { input ->
                    outputFile.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // Checked before each read so that pausing or deleting stops the copy
                            // within one buffer of data.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Report progress only when the percentage changes
                            if (totalBytes > 0) {
                                // Updates fire at most about 101 times. For example, with
                                // 1,000,000 total bytes, reading 15,000 bytes gives percent 1, and
                                // further reads publish nothing until 20,000 bytes give 2.
                                val percent = (downloaded * 100 / totalBytes).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    updateItemInList(context, item.copy(bytesDownloaded = downloaded, totalBytes = totalBytes), fromJob = true)
                                }
                            }
                        }
                    }
                }
                verifyAndCompleteFile(context, item, outputFile, downloaded).also { if (!it) cleanPartialFile(outputFile) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Direct download failed: ${e.message}", e)
            // A failed attempt deletes the partial file, so the system-manager fallback writes to
            // an empty destination.
            cleanPartialFile(outputFile)
            false
        }
    }

    /**
     * Concatenates every media segment of the playlist, in order, into one .ts file. It does not
     * fall back to another method. Any failure marks the item FAILED.
     */
    internal suspend fun downloadHlsStream(
        context: Context,
        item: DownloadItem,
        outputFile: File
    ) {
        withContext(Dispatchers.IO) {
            try {
                // Fetches a playlist and returns its lines trimmed. A non-2xx status throws, which
                // ends the whole HLS download as FAILED.
                fun fetchPlaylist(url: String): List<String> {
                    val request = Request.Builder()
                        .url(url)
                        .header("User-Agent", DOWNLOAD_USER_AGENT)
                        .build()
                    return downloadOkHttpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                        response.body?.string().orEmpty().lines().map { it.trim() }
                    }
                }

                var playlistUrl = item.streamUrl
                var lines = fetchPlaylist(playlistUrl)
                // Master playlists list variants; follow the first one to reach the media segments
                val variantIndex = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
                if (variantIndex >= 0) {
                    // Takes the first non-blank, non-tag line after the first stream tag as the
                    // variant URI. It is resolved against the master URL and then fetched, and
                    // later segment URIs are resolved against that variant URL.
                    val variant = lines.drop(variantIndex + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                    if (variant != null) {
                        playlistUrl = resolveUri(playlistUrl, variant)
                        lines = fetchPlaylist(playlistUrl)
                    }
                }
                // Every non-empty line that is not a tag is taken as a segment, so a media
                // playlist that lists three .ts URIs yields three downloads.
                val segments = lines
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                    .map { resolveUri(playlistUrl, it) }
                if (segments.isEmpty()) throw IOException("Empty HLS playlist")

                var downloaded = 0L
                outputFile.outputStream().use { output ->
                    segments.forEachIndexed { index, segmentUrl ->
                        ensureActive()
                        val request = Request.Builder()
                            .url(segmentUrl)
                            .header("User-Agent", DOWNLOAD_USER_AGENT)
                            .header("Accept", "*/*")
                            .build()
                        downloadOkHttpClient.newCall(request).execute().use { response ->
                            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for segment ${index + 1}")
                            // A segment response without a body adds nothing and the loop moves
                            // on. An error status aborts the whole download.
                            response.body?.byteStream()?.use { input ->
                                downloaded += input.copyTo(output)
                            }
                        }
                        // Only the running byte count is updated, once per segment. totalBytes
                        // keeps whatever the item already had, because the overall size is not
                        // known in advance.
                        updateItemInList(context, item.copy(bytesDownloaded = downloaded), fromJob = true)
                    }
                }
                verifyAndCompleteFile(context, item, outputFile, downloaded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "HLS download failed: ${e.message}", e)
                cleanPartialFile(outputFile)
                updateItemInList(context, item.copy(state = DownloadState.FAILED, errorMessage = e.message ?: "فشل بدء التنزيل."))
            }
        }
    }

    /**
     * Enqueues the transfer with the system DownloadManager and returns at once. A separate
     * coroutine in the manager's scope then polls the download row to mirror its status into the
     * list.
     */
    internal suspend fun downloadViaSystemManager(context: Context, item: DownloadItem, outputFile: File) {
        try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            if (dm == null) {
                updateItemInList(context, item.copy(state = DownloadState.FAILED, errorMessage = "تعذر الوصول لمدير تنزيلات النظام."))
                return
            }

            val uri = Uri.parse(item.streamUrl)
            val request = DownloadManager.Request(uri).apply {
                setTitle(item.title)
                setDescription(item.subtitle ?: "تنزيل فيديو ALIN TV")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The system manager writes to the same outputFile path that startDownload stored
                // as localFilePath.
                setDestinationUri(Uri.fromFile(outputFile))
                addRequestHeader("User-Agent", DOWNLOAD_USER_AGENT)
                addRequestHeader("Accept", "*/*")
            }

            val downloadId = dm.enqueue(request)
            Log.d(TAG, "Enqueued download via Android System DownloadManager: ID $downloadId")

            // Watch the system download status asynchronously. The watcher is the item's job, so
            // pausing, deleting or restarting the item stops it and removes the system transfer.
            // It takes over the calling download's entry; when a pause or restart has already
            // removed that entry, it is cancelled at once, which removes the transfer.
            val owner = coroutineContext.job
            val watcher = scope.launch(start = CoroutineStart.LAZY) {
                var running = true
                var lastProgressPercent = -1
                // Polls once per second until the download succeeds or fails, its row disappears,
                // or this coroutine is cancelled.
                while (running && isActive) {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = dm.query(query)
                    if (cursor != null && cursor.moveToFirst()) {
                        val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        // -1 stands for a missing status column and matches no branch, so the loop
                        // keeps polling.
                        val status = if (statusIdx != -1) cursor.getInt(statusIdx) else -1
                        
                        val bytesIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        val totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        val downloaded = if (bytesIdx != -1) cursor.getLong(bytesIdx) else 0L
                        val total = if (totalIdx != -1) cursor.getLong(totalIdx) else 0L

                        when (status) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                Log.d(TAG, "System DownloadManager successfully finished downloading.")
                                // Update item state
                                val doneItem = item.copy(
                                    state = DownloadState.COMPLETED,
                                    bytesDownloaded = outputFile.length(),
                                    totalBytes = outputFile.length(),
                                    localFilePath = outputFile.absolutePath
                                )
                                updateItemInList(context, doneItem, fromJob = true)
                                running = false
                            }
                            DownloadManager.STATUS_FAILED -> {
                                Log.e(TAG, "System DownloadManager failed to download the file.")
                                updateItemInList(context, item.copy(state = DownloadState.FAILED, errorMessage = "فشل تنزيل الفيديو بواسطة مدير تنزيلات النظام."), fromJob = true)
                                running = false
                            }
                            DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_PENDING -> {
                                // Still waiting
                            }
                            DownloadManager.STATUS_RUNNING -> {
                                if (total > 0) {
                                    // Uses float division, so 512 of 2,048 bytes gives 0.25 and
                                    // percent 25. As in the direct path, unchanged percentages are
                                    // not republished.
                                    val progress = downloaded.toFloat() / total.toFloat()
                                    val percent = (progress * 100).toInt()
                                    if (percent != lastProgressPercent) {
                                        lastProgressPercent = percent
                                        updateItemInList(context, item.copy(bytesDownloaded = downloaded, totalBytes = total), fromJob = true)
                                    }
                                }
                            }
                        }
                    } else {
                        // Cursor cannot find downloadId
                        running = false
                    }
                    cursor?.close()
                    if (running) {
                        kotlinx.coroutines.delay(1000L)
                    }
                }
            }.apply { invokeOnCompletion { if (it is CancellationException) dm.remove(downloadId) } }
            if (activeDownloadJobs.replace(item.id, owner, watcher)) watcher.start() else watcher.cancel()
        } catch (e: Exception) {
            Log.e(TAG, "System DownloadManager failed: ${e.message}", e)
            updateItemInList(context, item.copy(state = DownloadState.FAILED, errorMessage = e.message ?: "فشل بدء التنزيل."))
        }
    }

    /**
     * The only test is the file length on disk. Anything over 20 * 1024 = 20,480 bytes is
     * accepted, and downloadedBytes is logged nowhere and not compared. On success, both byte
     * counts are set to the file length and any old error is cleared.
     */
    internal fun verifyAndCompleteFile(context: Context, item: DownloadItem, outputFile: File, downloadedBytes: Long): Boolean {
        val finalFileLength = outputFile.length()
        Log.d(TAG, "=== Download Verification ===")
        Log.d(TAG, "Output File: ${outputFile.absolutePath} | Disk Size: $finalFileLength bytes")
        
        if (finalFileLength > 20 * 1024) {
            val completedItem = item.copy(
                localFilePath = outputFile.absolutePath,
                bytesDownloaded = finalFileLength,
                totalBytes = finalFileLength,
                state = DownloadState.COMPLETED,
                errorMessage = null
            )
            Log.d(TAG, "Download State: COMPLETED | Verified file: ${outputFile.absolutePath}")
            updateItemInList(context, completedItem)
            return true
        } else {
            // The stored message includes the actual size, for example 900 bytes for an error page
            // saved instead of video.
            val errorMsg = "فشل التنزيل: حجم الملف صغير جداً ($finalFileLength bytes)."
            Log.e(TAG, errorMsg)
            updateItemInList(context, item.copy(state = DownloadState.FAILED, errorMessage = errorMsg))
            return false
        }
    }

    /**
     * Errors while deleting are ignored, so cleanup never turns a handled failure into a new
     * exception.
     */
    private fun cleanPartialFile(file: File) {
        try {
            if (file.exists()) {
                file.delete()
            }
        } catch (ignored: Exception) {}
    }

    /**
     * Only the coroutine is cancelled (a system-manager watcher removes its transfer as it stops).
     * The partial file stays on disk, and the item keeps its bytesDownloaded while its state
     * becomes PAUSED.
     */
    fun pauseDownload(context: Context, id: String) {
        activeDownloadJobs[id]?.cancel()
        activeDownloadJobs.remove(id)
        val existing = _downloadsFlow.value.find { it.id == id }
        if (existing != null) {
            updateItemInList(context, existing.copy(state = DownloadState.PAUSED))
        }
    }

    /**
     * Resuming calls startDownload with the stored fields. A direct transfer continues from the
     * bytes already on disk with a Range request; an HLS one fetches its segments again.
     */
    fun resumeDownload(context: Context, id: String) {
        val item = _downloadsFlow.value.find { it.id == id } ?: return
        startDownload(context, item.id, item.title, item.subtitle, item.posterUrl, item.streamUrl, item.contentType)
    }

    @Synchronized
    fun deleteDownload(context: Context, id: String) {
        // Pausing first stops the job so it cannot write to the file or re-add the item after it
        // is removed below.
        pauseDownload(context, id)
        val item = _downloadsFlow.value.find { it.id == id }
        if (item != null && !item.localFilePath.isNullOrBlank()) {
            val file = File(item.localFilePath)
            cleanPartialFile(file)
        }
        // The filtered list is published and saved directly rather than through updateItemInList,
        // because that function can only replace or add an entry.
        val updated = _downloadsFlow.value.filter { it.id != id }
        _downloadsFlow.value = updated
        saveDownloadsToDisk(context, updated)
    }

    /**
     * Replaces the entry with the same id, or inserts a new one at index 0 so the newest download
     * comes first. Each call writes the full list to disk, including every progress tick. An update
     * fromJob only replaces a listed entry that is not PAUSED, so a job that is paused or deleted
     * while inside a read cannot undo that. Calls and deletes run one at a time, so none is lost.
     */
    @Synchronized
    internal fun updateItemInList(context: Context, item: DownloadItem, fromJob: Boolean = false) {
        val current = _downloadsFlow.value.toMutableList()
        val idx = current.indexOfFirst { it.id == item.id }
        if (fromJob && (idx < 0 || current[idx].state == DownloadState.PAUSED)) return
        if (idx >= 0) {
            current[idx] = item
        } else {
            current.add(0, item)
        }
        _downloadsFlow.value = current
        saveDownloadsToDisk(context, current)
    }

    /**
     * Null optional fields are stored as empty strings. The loader turns blank values back into
     * null, so a blank subtitle also comes back as null. Serialization errors are swallowed and
     * leave the previous saved copy in place.
     */
    private fun saveDownloadsToDisk(context: Context, list: List<DownloadItem>) {
        try {
            val arr = JSONArray()
            for (item in list) {
                arr.put(JSONObject().apply {
                    put("id", item.id)
                    put("title", item.title)
                    put("subtitle", item.subtitle ?: "")
                    put("posterUrl", item.posterUrl ?: "")
                    put("streamUrl", item.streamUrl)
                    put("localFilePath", item.localFilePath ?: "")
                    put("contentType", item.contentType)
                    put("bytesDownloaded", item.bytesDownloaded)
                    put("totalBytes", item.totalBytes)
                    put("state", item.state.name)
                    put("addedAt", item.addedAt)
                    put("errorMessage", item.errorMessage ?: "")
                })
            }
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply() writes asynchronously, so the call does not block a download coroutine on
            // disk I/O.
            prefs.edit().putString(KEY_DOWNLOADS_JSON, arr.toString()).apply()
        } catch (e: Exception) {}
    }

    /**
     * If nothing has been saved yet, it returns early and the list stays empty. A missing id,
     * title or streamUrl, or malformed JSON, makes the whole load fail silently rather than
     * skipping one entry.
     */
    private fun loadDownloadsFromDisk(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val jsonStr = prefs.getString(KEY_DOWNLOADS_JSON, null) ?: return
            val arr = JSONArray(jsonStr)
            val list = mutableListOf<DownloadItem>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val stateName = obj.optString("state", DownloadState.PAUSED.name)
                // An unknown or missing state name falls back to PAUSED, so the item can still be
                // resumed.
                val state = try { DownloadState.valueOf(stateName) } catch (ignored: Exception) { DownloadState.PAUSED }
                val item = DownloadItem(
                    id = obj.getString("id"),
                    title = obj.getString("title"),
                    subtitle = obj.optString("subtitle").ifBlank { null },
                    posterUrl = obj.optString("posterUrl").ifBlank { null },
                    streamUrl = obj.getString("streamUrl"),
                    localFilePath = obj.optString("localFilePath").ifBlank { null },
                    contentType = obj.optString("contentType", "MOVIE"),
                    bytesDownloaded = obj.optLong("bytesDownloaded", 0L),
                    totalBytes = obj.optLong("totalBytes", 0L),
                    state = if (state == DownloadState.DOWNLOADING) DownloadState.PAUSED else state,
                    addedAt = obj.optLong("addedAt", System.currentTimeMillis()),
                    errorMessage = obj.optString("errorMessage").ifBlank { null }
                )
                list.add(item)
            }
            _downloadsFlow.value = list
        } catch (e: Exception) {}
    }
}
