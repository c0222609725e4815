/*
 * Fetches a playlist over HTTP through the shared NetworkEngine client and returns its body as
 * text; any failure surfaces as an IOException.
 */
package com.example.playertv.data.iptv

import java.io.IOException
import okhttp3.Request

internal suspend fun downloadPlaylist(url: String): String {
    val request = Request.Builder()
        .url(url)
        .header(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"
        )
        .header("Accept", "application/x-mpegURL, audio/x-mpegurl, text/plain, */*")
        .get()
        .build()

    val response = NetworkEngine.okHttpClient.newCall(request).execute()
    // isSuccessful is true only for codes 200–299, so a 404 response throws with 404 in the
    // message.
    if (!response.isSuccessful) {
        response.close()
        throw IOException("Playlist download failed. HTTP ${response.code}")
    }

    return response.body?.string() ?: throw IOException("Empty playlist response")
}
