/*
 * Holds one IPTV entry (a live channel, a movie or a series episode) with its optional catalogue
 * metadata, and round-trips it through org.json. toJson writes every property under a fixed key,
 * and fromJson reads those same keys back. On the way in, JSON nulls, blank strings and missing
 * numbers all become Kotlin nulls, so an item survives toJson followed by fromJson. Only id and
 * name must be present when reading.
 */
package com.example.playertv.data.iptv

import org.json.JSONArray
import org.json.JSONObject

data class IptvItem(
    val id: String,
    val name: String,
    val streamUrl: String,
    val logo: String? = null,
    val categoryId: String? = null,
    val categoryName: String? = null,
    val contentType: IptvContentType = IptvContentType.LIVE,
    val groupTitle: String? = null,
    val country: String? = null,
    val language: String? = null,
    val tvgId: String? = null,
    val tvgName: String? = null,
    val seriesName: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val containerExtension: String? = null,
    val plot: String? = null,
    val duration: String? = null,
    val imdbId: String? = null,
    val tmdbId: String? = null,
    val releaseYear: Int? = null,
    val originalTitle: String? = null,
    val genres: List<String> = emptyList(),
    val rating: Double? = null,
    val ratingSource: String? = null,
    val ratingCount: Int? = null,
    val productionCountry: String? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null
) {
    /**
     * Every key is always written, so the output has a fixed set of keys. Absent values go in as
     * JSONObject.NULL because org.json's put with a plain null removes the key instead of storing
     * it.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("name", name)
            put("streamUrl", streamUrl)
            put("logo", logo ?: JSONObject.NULL)
            put("categoryId", categoryId ?: JSONObject.NULL)
            put("categoryName", categoryName ?: JSONObject.NULL)
            // The enum is stored by its constant name. Renaming a constant makes saved JSON
            // carrying the old name read back as LIVE in fromJson.
            put("contentType", contentType.name)
            put("groupTitle", groupTitle ?: JSONObject.NULL)
            put("country", country ?: JSONObject.NULL)
            put("language", language ?: JSONObject.NULL)
            put("tvgId", tvgId ?: JSONObject.NULL)
            put("tvgName", tvgName ?: JSONObject.NULL)
            put("seriesName", seriesName ?: JSONObject.NULL)
            put("seasonNumber", seasonNumber ?: JSONObject.NULL)
            put("episodeNumber", episodeNumber ?: JSONObject.NULL)
            put("containerExtension", containerExtension ?: JSONObject.NULL)
            put("plot", plot ?: JSONObject.NULL)
            put("duration", duration ?: JSONObject.NULL)
            put("imdbId", imdbId ?: JSONObject.NULL)
            put("tmdbId", tmdbId ?: JSONObject.NULL)
            put("releaseYear", releaseYear ?: JSONObject.NULL)
            put("originalTitle", originalTitle ?: JSONObject.NULL)
            // Genres are always written as an array, even when empty, so fromJson rebuilds an
            // empty list rather than relying on the missing-key path.
            val genresArr = JSONArray()
            genres.forEach { genresArr.put(it) }
            put("genres", genresArr)
            put("rating", rating ?: JSONObject.NULL)
            put("ratingSource", ratingSource ?: JSONObject.NULL)
            put("ratingCount", ratingCount ?: JSONObject.NULL)
            put("productionCountry", productionCountry ?: JSONObject.NULL)
            put("posterUrl", posterUrl ?: JSONObject.NULL)
            put("backdropUrl", backdropUrl ?: JSONObject.NULL)
        }
    }

    companion object {
        // Trimmed value, or null when blank or the literal "null" that optString yields for JSON nulls.
        private fun String?.validOrNull(): String? {
            // Trimming happens before the checks, so " null " and "   " also come back as null.
            // optString yields the literal text null for a JSON null, which is why that word is
            // rejected.
            val v = this?.trim() ?: return null
            return v.takeIf { it.isNotEmpty() && it != "null" }
        }

        /**
         * getString throws JSONException when id or name is missing, so a record without them
         * fails as a whole. Every other field falls back to a default.
         */
        fun fromJson(json: JSONObject): IptvItem {
            val genresArr = json.optJSONArray("genres")
            val genresList = mutableListOf<String>()
            if (genresArr != null) {
                for (i in 0 until genresArr.length()) {
                    genresList.add(genresArr.getString(i))
                }
            }

            // streamUrl is not passed through validOrNull. A missing URL becomes the empty string,
            // never null, and surrounding spaces are kept.
            return IptvItem(
                id = json.getString("id"),
                name = json.getString("name"),
                streamUrl = json.optString("streamUrl", ""),
                logo = json.optString("logo").validOrNull(),
                categoryId = json.optString("categoryId").validOrNull(),
                categoryName = json.optString("categoryName").validOrNull(),
                contentType = try {
                    // valueOf throws for an unknown name, for example "PODCAST", and the catch
                    // maps that to LIVE.
                    IptvContentType.valueOf(json.optString("contentType", "LIVE"))
                } catch (e: Exception) {
                    IptvContentType.LIVE
                },
                groupTitle = json.optString("groupTitle").validOrNull(),
                country = json.optString("country").validOrNull(),
                language = json.optString("language").validOrNull(),
                tvgId = json.optString("tvgId").validOrNull(),
                tvgName = json.optString("tvgName").validOrNull(),
                seriesName = json.optString("seriesName").validOrNull(),
                seasonNumber = json.optInt("seasonNumber", -1).takeIf { it != -1 },
                episodeNumber = json.optInt("episodeNumber", -1).takeIf { it != -1 },
                containerExtension = json.optString("containerExtension").validOrNull(),
                plot = json.optString("plot").validOrNull(),
                duration = json.optString("duration").validOrNull(),
                imdbId = json.optString("imdbId").validOrNull(),
                tmdbId = json.optString("tmdbId").validOrNull(),
                releaseYear = json.optInt("releaseYear", -1).takeIf { it != -1 },
                originalTitle = json.optString("originalTitle").validOrNull(),
                genres = genresList,
                rating = json.optDouble("rating", Double.NaN).takeIf { !it.isNaN() },
                ratingSource = json.optString("ratingSource").validOrNull(),
                ratingCount = json.optInt("ratingCount", -1).takeIf { it != -1 },
                productionCountry = json.optString("productionCountry").validOrNull(),
                posterUrl = json.optString("posterUrl").validOrNull(),
                backdropUrl = json.optString("backdropUrl").validOrNull()
            )
        }
    }
}
