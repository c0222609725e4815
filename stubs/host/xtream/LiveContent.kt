/*
 * The Xtream stand-in's live content (part of the stand-in panel of XtreamPanel.kt, which installs
 * it): player_api.php's get_live_categories and get_live_streams (all, or one category_id's), the
 * panel's M3U playlist get.php?username=&password= with the same channels, the channel logos
 * (/logos/<id>.png, a solid square in the channel's colour) and the streams
 * /live/<user>/<pass>/<id>.<ext>, and get_short_epg&stream_id= (the stream's "epg" titles as
 * one-hour programmes from the hour before the current one, titles Base64-encoded as Xtream sends
 * them), all computed from stubs/data/xtream-catalogue.json. A stream
 * answers with a short WAV tone made on the spot (ExoPlayer plays PCM WAV under Robolectric), in
 * part for a Range request, or as HLS playlists and packed-audio MP3 segments for an .m3u8 address.
 */
package xtream

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

internal fun XtreamPanel.serveLiveContent() {
    actions["get_live_categories"] = { XtreamPanel.Reply.json(catalogue().getJSONArray("live_categories")) }
    actions["get_live_streams"] = { login -> XtreamPanel.Reply.json(liveStreams(login.query["category_id"])) }
    actions["get_short_epg"] = { login -> XtreamPanel.Reply.json(shortEpg(login.query["stream_id"])) }
    routes["get.php"] = { _, query -> playlist(query) }
    routes["logos"] = { exchange, _ -> logo(exchange) }
    routes["live"] = { exchange, _ -> stream(exchange, liveStreams(null), seconds = 2) }
}

private fun XtreamPanel.liveStreams(categoryId: String?): JSONArray {
    val all = catalogue().getJSONArray("live_streams")
    return JSONArray((0 until all.length()).map { all.getJSONObject(it) }
        .filter { categoryId == null || it.getString("category_id") == categoryId })
}

private fun XtreamPanel.shortEpg(streamId: String?): JSONObject {
    val stream = liveStreams(null).let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
        .firstOrNull { it.getString("stream_id") == streamId }
    val titles = stream?.optJSONArray("epg") ?: JSONArray()
    val firstStart = (System.currentTimeMillis() / 3_600_000L - 1) * 3_600L
    val listings = JSONArray((0 until titles.length()).map { index ->
        val start = firstStart + index * 3_600L
        JSONObject()
            .put("id", "${streamId}-$index")
            .put("epg_id", stream?.optString("epg_channel_id"))
            .put("title", Base64.getEncoder().encodeToString(titles.getString(index).toByteArray()))
            .put("description", "")
            .put("start_timestamp", start.toString())
            .put("stop_timestamp", (start + 3_600L).toString())
    })
    return JSONObject().put("epg_listings", listings)
}

/** The M3U playlist of an account: one #EXTINF per live stream, its group the category's name. */
private fun XtreamPanel.playlist(query: Map<String, String>): XtreamPanel.Reply {
    val user = query["username"].orEmpty()
    val pass = query["password"].orEmpty()
    findAccount(user, pass) ?: return XtreamPanel.Reply(401, "text/plain", "Unauthorized".toByteArray())
    val categories = catalogue().getJSONArray("live_categories").let { array ->
        (0 until array.length()).associate { array.getJSONObject(it).let { c -> c.getString("category_id") to c.getString("category_name") } }
    }
    val text = buildString {
        append("#EXTM3U\n")
        val streams = liveStreams(null)
        for (i in 0 until streams.length()) {
            val stream = streams.getJSONObject(i)
            val id = stream.getString("stream_id")
            append("#EXTINF:-1 tvg-id=\"").append(stream.optString("epg_channel_id")).append("\" tvg-name=\"")
                .append(stream.getString("name")).append("\" tvg-logo=\"").append(url).append("/logos/").append(id)
                .append(".png\" group-title=\"").append(categories[stream.getString("category_id")].orEmpty()).append("\",")
                .append(stream.getString("name")).append('\n')
            append(url).append("/live/").append(user).append('/').append(pass).append('/').append(id).append(".ts\n")
        }
    }
    return XtreamPanel.Reply(200, "audio/x-mpegurl", text.toByteArray())
}

