/*
 * The Xtream stand-in's series content (part of the stand-in panel of XtreamPanel.kt, which
 * installs it): player_api.php's get_series_categories, get_series (all, or one category_id's) and
 * get_series_info (a series' info, its seasons, and each season's episodes under its number), and
 * the episode streams /series/<user>/<pass>/<id>.<ext>, all computed from the "series" entries of
 * stubs/data/xtream-catalogue.json. An episode answers with a five-minute WAV tone, or one of its
 * "seconds" (through LiveContent.kt's stream), as HLS when its container_extension is m3u8, and its
 * "subtitle", if any, as <id>.srt.
 */
package xtream

import org.json.JSONArray
import org.json.JSONObject

internal fun XtreamPanel.serveSeriesContent() {
    actions["get_series_categories"] = { XtreamPanel.Reply.json(catalogue().getJSONArray("series_categories")) }
    actions["get_series"] = { login ->
        XtreamPanel.Reply.json(JSONArray(series().filter { login.query["category_id"] in listOf(null, it.getString("category_id")) }
            .map { JSONObject(it.toString()).apply { remove("seasons") } }))
    }
    actions["get_series_info"] = { login ->
        val id = login.query["series_id"] ?: login.query["series"]
        XtreamPanel.Reply.json(series().firstOrNull { it.getString("series_id") == id }?.let(::seriesInfo) ?: JSONObject())
    }
    routes["series"] = { exchange, _ -> stream(exchange, episodes(), 300) }
}

private fun XtreamPanel.series(): List<JSONObject> =
    catalogue().getJSONArray("series").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** get_series_info's answer: the series as info, its seasons, and each season's episodes under its number. */
private fun seriesInfo(series: JSONObject): JSONObject {
    val seasons = series.getJSONArray("seasons").objects()
    val episodes = JSONObject()
    seasons.forEach { season ->
        val number = season.getInt("season_number")
        episodes.put(number.toString(), JSONArray(season.getJSONArray("episodes").objects().mapIndexed { index, episode ->
            JSONObject(episode.toString()).put("episode_num", index + 1).put("season", number).put("container_extension", episode.optString("container_extension", "wav"))
        }))
    }
    return JSONObject()
        .put("info", JSONObject(series.toString()).apply { remove("seasons") })
        .put("seasons", JSONArray(seasons.map { season ->
            val number = season.getInt("season_number")
            JSONObject().put("id", "${series.getString("series_id")}-$number").put("season_number", number).put("name", "Season $number")
        }))
        .put("episodes", episodes)
}

/** Every episode of the catalogue, its id as the stream_id that [stream] looks for. */
private fun XtreamPanel.episodes() = JSONArray(series().flatMap { it.getJSONArray("seasons").objects() }
    .flatMap { it.getJSONArray("episodes").objects() }
    .map { JSONObject().put("stream_id", it.getString("id")).put("subtitle", it.optString("subtitle")).put("seconds", it.opt("seconds")) })
