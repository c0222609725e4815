/*
 * Serves IPTV content (live channels, movies, series, series details and categories) for saved
 * sources, loading from an Xtream service or from an M3U playlist fetched from a URL or read from
 * a local file. Every public loader passes through getOrLoadData, which checks an in-memory cache
 * and then a gzip JSON disk cache before running the loader. M3U sources go through loadM3uItems,
 * which parses the playlist once and keeps it in its own per-source cache. All cache entries are
 * stamped with the source's updatedAt and expire after an hour, so editing a source invalidates
 * them. Per-key mutexes keep concurrent callers from loading the same content twice.
 */
package com.example.playertv.data.repository

import android.content.Context
import com.example.playertv.data.iptv.IptvCategory
import com.example.playertv.data.iptv.IptvContentType
import com.example.playertv.data.iptv.IptvEpisode
import com.example.playertv.data.iptv.IptvItem
import com.example.playertv.data.iptv.IptvSeason
import com.example.playertv.data.iptv.IptvSeriesDetails
import com.example.playertv.data.iptv.IptvService
import com.example.playertv.data.iptv.NetworkEngine
import com.example.playertv.util.NetworkMonitor
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds two size-bounded LRU memory caches guarded by one monitor, plus on-disk copies under the
 * app cache directory; the disk copy is only ever written for list results.
 */
