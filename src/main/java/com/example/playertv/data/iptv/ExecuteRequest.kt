/*
 * Sends a GET request through the shared NetworkEngine client and returns the response body as
 * text.
 */
package com.example.playertv.data.iptv

import okhttp3.Request

suspend fun executeRequest(address: String): String {
    val requestObj = Request.Builder().url(address).header("User-Agent", "MediaClient/1.0").header("Accept", "application/json, application/x-mpegURL, */*").get().build()
    // A null body is read as an empty string, and a non-2xx code throws with at most 300
    // characters of that body.
    NetworkEngine.okHttpClient.newCall(requestObj).execute().use { response -> val s = response.body?.string().orEmpty(); if (!response.isSuccessful) throw IllegalStateException("Server error (${response.code}): ${s.take(300).ifBlank { "No additional server information." }}"); return s }
}
