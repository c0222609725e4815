/*
 * Decides whether a stream URL is reachable, without downloading it, by checking for a 2xx or 3xx
 * status. A HEAD request goes first, and a small ranged GET is tried only if the HEAD call throws.
 */
package com.example.playertv.data.iptv

import okhttp3.Request

internal fun checkStreamAccessible(channelUrl: String): Boolean {
    return try {
        val request = Request.Builder()
            .url(channelUrl)
            .head()
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36")
            .build()
        
        // Any status from 200 to 399 counts as reachable; a HEAD that returns an error status such
        // as 405 gives false without the GET fallback.
        NetworkEngine.okHttpClient.newCall(request).execute().use { response ->
            response.isSuccessful || response.code in 200..399
        }
    } catch (e: Exception) {
        // The HEAD request failed with an error; retry with a small ranged GET.
        try {
            // The Range header asks for at most the first 1025 bytes, and a 206 Partial Content
            // reply counts as success.
            val getRequest = Request.Builder()
                .url(channelUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36")
                .header("Range", "bytes=0-1024")
                .get()
                .build()
            
            NetworkEngine.okHttpClient.newCall(getRequest).execute().use { fallbackRes ->
                fallbackRes.isSuccessful || fallbackRes.code in 200..399
            }
        } catch (e2: Exception) {
            // Never throws: any failure gives false.
            false
        }
    }
}