private fun logo(exchange: HttpExchange): XtreamPanel.Reply {
    val id = exchange.requestURI.path.substringAfterLast('/').substringBefore('.')
    val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = java.awt.Color(0x1E88E5 xor (id.hashCode() and 0x7F7F7F))
    graphics.fillRect(0, 0, 48, 48)
    graphics.dispose()
    return XtreamPanel.Reply(200, "image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
}

/**
 * /<kind>/<user>/<pass>/<id>.<ext>: a known account's stream of [streams] plays a tone of the given
 * length, or of its own "seconds"; a Range request (bytes=N-) gets the rest of it from byte N. An
 * .m3u8 address and the files under /<kind>/<user>/<pass>/<id>/ are the stream's HLS form (see
 * [hls]); <id>.srt is the stream's "subtitle" line, as one cue, when it has one; no <id>.vtt is served.
 */
internal fun XtreamPanel.stream(exchange: HttpExchange, streams: JSONArray, seconds: Int): XtreamPanel.Reply {
    val parts = exchange.requestURI.path.trim('/').split('/')
    val id = parts.getOrNull(3)?.substringBefore('.')
    val entry = (0 until streams.length()).map { streams.getJSONObject(it) }.firstOrNull { it.getString("stream_id") == id }
    val known = parts.size in 4..5 && findAccount(parts[1], parts[2]) != null && entry != null
    if (!known || parts[3].endsWith(".vtt")) return XtreamPanel.Reply.notFound()
    if (parts.size == 4 && parts[3].endsWith(".srt")) {
        val subtitle = entry?.optString("subtitle").orEmpty().ifEmpty { return XtreamPanel.Reply.notFound() }
        return XtreamPanel.Reply(200, "application/x-subrip", "1\n00:00:00,000 --> 00:05:00,000\n$subtitle\n".toByteArray())
    }
    if (parts.size == 5 || parts[3].endsWith(".m3u8")) return hls(id!!, parts.getOrNull(4))
    val body = wav(entry!!.optInt("seconds", seconds))
    val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
        ?: return XtreamPanel.Reply(200, "audio/wav", body)
    if (from >= body.size) return XtreamPanel.Reply(416, "text/plain", "Range Not Satisfiable".toByteArray())
    exchange.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
    return XtreamPanel.Reply(206, "audio/wav", body.copyOfRange(from, body.size))
}

/** The HLS variants of a stream: bandwidth and length in seconds. No master lists "aes", whose playlist declares AES-128 encryption. */
private val HLS_VARIANTS = mapOf("low" to (800_000 to 4), "high" to (2_000_000 to 12), "mid" to (1_200_000 to 8), "aes" to (800_000 to 4))

/**
 * A stream's HLS form: with no [file], the master playlist of its variants; <variant>.m3u8, the
 * variant's media playlist of three segments; <variant>-<n>.mp3, its n-th segment, packed audio
 * (RFC 8216, 3.4): a third of the variant's length in silent MP3 frames, so that the segments
 * joined are one MP3 stream.
 */
private fun hls(id: String, file: String?): XtreamPanel.Reply {
    val playlist = { text: String -> XtreamPanel.Reply(200, "application/vnd.apple.mpegurl", text.toByteArray()) }
    if (file == null) return playlist("#EXTM3U\n" + HLS_VARIANTS.filterKeys { it != "aes" }.entries.joinToString("") { (name, variant) ->
        "#EXT-X-STREAM-INF:BANDWIDTH=${variant.first}\n$id/$name.m3u8\n"
    })
    val name = file.substringBefore('.').substringBefore('-')
    val seconds = HLS_VARIANTS[name]?.second ?: return XtreamPanel.Reply.notFound()
    if (file.endsWith(".m3u8")) return playlist(buildString {
        append("#EXTM3U\n#EXT-X-TARGETDURATION:$seconds\n")
        if (name == "aes") append("#EXT-X-KEY:METHOD=AES-128,URI=\"$name.key\"\n")
        (0 until 3).forEach { append("#EXTINF:${seconds / 3.0},\n$name-$it.mp3\n") }
        append("#EXT-X-ENDLIST\n")
    })
    file.substringAfter('-').substringBefore('.').toIntOrNull()?.takeIf { it in 0..2 } ?: return XtreamPanel.Reply.notFound()
    return XtreamPanel.Reply(200, "audio/mpeg", silentMp3(seconds / 3.0))
}

/**
 * Silent MPEG-1 Layer III frames for about the given length: each 418 bytes, the header FF FB 92 C0
 * (128 kbit/s, 44.1 kHz, mono, padded) and zeros, 1,152 samples a frame.
 */
private fun silentMp3(seconds: Double): ByteArray {
    val frame = ByteArray(418).apply { this[0] = 0xFF.toByte(); this[1] = 0xFB.toByte(); this[2] = 0x92.toByte(); this[3] = 0xC0.toByte() }
    val frames = Math.round(seconds * 44_100 / 1_152).toInt()
    return ByteArray(frame.size * frames) { frame[it % frame.size] }
}

/** 16-bit mono PCM at 8 kHz: a 440 Hz tone of the given length. */
private fun wav(seconds: Int): ByteArray {
    val rate = 8_000
    val samples = rate * seconds
    val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
    buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    buffer.put("data".toByteArray()).putInt(samples * 2)
    for (i in 0 until samples) buffer.putShort((sin(2 * PI * 440 * i / rate) * 8_000).toInt().toShort())
    return buffer.array()
}
