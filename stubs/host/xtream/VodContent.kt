/*
 * The Xtream stand-in's movies (part of the stand-in panel of XtreamPanel.kt, which installs it):
 * player_api.php's get_vod_categories and get_vod_streams (all, or one category_id's) and the
 * streams /movie/<user>/<pass>/<id>.<ext>, computed from stubs/data/xtream-catalogue.json. A movie
 * answers with a WAV tone made on the spot (ExoPlayer plays PCM WAV under Robolectric); its posters
 * are the panel's /logos/<id>.png squares.
 */
package xtream

import org.json.JSONArray

internal fun XtreamPanel.serveVodContent() {
    actions["get_vod_categories"] = { XtreamPanel.Reply.json(catalogue().getJSONArray("vod_categories")) }
    actions["get_vod_streams"] = { login -> XtreamPanel.Reply.json(vodStreams(login.query["category_id"])) }
    // A movie plays for twenty seconds.
    routes["movie"] = { exchange, _ -> stream(exchange, vodStreams(null), seconds = 20) }
}

private fun XtreamPanel.vodStreams(categoryId: String?): JSONArray {
    val all = catalogue().getJSONArray("vod_streams")
    return JSONArray((0 until all.length()).map { all.getJSONObject(it) }
        .filter { categoryId == null || it.getString("category_id") == categoryId })
}
