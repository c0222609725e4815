/*
 * Finds and prepares external subtitles for on-demand playback. The search guesses .srt and .vtt
 * files next to the stream URL, then adds up to ten OpenSubtitles REST search results and removes
 * duplicate URLs. The download fetches one chosen URL, rejects blank or HTML replies, rewrites its
 * text lines and writes them under the cache directory, returning a file URI subtitle. Both calls
 * run on Dispatchers.IO, share one OkHttpClient, and use a single instance that holds the
 * application context.
 */
package com.example.playertv.data.repository

import android.content.Context
import android.net.Uri
import com.example.playertv.ExternalSubtitle
import com.example.playertv.SubtitleFormat
import com.example.playertv.SubtitleLanguage
import com.example.playertv.data.iptv.NetworkEngine
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * The constructor is private, so getInstance is the only way to create this class; it passes the
 * application context so the cache directory lookup never holds an Activity.
 */
class SubtitlesRepository private constructor(private val context: Context) {

    // Shared app-wide OkHttpClient
    private val client: OkHttpClient by lazy {
        // The shared client is looked up only when the first request is made.
        NetworkEngine.okHttpClient
    }

    companion object {
        /**
         * Volatile lets other threads see the published instance without taking the lock.
         */
        @Volatile
        private var INSTANCE: SubtitlesRepository? = null

        fun getInstance(context: Context): SubtitlesRepository {
            // Double-checked locking: the second null check inside synchronized stops two racing
            // threads from each building an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SubtitlesRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Searches for subtitles in the target language matching the provided movie/series name on OpenSubtitles.
     * Returns a list of matching ExternalSubtitle targets.
     */
    suspend fun searchMovieAndSeriesSubtitles(
        streamUrl: String = "",
        title: String,
        targetLanguage: SubtitleLanguage = SubtitleLanguage.ARABIC,
        isLive: Boolean = false
    ): List<ExternalSubtitle> = withContext(Dispatchers.IO) {
        // No subtitle search for live channels
        if (isLive || title.isBlank()) return@withContext emptyList()

        // Provider candidates go in first, so distinctBy keeps them over any search result with
        // the same URL.
        val results = mutableListOf<ExternalSubtitle>()

        // 1. Provider subtitle candidates next to the stream:
        if (streamUrl.isNotBlank()) {
            val baseUrl = streamUrl.trim().substringBeforeLast(".")
            val srtUrl = "$baseUrl.srt"
            val vttUrl = "$baseUrl.vtt"

            // Candidates are added without checking that they exist.
            results.add(
                ExternalSubtitle(
                    url = srtUrl,
                    language = targetLanguage.code,
                    label = "${targetLanguage.nativeName} (Provider Subtitle)",
                    format = SubtitleFormat.SRT,
                    isDefault = true
                )
            )
            // Only the SRT candidate is marked default; the VTT one is an alternative.
            results.add(
                ExternalSubtitle(
                    url = vttUrl,
                    language = targetLanguage.code,
                    label = "${targetLanguage.nativeName} (Provider VTT)",
                    format = SubtitleFormat.VTT,
                    isDefault = false
                )
            )
        }

        // Any network or JSON failure is swallowed, so the provider candidates already collected
        // are still returned.
        try {
            // Base URI query for OpenSubtitles public rest endpoint:
            // https://rest.opensubtitles.org/search/query-name/sublanguageid-ara
            val queryStr = title.replace(Regex("[^a-zA-Z0-9 ]"), " ").trim()
            val encodedQuery = URLEncoder.encode(queryStr, "UTF-8")
            val languageId = targetLanguage.code
            val searchUrl = "https://rest.opensubtitles.org/search/query-$encodedQuery/sublanguageid-$languageId"

            val request = Request.Builder()
                .url(searchUrl)
                .header("User-Agent", "PlayerTV-Subtitles/2.1 (Android)")
                .header("Accept", "application/json")
                .build()

            // execute blocks the thread, which is why the whole search runs on Dispatchers.IO.
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // A missing body becomes an empty string, which then fails the array check below.
                val bodyStr = response.body?.string() ?: ""
                // If body looks like a JSON array
                if (bodyStr.startsWith("[")) {
                    val jsonArray = JSONArray(bodyStr)
                    // This caps the loop at 10; shorter arrays are read in full.
                    val length = jsonArray.length().coerceAtMost(10) // Top 10 results maximum
                    for (i in 0 until length) {
                        val obj = jsonArray.getJSONObject(i)
                        // Drop the .gz suffix from the download link
                        var downloadLink = obj.optString("SubDownloadLink")
                        // Every ".gz" in the link is removed, not only the suffix.
                        downloadLink = downloadLink.replace(".gz", "")

                        // If the key is missing, the searched language code is used.
                        val langResolved = obj.optString("SubLanguageID", languageId)
                        val moviename = obj.optString("MovieTitle", title)

                        // Map back a matching language enum or default to what we searched for
                        val langEnum = SubtitleLanguage.fromCode(langResolved) ?: targetLanguage

                        // Entries without a download link are skipped.
                        if (downloadLink.isNotBlank()) {
                            results.add(
                                ExternalSubtitle(
                                    url = downloadLink,
                                    language = langEnum.code,
                                    label = "${langEnum.nativeName} - $moviename",
                                    format = SubtitleFormat.SRT,
                                    isDefault = langEnum == targetLanguage
                                )
                            )
                        }
                    }
                }
            } else response.close()
        } catch (e: Exception) {
            // Fall back to the results collected so far.
        }

        // Drop duplicate URLs
        results.distinctBy { it.url }
    }

    /**
     * Downloads subtitle content, caches it as an SRT or VTT file and returns it as a local ExternalSubtitle.
     * Returns null on failure or when the response is not a subtitle.
     */
    suspend fun downloadAndCacheSubtitle(
        sourceUrl: String,
        language: SubtitleLanguage
    ): ExternalSubtitle? = withContext(Dispatchers.IO) {
        // A blank URL returns null without making a request.
        if (sourceUrl.isBlank()) return@withContext null
        try {
            // Download the subtitle
            val request = Request.Builder().url(sourceUrl).build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext null
            }

            val content = response.body?.string() ?: ""
            // These case-sensitive markers catch HTML error pages; any other non-blank text is
            // accepted as a subtitle.
            if (content.isBlank() || content.contains("<!DOCTYPE") || content.contains("<html>")) {
                return@withContext null
            }

            // Save to the app's cache directory.
            val cacheDir = File(context.cacheDir, "subtitles")
            if (!cacheDir.exists()) cacheDir.mkdirs()

            // WebVTT text, which starts with its WEBVTT header, is kept and labelled as VTT.
            val format = if (content.removePrefix("\uFEFF").startsWith("WEBVTT")) SubtitleFormat.VTT else SubtitleFormat.SRT
            // The same URL and language always map to the same file name, so writing again
            // overwrites the earlier copy.
            val fileName = "sub_${sourceUrl.hashCode()}_${language.code}.${format.extension}"
            val file = File(cacheDir, fileName)
            
            // Wrap text lines in bidi marks if Arabic is the target language; timing and index lines stay as they are
            val sb = StringBuilder()
            // lines() splits on \n, \r\n and \r, and the output is rejoined with \n plus a
            // trailing newline.
            val lines = content.lines()
            for (line in lines) {
                val trimmed = line.trim()
                // A line counts as dialogue when it has no "-->" timing arrow, is not all digits
                // (a cue index) and is not the WEBVTT header; empty lines also go to the else
                // branch because all() is true for an empty string.
                if (!trimmed.contains("-->") && !trimmed.all { it.isDigit() } && trimmed.isNotEmpty() && !trimmed.removePrefix("\uFEFF").startsWith("WEBVTT")) {
                    // For Arabic, each dialogue line gets a right-to-left mark in front and a
                    // left-to-right mark after it.
                    val formattedLine = if (language == SubtitleLanguage.ARABIC) {
                        "\u200F${trimmed}\u200E"
                    } else {
                        trimmed
                    }
                    sb.append(formattedLine).append("\n")
                } else {
                    // Index, timing and blank lines are written untrimmed.
                    sb.append(line).append("\n")
                }
            }
            
            // Writing explicitly as UTF-8 keeps the Arabic text and the directional marks intact.
            file.writeText(sb.toString(), Charsets.UTF_8)

            ExternalSubtitle(
                url = Uri.fromFile(file).toString(),
                language = language.code,
                label = "${language.nativeName} (${language.displayName})",
                format = format,
                isDefault = true
            )
        } catch (e: Exception) {
            // Any I/O, network or URL error gives null, the same as a rejected reply.
            null
        }
    }
}