class IptvContentRepository(
    private val context: Context,
    private val sourceRepository: IptvSourceRepository,
    private val iptvService: IptvService = IptvService()
) {
    /**
     * Access-ordered LinkedHashMap (third argument true), so iteration starts at the least
     * recently read or written entry; eviction removes the first key to drop the LRU source. Even
     * reads reorder the map, which is why every get runs under cacheLock.
     */
    private val m3uCache = LinkedHashMap<Long, CacheEntry>(16, 0.75f, true)
    /**
     * Same access-ordered LRU scheme, keyed by "sourceId:category" strings from createCacheKey and
     * holding values of differing types.
     */
    private val dataCache = LinkedHashMap<String, DataCacheEntry>(48, 0.75f, true)
    /**
     * Single monitor guarding both maps; it is only held for short, non-suspending map work, never
     * across a suspend call.
     */
    private val cacheLock = Any()
    /**
     * One Mutex per source id, created on first use, so two coroutines never download or parse the
     * same playlist at the same time.
     */
    private val m3uLoadLocks = ConcurrentHashMap<Long, Mutex>()
    /**
     * One Mutex per data cache key. Loaders for M3U sources take this lock first and the
     * m3uLoadLocks entry second, always in that order.
     */
    private val dataLoadLocks = ConcurrentHashMap<String, Mutex>()

    /**
     * Only checks that the source exists; the enabled flag is checked in getValidatedSource.
     */
    private suspend fun getExistingSource(sourceId: Long): SavedIptvSource {
        val source = sourceRepository.getSource(sourceId)
        return source ?: throw IllegalArgumentException("IPTV source not found.")
    }

    /**
     * Every load path calls this again inside its lock, so a source disabled or deleted while a
     * caller waited is rejected before any work is done.
     */
    private suspend fun getValidatedSource(sourceId: Long): SavedIptvSource {
        val source = getExistingSource(sourceId)
        if (!source.enabled) {
            throw IllegalArgumentException("This IPTV source is disabled.")
        }
        return source
    }

    /**
     * Case-insensitive substring match, so a type such as "xtream_api" also counts; every other
     * type is handled as an M3U playlist.
     */
    private fun isXtreamSource(type: String): Boolean =
        type.contains("XTREAM", ignoreCase = true)

    /**
     * Null, empty or whitespace-only values all fail with the same message, so the caller cannot
     * tell which field was wrong.
     */
    private fun requireXtreamCredentials(username: String?, password: String?): Pair<String, String> {
        val user = username?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Invalid Username or Password")
        val pass = password?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Invalid Username or Password")
        return user to pass
    }

    /**
     * Checks run in order: source exists, source enabled, type is Xtream, credentials present.
     * Only then is the remote validation made, which throws on failure.
     */
    suspend fun validateXtreamSource(sourceId: Long) {
        val source = getValidatedSource(sourceId)
        if (!isXtreamSource(source.type)) {
            throw IllegalArgumentException("This source is not an Xtream subscription.")
        }
        val (username, password) = requireXtreamCredentials(source.username, source.password)
        iptvService.validateXtreamCredentials(source.url, username, password)
    }

    /**
     * Valid only while the stamp matches the source's current updatedAt and the age is in [0, one
     * hour). The age >= 0 guard rejects entries whose cachedAt lies in the future after a clock
     * change. Example: cachedAt 1,000,000 and now 3,601,000 give an age of exactly 3,600,000,
     * which is not below CACHE_DURATION_MS, so the entry is stale.
     */
    private fun isCacheValid(cachedAt: Long, sourceUpdatedAt: Long, expectedUpdatedAt: Long): Boolean {
        val age = System.currentTimeMillis() - cachedAt
        return sourceUpdatedAt == expectedUpdatedAt && age >= 0L && age < CACHE_DURATION_MS
    }

    /**
     * Returns the parsed playlist, or null. A stale entry is removed here as it is found, so
     * expired playlists don't keep using LRU slots.
     */
    private fun getCachedM3u(sourceId: Long, updatedAt: Long): List<IptvItem>? {
        synchronized(cacheLock) {
            val entry = m3uCache[sourceId] ?: return null
            return if (isCacheValid(entry.cachedAt, entry.sourceUpdatedAt, updatedAt)) {
                entry.items
            } else {
                m3uCache.remove(sourceId)
                null
            }
        }
    }

    /**
     * Stores a copy of the list so later changes to the caller's list can't alter the cache.
     * Insertion makes the entry most recent, and the loop then trims from the LRU end down to 12
     * entries.
     */
    private fun saveM3uCache(sourceId: Long, updatedAt: Long, items: List<IptvItem>) {
        synchronized(cacheLock) {
            m3uCache[sourceId] = CacheEntry(
                sourceUpdatedAt = updatedAt,
                items = items.toList(),
                cachedAt = System.currentTimeMillis()
            )
            while (m3uCache.size > MAX_M3U_CACHE_ENTRIES) {
                val firstKey = m3uCache.keys.firstOrNull() ?: break
                m3uCache.remove(firstKey)
            }
        }
    }

    /**
     * The unchecked cast relies on each cache key being written by only one loader with one result
     * type. The category suffix in the key (live, movies, categories:…, series-details:…) keeps
     * the types apart.
     */
    private fun <T> getCachedData(cacheKey: String, updatedAt: Long): T? {
        synchronized(cacheLock) {
            val entry = dataCache[cacheKey] ?: return null
            return if (isCacheValid(entry.cachedAt, entry.sourceUpdatedAt, updatedAt)) {
                @Suppress("UNCHECKED_CAST")
                entry.value as T
            } else {
                dataCache.remove(cacheKey)
                null
            }
        }
    }

    /**
     * Eviction works the same way as in saveM3uCache, with a limit of 72 entries across all
     * sources and categories.
     */
    private fun saveCachedData(cacheKey: String, updatedAt: Long, value: Any) {
        synchronized(cacheLock) {
            dataCache[cacheKey] = DataCacheEntry(
                sourceUpdatedAt = updatedAt,
                value = value,
                cachedAt = System.currentTimeMillis()
            )
            while (dataCache.size > MAX_DATA_CACHE_ENTRIES) {
                val firstKey = dataCache.keys.firstOrNull() ?: break
                dataCache.remove(firstKey)
            }
        }
    }

    /**
     * The trailing colon shape lets clearCache(sourceId) match on the prefix "5:", which does not
     * also catch source 51.
     */
    private fun createCacheKey(sourceId: Long, category: String) = "$sourceId:$category"

    /**
     * Creates the cache subdirectory on demand. Characters outside letters, digits, underscore and
     * hyphen become underscores, e.g. "5:categories:LIVE" becomes "5_categories_LIVE.json.gz".
     */
    private fun getDiskCacheFile(cacheKey: String): File {
        val cacheDir = File(context.cacheDir, "iptv_content_cache")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        val safeKey = cacheKey.replace(Regex("[^A-Za-z0-9_-]"), "_")
        return File(cacheDir, "$safeKey.json.gz")
    }

    /**
     * Prefers the .gz file and falls back to an uncompressed .json file of the same base name. An
     * empty or missing file counts as absent, and so does one written before the source's
     * updatedAt or an hour or more ago. Any parse or IO error returns null, discarding the whole
     * read rather than returning a partial list.
     */
    private fun readDiskCacheItems(cacheKey: String, sourceUpdatedAt: Long): List<IptvItem>? {
        val file = getDiskCacheFile(cacheKey)
        val legacyFile = File(file.parentFile, file.name.removeSuffix(".gz"))
        val targetFile = when {
            file.exists() && file.length() > 0 -> file
            legacyFile.exists() && legacyFile.length() > 0 -> legacyFile
            else -> return null
        }
        val writtenAt = targetFile.lastModified()
        if (writtenAt < sourceUpdatedAt || !isCacheValid(writtenAt, sourceUpdatedAt, sourceUpdatedAt)) return null
        return try {
            val itemsList = mutableListOf<IptvItem>()
            // The gzip branch parses line by line instead of reading the whole array. It relies on
            // writeDiskCacheItems putting each compact JSONObject on its own line; the "[" and "]"
            // lines are skipped because they don't start with "{", and a trailing comma is
            // stripped before parsing.
            if (targetFile.name.endsWith(".gz")) {
                GZIPInputStream(BufferedInputStream(targetFile.inputStream())).bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.lineSequence().forEach { line ->
                        val trimmed = line.trim()
                        if (trimmed.startsWith("{")) {
                            val cleanLine = if (trimmed.endsWith(",")) trimmed.dropLast(1) else trimmed
                            itemsList.add(IptvItem.fromJson(JSONObject(cleanLine)))
                        }
                    }
                }
            } else {
                // The uncompressed fallback is read whole as a single JSON array.
                val text = targetFile.readText(Charsets.UTF_8)
                val jsonArray = JSONArray(text)
                for (i in 0 until jsonArray.length()) {
                    itemsList.add(IptvItem.fromJson(jsonArray.getJSONObject(i)))
                }
            }
            itemsList
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Output is a valid JSON array with one object per line, e.g. "[\n{…},\n{…}\n]". The file is
     * overwritten each time. After a successful write the uncompressed sibling is deleted, leaving
     * only the .gz copy.
     */
    private fun writeDiskCacheItems(cacheKey: String, items: List<IptvItem>) {
        try {
            val file = getDiskCacheFile(cacheKey)
            GZIPOutputStream(BufferedOutputStream(file.outputStream())).bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write("[\n")
                items.forEachIndexed { index, item ->
                    writer.write(item.toJson().toString())
                    if (index < items.size - 1) writer.write(",\n") else writer.write("\n")
                }
                writer.write("]")
            }
            val legacyFile = File(file.parentFile, file.name.removeSuffix(".gz"))
            if (legacyFile.exists()) {
                legacyFile.delete()
            }
        } catch (e: Exception) {
            // The disk cache is best effort; failures are ignored.
        }
    }

    /**
     * Double-checked load: a lock-free memory lookup first, then the per-key mutex, then a second
     * memory lookup. The second lookup is needed because a caller that waited on the mutex finds
     * the value the first holder stored. Disk is tried next, and only then the loader.
     */
    private suspend fun <T : Any> getOrLoadData(
        cacheKey: String,
        sourceId: Long,
        loader: suspend (SavedIptvSource) -> T
    ): T {
        // The source is fetched again inside the lock because its updatedAt or enabled flag may
        // change while waiting.
        val initialSource = getValidatedSource(sourceId)
        val cached = getCachedData<T>(cacheKey, initialSource.updatedAt)
        if (cached != null) return cached

        val sourceLock = dataLoadLocks.computeIfAbsent(cacheKey) { Mutex() }
        sourceLock.withLock {
            val source = getValidatedSource(sourceId)
            val cachedAfterLock = getCachedData<T>(cacheKey, source.updatedAt)
            if (cachedAfterLock != null) return cachedAfterLock

            // A non-empty disk copy written after the source's last edit and less than an hour
            // ago is served and stamped with the current updatedAt in memory. An empty or stale
            // disk list falls through to a full load.
            val diskItems = readDiskCacheItems(cacheKey, source.updatedAt)
            if (!diskItems.isNullOrEmpty()) {
                saveCachedData(cacheKey, source.updatedAt, diskItems)
                // Reads the monitor's current online value once. When offline, no refresh is
                // attempted and the disk copy alone is returned.
                val isOnline = NetworkMonitor.getInstance(context).isOnline.value
                if (isOnline) {
                    // Refresh the data in the background while the disk copy is served
                    CoroutineScope(Dispatchers.IO).launch { refreshCachedData(loader, source, cacheKey) }
                }
                // Disk contents are always a List<IptvItem>, so this cast matches T only for keys
                // whose loader returns such a list.
                @Suppress("UNCHECKED_CAST")
                return diskItems as T
            }

            // A cancelled caller stops at ensureActive before anything is cached. The result is
            // cached only when the source's updatedAt still matches the value the load started
            // with; otherwise it is returned but not kept.
            val value = loader(source)
            currentCoroutineContext().ensureActive()
            val updatedSource = getValidatedSource(sourceId)
            if (updatedSource.updatedAt == source.updatedAt) {
                saveCachedData(cacheKey, source.updatedAt, value)
                if (value is List<*>) {
                    @Suppress("UNCHECKED_CAST")
                    writeDiskCacheItems(cacheKey, value as List<IptvItem>)
                }
            }
            return value
        }
    }

    /**
     * Reloads a source through the given loader and stores the result under cacheKey, stamped with the
     * source's updatedAt. List results are also written to the disk cache.
     */
    private suspend fun refreshCachedData(
        loader: suspend (SavedIptvSource) -> Any,
        source: SavedIptvSource,
        cacheKey: String,
    ) {
        val freshData = try {
            loader(source)
        } catch (e: Exception) {
            // If the load fails, the function returns without touching any cache.
            return
        }
        try {
            saveCachedData(cacheKey, source.updatedAt, freshData)
            if (freshData is List<*>) {
                @Suppress("UNCHECKED_CAST")
                writeDiskCacheItems(cacheKey, freshData as List<IptvItem>)
            }
        } catch (e: Exception) {
            // Background refresh failures leave the existing cache untouched
        }
    }

    /**
     * Empties both memory caches for every source; disk files are left in place.
     */
    fun clearCache() {
        synchronized(cacheLock) {
            m3uCache.clear()
            dataCache.clear()
        }
    }
    /**
     * Removes the source's playlist entry and every data entry whose key starts with "<id>:", and
     * every disk file of that source, whether or not its key is in memory; a failed delete is
     * ignored.
     */
    fun clearCache(sourceId: Long) {
        synchronized(cacheLock) {
            m3uCache.remove(sourceId)
            val prefix = "$sourceId:"
            val keysToRemove = dataCache.keys.filter { it.startsWith(prefix) }
            for (key in keysToRemove) {
                dataCache.remove(key)
            }
            // Every disk file of the source goes, in memory or not ("<id>:" keys are stored as "<id>_").
            getDiskCacheFile(prefix).parentFile?.listFiles { file -> file.name.startsWith("${sourceId}_") }?.forEach { it.delete() }
        }
    }

    /**
     * Produces a comparison key for series names. Example: " The.Office-US " becomes "the office
     * us". Each run of whitespace, dots, underscores or hyphens becomes one space.
     */
    private fun normalizeSeriesName(value: String): String {
        return value
            .trim()
            .lowercase()
            .replace(Regex("[\\s._-]+"), " ")
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Falls back to the item's own name when seriesName is null or blank.
     */
    private fun IptvItem.getSeriesName(): String {
        return seriesName?.takeIf { it.isNotBlank() } ?: name
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed. Returns null when every
     * value is blank or the list is empty.
     */
    private fun firstNonBlank(values: List<String?>): String? {
        return values.firstOrNull { !it.isNullOrBlank() }?.trim()
    }

    /**
     * Skips ratings outside 0–10. Example: ratings [null, 12.0, 7.5] give 7.5.
     */
    private fun firstAvailableRating(items: List<IptvItem>): Double? {
        return items.firstNotNullOfOrNull { item -> item.rating?.takeIf { it in 0.0..10.0 } }
    }

    /**
     * Trims genres, drops blanks and keeps the first spelling of each case-insensitive duplicate.
     * Example: ["Drama", " drama", "Comedy"] gives ["Drama", "Comedy"].
     */
    private fun collectGenres(items: List<IptvItem>): List<String> {
        return items
            .asSequence()
            .flatMap { it.genres.asSequence() }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
            .toList()
    }

    /**
     * Streams the response into targetFile in 32 KiB chunks. ensureActive runs before every read,
     * so cancellation stops a long download. The size limit is checked before each write, so the
     * file never grows past 128 MiB.
     */
    private suspend fun downloadM3u(playlistUrl: String, targetFile: File): File =
        withContext(Dispatchers.IO) {
            val connection = URL(playlistUrl).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.instanceFollowRedirects = true
                val responseCode = connection.responseCode
                // Any status outside 2xx, including an unfollowed redirect, fails the load without
                // writing the file.
                if (responseCode !in 200..299) {
                    throw IllegalStateException("Failed to download M3U playlist (HTTP $responseCode).")
                }
                connection.inputStream.use { input ->
                    targetFile.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var totalBytes = 0L
                        while (true) {
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            totalBytes += read
                            if (totalBytes > MAX_M3U_SIZE_BYTES) {
                                throw IllegalArgumentException("M3U playlist is too large.")
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                targetFile
            } finally {
                // Runs on success and on every failure path, including the size-limit throw.
                connection.disconnect()
            }
        }

    /**
     * Rejects Xtream sources up front. The per-source mutex then makes concurrent callers wait for
     * one parse and share its cached result.
     */
    internal suspend fun loadM3uItems(sourceId: Long): List<IptvItem> = withContext(Dispatchers.IO) {
        val initialSource = getValidatedSource(sourceId)
        if (isXtreamSource(initialSource.type)) {
            throw IllegalArgumentException("This source is not an M3U playlist.")
        }

        val sourceLock = m3uLoadLocks.computeIfAbsent(initialSource.id) { Mutex() }
        sourceLock.withLock {
            val source = getValidatedSource(sourceId)
            val cached = getCachedM3u(source.id, source.updatedAt)
            if (cached != null) return@withLock cached

            // The temporary file name is fixed per source id. Reuse between callers is safe only
            // because this lock serialises loads for that source, and the finally block deletes
            // the file after each load.
            val tempFile = File(context.cacheDir, "temp_m3u_$sourceId.m3u")
            try {
                // A local playlist path takes priority over the URL. The local file is checked for
                // existence, readability and the same 128 MiB limit, and is read in place rather
                // than copied.
                val playlistFile = if (!source.localPlaylistPath.isNullOrBlank()) {
                    val localFile = File(source.localPlaylistPath)
                    if (!localFile.exists() || !localFile.isFile) {
                        throw IllegalArgumentException("Local M3U playlist file does not exist.")
                    }
                    if (!localFile.canRead()) {
                        throw IllegalArgumentException("Local M3U playlist file cannot be read.")
                    }
                    if (localFile.length() > MAX_M3U_SIZE_BYTES) {
                        throw IllegalArgumentException("M3U playlist is too large.")
                    }
                    localFile
                } else {
                    if (source.url.isBlank()) {
                        throw IllegalArgumentException("M3U playlist URL is empty.")
                    }
                    downloadM3u(source.url, tempFile)
                }
                // Catches a zero-byte download or local file before parsing.
                if (!playlistFile.exists() || playlistFile.length() <= 0) throw IllegalArgumentException("M3U playlist is empty.")
                currentCoroutineContext().ensureActive()
                // Cancellation is checked on both sides of the parse, so a cancelled load never
                // reaches the cache write.
                val items = playlistFile.inputStream().use { iptvService.parseM3u(it) }
                currentCoroutineContext().ensureActive()
                // A playlist with no parsed entries counts as a failure, so an empty result is
                // never cached.
                if (items.isEmpty()) {
                    throw IllegalArgumentException("No playable entries were found in the M3U playlist.")
                }
                val updatedSource = getValidatedSource(sourceId)
                // As in getOrLoadData, the result is cached only if the source was not edited
                // while it loaded.
                if (updatedSource.updatedAt == source.updatedAt) {
                    saveM3uCache(source.id, source.updatedAt, items)
                }
                items
            } finally {
                if (tempFile.exists()) tempFile.delete()
            }
        }
    }

    /**
     * Lives under filesDir, not cacheDir, so the system does not clear it under storage pressure;
     * the layout is generated_live_playlists/source_<id>.
     */
    private fun getGeneratedDirectory(sourceId: Long): File {
        val root = File(context.filesDir, GENERATED_PLAYLISTS_FOLDER)
        return File(root, "source_$sourceId")
    }

    private fun getCountriesDirectory(sourceId: Long): File {
        return File(getGeneratedDirectory(sourceId), COUNTRIES_FOLDER)
    }

    fun getGeneratedPlaylistsDirectory(sourceId: Long): File {
        return getGeneratedDirectory(sourceId)
    }

    fun getGeneratedCountriesDirectory(sourceId: Long): File {
        return getCountriesDirectory(sourceId)
    }

    /**
     * Clears the source's memory caches before deleting the directory. A missing directory is not
     * an error; a partial recursive delete throws.
     */
    suspend fun deleteGeneratedPlaylists(sourceId: Long) {
        withContext(Dispatchers.IO) {
            clearCache(sourceId)
            val dir = getGeneratedDirectory(sourceId)
            if (dir.exists()) {
                val deleted = dir.deleteRecursively()
                if (!deleted) {
                    throw IllegalStateException("Unable to delete generated playlists.")
                }
            }
        }
    }

    /**
     * Strips quality and edition tags before collapsing separators. Example: "Movie.Name 1080p HD"
     * becomes "movie.name  " after tag removal, then "movie name " after collapsing, then "movie
     * name" after trim.
     */
    private fun normalizeItemTitle(title: String): String {
        return title.lowercase()
            .replace(Regex("\\b(1080p|720p|4k|uhd|fhd|hd|sd|dubbed|subbed|extended|director'?s cut)\\b"), "")
            .replace(Regex("[\\s._-]+"), " ")
            .trim()
    }

    /**
     * Keeps the first item for each key in input order. Later duplicates only fill fields that are
     * null or blank on the kept item (empty list for genres); stream URL, id and name always come
     * from the first item.
     */
    private fun deduplicateItems(items: List<IptvItem>): List<IptvItem> {
        val uniqueMap = linkedMapOf<String, IptvItem>()
        for (item in items) {
            val normalizedUrl = if (item.streamUrl.isNotBlank()) NetworkEngine.sanitizeStreamUrl(item.streamUrl) else ""
            val normTitle = normalizeItemTitle(item.name)
            
            // Key precedence: an episode with season or episode numbers keys on series, numbers
            // and URL; a non-"m3u-" series keys on its id; then the sanitised URL; then the id;
            // then type, title and year. A catalogue entry from buildM3uSeriesCatalogue has an
            // "m3u-series:" id and blank URL, so it falls to the last branch and keys as
            // "SERIES_<title>_<year>".
            val key = when {
                item.contentType == IptvContentType.SERIES && (item.seasonNumber != null || item.episodeNumber != null) -> {
                    val normSeries = normalizeSeriesName(item.seriesName ?: item.name)
                    "ep_${normSeries}_s${item.seasonNumber ?: 0}e${item.episodeNumber ?: 0}_$normalizedUrl"
                }
                item.contentType == IptvContentType.SERIES && !item.id.startsWith("m3u-") -> "series_${item.id}"
                normalizedUrl.isNotBlank() -> "url:$normalizedUrl"
                item.id.isNotBlank() && !item.id.startsWith("m3u-series:") -> "id:${item.id}"
                else -> "${item.contentType}_${normTitle}_${item.releaseYear ?: ""}"
            }

            val existing = uniqueMap[key]
            if (existing == null) {
                uniqueMap[key] = item
            } else {
                uniqueMap[key] = existing.copy(
                    logo = existing.logo?.takeIf { it.isNotBlank() } ?: item.logo,
                    posterUrl = existing.posterUrl?.takeIf { it.isNotBlank() } ?: item.posterUrl,
                    backdropUrl = existing.backdropUrl?.takeIf { it.isNotBlank() } ?: item.backdropUrl,
                    plot = existing.plot?.takeIf { it.isNotBlank() } ?: item.plot,
                    rating = existing.rating ?: item.rating,
                    releaseYear = existing.releaseYear ?: item.releaseYear,
                    genres = if (existing.genres.isNotEmpty()) existing.genres else item.genres,
                    tvgId = existing.tvgId?.takeIf { it.isNotBlank() } ?: item.tvgId,
                    tvgName = existing.tvgName?.takeIf { it.isNotBlank() } ?: item.tvgName
                )
            }
        }
        return uniqueMap.values.toList()
    }

    /**
     * Xtream sources fetch channels from the service; M3U sources keep only LIVE entries of the
     * shared parsed playlist. Either way the list is deduplicated before it is cached.
     */
    suspend fun loadLiveChannels(sourceId: Long): List<IptvItem> {
        return getOrLoadData(createCacheKey(sourceId, "live"), sourceId) { source ->
            val rawItems = if (isXtreamSource(source.type)) {
                val (username, password) = requireXtreamCredentials(source.username, source.password)
                iptvService.loadLiveChannels(source.url, username, password)
            } else {
                loadM3uItems(sourceId).filter { it.contentType == IptvContentType.LIVE }
            }
            deduplicateItems(rawItems)
        }
    }

    /**
     * The M3U filter runs on Dispatchers.Default; loadM3uItems switches to Dispatchers.IO itself
     * for the file and network work.
     */
    suspend fun loadMovies(sourceId: Long): List<IptvItem> {
        return getOrLoadData(createCacheKey(sourceId, "movies"), sourceId) { source ->
            val rawItems = if (isXtreamSource(source.type)) {
                val (username, password) = requireXtreamCredentials(source.username, source.password)
                iptvService.loadMovies(source.url, username, password)
            } else {
                withContext(Dispatchers.Default) {
                    loadM3uItems(sourceId).filter { it.contentType == IptvContentType.MOVIE }
                }
            }
            deduplicateItems(rawItems)
        }
    }

    /**
     * For M3U, episodes are first folded into one catalogue entry per series, and that list is
     * then deduplicated.
     */
    suspend fun loadSeries(sourceId: Long): List<IptvItem> {
        return getOrLoadData(createCacheKey(sourceId, "series"), sourceId) { source ->
            val rawItems = if (isXtreamSource(source.type)) {
                val (username, password) = requireXtreamCredentials(source.username, source.password)
                iptvService.loadSeries(source.url, username, password)
            } else {
                withContext(Dispatchers.Default) {
                    buildM3uSeriesCatalogue(loadM3uItems(sourceId))
                }
            }
            deduplicateItems(rawItems)
        }
    }

    /**
     * Groups SERIES items by normalized series name and builds one entry per group from its first
     * episode. Fields missing there are taken from the first non-blank episode value. The blank
     * streamUrl and cleared season and episode numbers mark the entry as a series header, not a
     * playable item. The result is sorted case-insensitively by name.
     */
    internal fun buildM3uSeriesCatalogue(items: List<IptvItem>): List<IptvItem> {
        return items
            .filter { it.contentType == IptvContentType.SERIES }
            .groupBy { item -> normalizeSeriesName(item.getSeriesName()) }
            .mapNotNull { (_, episodes) ->
                val firstEpisode = episodes.firstOrNull() ?: return@mapNotNull null
                val seriesName = firstEpisode.getSeriesName()
                firstEpisode.copy(
                    id = "m3u-series:${firstEpisode.id}",
                    name = seriesName,
                    streamUrl = "",
                    logo = firstNonBlank(episodes.map { it.logo }),
                    contentType = IptvContentType.SERIES,
                    seriesName = seriesName,
                    seasonNumber = null,
                    episodeNumber = null,
                    plot = firstNonBlank(episodes.map { it.plot }),
                    imdbId = firstNonBlank(episodes.map { it.imdbId }),
                    tmdbId = firstNonBlank(episodes.map { it.tmdbId }),
                    releaseYear = episodes.firstNotNullOfOrNull { it.releaseYear },
                    originalTitle = firstNonBlank(episodes.map { it.originalTitle }),
                    genres = collectGenres(episodes),
                    rating = firstAvailableRating(episodes),
                    ratingSource = firstNonBlank(episodes.map { it.ratingSource }),
                    ratingCount = episodes.firstNotNullOfOrNull { it.ratingCount },
                    productionCountry = firstNonBlank(episodes.map { it.productionCountry }),
                    posterUrl = firstNonBlank(episodes.map { it.posterUrl }),
                    backdropUrl = firstNonBlank(episodes.map { it.backdropUrl })
                )
            }
            .distinctBy { normalizeSeriesName(it.name) }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * Cached per series id, so every series opened keeps its own details entry under the source's
     * key prefix.
     */
    suspend fun loadSeriesDetails(sourceId: Long, series: IptvItem): IptvSeriesDetails {
        if (series.contentType != IptvContentType.SERIES) {
            throw IllegalArgumentException("Selected item is not a series.")
        }

        return getOrLoadData(createCacheKey(sourceId, "series-details:${series.id}"), sourceId) { source ->
            if (isXtreamSource(source.type)) {
                val (username, password) = requireXtreamCredentials(source.username, source.password)
                iptvService.loadSeriesDetails(
                    source.url,
                    username,
                    password,
                    series.id,
                    series.name,
                    series.posterUrl ?: series.logo
                )
            } else {
                buildM3uSeriesDetails(series, loadM3uItems(sourceId))
            }
        }
    }

    /**
     * Episodes are matched to the series by normalized name, not by id. Catalogue entries from
     * buildM3uSeriesCatalogue and raw episodes therefore both resolve to the same set.
     */
    private fun buildM3uSeriesDetails(
        series: IptvItem,
        allItems: List<IptvItem>
    ): IptvSeriesDetails {
        val seriesName = series.getSeriesName()
        val matchingEpisodes = allItems
            .filter {
                it.contentType == IptvContentType.SERIES &&
                    normalizeSeriesName(it.getSeriesName()) == normalizeSeriesName(seriesName)
            }

        // Episodes without a season go to season 1, and seasons come out in ascending order.
        // Within a season, duplicates by streamUrl keep the first. Sorting is by episode number,
        // with unnumbered episodes last, then by name; an unnumbered episode is reported as number
        // 0.
        val seasons = matchingEpisodes
            .groupBy { it.seasonNumber ?: 1 }
            .toSortedMap()
            .map { (seasonNumber, seasonEpisodes) ->
                IptvSeason(
                    id = "m3u-season:${normalizeSeriesName(seriesName)}:$seasonNumber",
                    name = "Season $seasonNumber",
                    seasonNumber = seasonNumber,
                    episodes = seasonEpisodes
                        .distinctBy { it.streamUrl }
                        .sortedWith(compareBy<IptvItem> { it.episodeNumber ?: Int.MAX_VALUE }.thenBy { it.name })
                        .map { episode ->
                            IptvEpisode(
                                id = episode.id,
                                title = episode.name,
                                episodeNumber = episode.episodeNumber ?: 0,
                                seasonNumber = episode.seasonNumber ?: seasonNumber,
                                streamUrl = episode.streamUrl,
                                containerExtension = episode.containerExtension ?: "mp4",
                                logo = episode.logo,
                                plot = episode.plot,
                                duration = episode.duration,
                                imdbId = episode.imdbId,
                                tmdbId = episode.tmdbId,
                                releaseYear = episode.releaseYear,
                                originalTitle = episode.originalTitle,
                                rating = episode.rating,
                                posterUrl = episode.posterUrl
                            )
                        }
                )
            }

        // Series-level fields prefer the passed item and fall back to the first non-blank episode
        // value. The cover uses the poster and falls back to the logo.
        val posterUrl = series.posterUrl ?: firstNonBlank(matchingEpisodes.map { it.posterUrl })
        val backdropUrl = series.backdropUrl ?: firstNonBlank(matchingEpisodes.map { it.backdropUrl })
        val logo = series.logo ?: firstNonBlank(matchingEpisodes.map { it.logo })
        // IptvSeriesDetails is built with positional arguments, so their order must follow that
        // constructor's parameter order.
        return IptvSeriesDetails(
            series.id,
            seriesName,
            posterUrl ?: logo,
            series.plot ?: firstNonBlank(matchingEpisodes.map { it.plot }),
            seasons,
            series.imdbId ?: firstNonBlank(matchingEpisodes.map { it.imdbId }),
            series.tmdbId ?: firstNonBlank(matchingEpisodes.map { it.tmdbId }),
            series.releaseYear ?: matchingEpisodes.firstNotNullOfOrNull { it.releaseYear },
            series.originalTitle ?: firstNonBlank(matchingEpisodes.map { it.originalTitle }),
            series.genres.ifEmpty { collectGenres(matchingEpisodes) },
            series.rating ?: firstAvailableRating(matchingEpisodes),
            series.ratingSource ?: firstNonBlank(matchingEpisodes.map { it.ratingSource }),
            series.ratingCount ?: matchingEpisodes.firstNotNullOfOrNull { it.ratingCount },
            series.productionCountry ?: firstNonBlank(matchingEpisodes.map { it.productionCountry }),
            posterUrl,
            backdropUrl
        )
    }

    /**
     * One cache entry per content type. Xtream sources return the service's categories directly
     * through the labelled return. M3U categories are derived from the items of that type.
     */
    suspend fun loadCategories(sourceId: Long, contentType: IptvContentType): List<IptvCategory> {
        return getOrLoadData(createCacheKey(sourceId, "categories:${contentType.name}"), sourceId) { source ->
            if (isXtreamSource(source.type)) {
                val (username, password) = requireXtreamCredentials(source.username, source.password)
                return@getOrLoadData iptvService.loadCategories(source.url, username, password, contentType)
            }
            loadM3uItems(sourceId)
                .filter { it.contentType == contentType }
                .mapNotNull { item ->
                    // Safe null handling for preferred display name
                    val name = item.categoryName?.takeIf { it.isNotBlank() }
                        ?: item.groupTitle?.takeIf { it.isNotBlank() }
                        ?: return@mapNotNull null

                    // Safe null handling for ID derivation
                    val id = when {
                        // Example: two items with groupTitle "News" and no categoryId both produce
                        // id "News", and distinctBy keeps one of them. When ids collide, the first
                        // name seen wins.
                        !item.categoryId.isNullOrBlank() -> item.categoryId
                        else -> name  // Use display name as fallback ID
                    }

                    IptvCategory(id = id, name = name, contentType = contentType)
                }
                .distinctBy { it.id }
                .sortedBy { it.name.lowercase() }
        }
    }

    /**
     * Stamped with the source's updatedAt at save time; isCacheValid compares that stamp with the
     * source's current value.
     */
    private data class CacheEntry(
        val sourceUpdatedAt: Long,
        val items: List<IptvItem>,
        val cachedAt: Long
    )

    /**
     * Holds any loader result; getCachedData casts it back to the type its key's loader returns.
     */
    private data class DataCacheEntry(
        val sourceUpdatedAt: Long,
        val value: Any,
        val cachedAt: Long
    )

    companion object {
        /**
         * Timeouts for the M3U download connection: 30 s to read and 15 s to connect.
         */
        private const val READ_TIMEOUT_MS = 30_000
        private const val CONNECT_TIMEOUT_MS = 15_000
        /**
         * One hour, 3,600,000 ms, for both memory caches and the disk copies.
         */
        private const val CACHE_DURATION_MS = 60 * 60 * 1000L
        private const val MAX_M3U_CACHE_ENTRIES = 12
        private const val MAX_DATA_CACHE_ENTRIES = 72
        private const val BUFFER_SIZE = 32 * 1024

        /**
         * 134,217,728 bytes, 128 MiB, enforced both during download and on local files.
         */
        private const val MAX_M3U_SIZE_BYTES = 128 * 1024 * 1024L
        private const val GENERATED_PLAYLISTS_FOLDER = "generated_live_playlists"
        private const val COUNTRIES_FOLDER = "Countries"
    }
}
