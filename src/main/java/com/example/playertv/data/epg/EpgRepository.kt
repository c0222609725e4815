/*
 * Fetches a channel's short guide from an Xtream player_api endpoint, parses it into programs and
 * keeps the resulting schedule in an in-memory map keyed by tvgId. The read methods only consult
 * that map, so they return null until a fetch for that tvgId has succeeded. Each successful fetch
 * fully replaces the cached schedule for its tvgId. The map is a snapshot state map, so fetches on
 * the IO dispatcher and reads from other threads can interleave, and a composition that read a
 * schedule shows the fetched one. Failures come back as a Result failure
 * and leave the previous cache entry as it was.
 */
package com.example.playertv.data.epg

import android.util.Base64
import androidx.compose.runtime.mutableStateMapOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Repository de l'EPG.
 * Centralise la récupération, la mise en cache (Grid EPG) et l'accès aux programmes.
 * Aucune persistance SQLite ou Room n'est utilisée, le cache réside uniquement en RAM.
 */
object EpgRepository {

    /** Cache en mémoire volatile de la grille horaire par TvgId */
    private val scheduleCache = mutableStateMapOf<String, EpgChannelSchedule>()

    /**
     * Récupère la grille EPG complète d'une chaîne depuis la RAM
     */
    fun getCachedSchedule(tvgId: String?): EpgChannelSchedule? {
        // Null or blank ids return null before the map is touched.
        if (tvgId.isNullOrBlank()) return null
        return scheduleCache[tvgId]
    }

    /**
     * Récupère le programme actuellement en diffusion (live) en RAM
     */
    fun getCurrentProgram(tvgId: String?): EpgProgram? {
        return getCachedSchedule(tvgId)?.currentProgram()
    }

    /**
     * Récupère le programme suivant (après le live) en RAM
     */
    fun getNextProgram(tvgId: String?): EpgProgram? {
        return getCachedSchedule(tvgId)?.nextProgram()
    }

    /**
     * Récupère l'EPG court (Short EPG) depuis un serveur Xtream avec un timeout de 10s
     * et stocke le résultat par tvgId dans une map en RAM pour usage ultérieur instantané.
     */
    suspend fun fetchShortEpgForXtream(
        baseUrl: String,
        username: String,
        password: String,
        streamId: String,
        tvgId: String,
        channelName: String,
        limit: Int = 10
    ): Result<EpgChannelSchedule> = withContext(Dispatchers.IO) {
        try {
            val cleanBase = baseUrl.trimEnd('/')
            // Credentials are form-encoded so characters such as & or = cannot break the query
            // string; streamId and limit are inserted as given.
            val encodedUser = URLEncoder.encode(username, "UTF-8")
            val encodedPassword = URLEncoder.encode(password, "UTF-8")
            val urlString = "$cleanBase/player_api.php?username=$encodedUser&password=$encodedPassword&action=get_short_epg&stream_id=$streamId&limit=$limit"

            val url = URL(urlString)
            val conn = url.openConnection() as HttpURLConnection
            // Connect and read are each capped at 10 s; a timeout throws and the catch below
            // returns it as a failure.
            conn.setConnectTimeout(10000) // Timeout de 10 secondes
            conn.setReadTimeout(10000)
            conn.setRequestMethod("GET")
            conn.setRequestProperty("User-Agent", "STREAMBOX/1.0")

            // Any status other than 200 returns a failure carrying the code before the body is
            // read, and the cache is not changed.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                return@withContext Result.failure(Exception("HTTP ${conn.responseCode}"))
            }

            val responseText = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(responseText)
            // A missing or non-array epg_listings key yields an empty program list, which is still
            // cached as a successful schedule.
            val epgListings = root.optJSONArray("epg_listings")

            val parsedPrograms = mutableListOf<EpgProgram>()
            if (epgListings != null) {
                for (i in 0 until epgListings.length()) {
                    // Entries that are not JSON objects are skipped, but their index still counts
                    // toward fallback ids.
                    val item = epgListings.optJSONObject(i) ?: continue

                    // Without a server id, one is built from tvgId and position, e.g. tvgId abc at
                    // index 3 gives abc-3.
                    val id = item.optString("id", "$tvgId-$i")
                    // Le titre et la description peuvent être encodés en Base64
                    val titleRaw = item.optString("title", "")
                    val title = decodeBase64OrRaw(titleRaw)
                    val descRaw = item.optString("description", "")
                    val description = decodeBase64OrRaw(descRaw)

                    // Timestamps en secondes -> conversion en millisecondes
                    val startTs = item.optLong("start_timestamp", 0L) * 1000L
                    // Missing timestamps default to 0; seconds become milliseconds, e.g. 60
                    // becomes 60000.
                    val stopTs = item.optLong("stop_timestamp", 0L) * 1000L

                    // Entries with a blank title or no positive start are dropped; a stop at or
                    // before the start is replaced by start plus one hour.
                    if (title.isNotBlank() && startTs > 0L) {
                        parsedPrograms.add(
                            EpgProgram(
                                id = id,
                                channelTvgId = tvgId,
                                title = title,
                                description = description,
                                startTimeMs = startTs,
                                endTimeMs = if (stopTs > startTs) stopTs else startTs + 3600000L // fallback 1h
                            )
                        )
                    }
                }
            }

            // Sorting by start keeps nextProgram correct, since it returns the first later program
            // in list order.
            val schedule = EpgChannelSchedule(
                tvgId = tvgId,
                channelName = channelName,
                // Trier les programmes par date croissante
                programs = parsedPrograms.sortedBy { it.startTimeMs }
            )

            // Mettre en RAM Cache
            scheduleCache[tvgId] = schedule
            Result.success(schedule)

        } catch (e: Exception) {
            // Any exception from URL building, I/O or JSON parsing is returned as a failure, and
            // the earlier cache entry stays.
            Result.failure(e)
        }
    }

    /**
     * Utilitaire pour décoder une chaîne Base64 si possible, ou la retourner telle quelle
     */
    private fun decodeBase64OrRaw(raw: String): String {
        if (raw.isBlank()) return ""
        return try {
            // Base64.decode throws on malformed input, which sends text that is not Base64 to the
            // raw fallback; decoded bytes are read as UTF-8.
            val decodedBytes = Base64.decode(raw, Base64.DEFAULT)
            String(decodedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            raw // Si la décodage Base64 échoue (chaîne en clair), retourner tel quel
        }
    }

    /**
     * Vide le cache volatile de la Grille EPG
     */
    fun clearCache() {
        // After clearing, every lookup returns null until channels are fetched again.
        scheduleCache.clear()
    }
}
