/*
 * Turns raw image URL strings into absolute, ASCII-encoded URLs or null, and masks credentials in
 * strings before they reach logs. sanitize runs a fixed sequence: cleanup, placeholder rejection,
 * TMDB path expansion, scheme resolution, then encoding. sanitizeLogUrl serves logFailure here and
 * is also called by CrashLogger.
 */
package com.example.playertv.util

import android.util.Log
import java.net.URI

object ImageUrlSanitizer {
    private const val TAG = "ALIN_TV_Image"

    private const val TMDB_BASE_URL = "https://image.tmdb.org"

    /**
     * Sanitizes and parses any raw image URL into a safe, fully qualified absolute URL.
     * - If the input is null, blank, "null", or requires a server base URL but serverUrl is missing,
     *   it returns null safely instead of throwing crashes.
     */
    fun sanitize(url: String?, serverUrl: String? = null): String? {
        if (url.isNullOrBlank()) return null

        // 1. Basic string cleanup (trim, strip surrounding quotes/whitespace)
        var sanitized = url.trim()
            .replace("\\/", "/")
            .replace("\\", "/")
            .removeSurrounding("\"")
            .removeSurrounding("'")
            .trim()

        // 2. Filter out placeholder values that carry no real URL
        if (sanitized.equals("null", ignoreCase = true) ||
            sanitized.equals("http://", ignoreCase = true) ||
            sanitized.equals("https://", ignoreCase = true) ||
            sanitized.equals("http://null", ignoreCase = true) ||
            sanitized.equals("https://null", ignoreCase = true)
        ) {
            return null
        }

        // 3. Resolve image.tmdb.org path shorthands
        if (sanitized.startsWith("/t/p/", ignoreCase = true) || sanitized.startsWith("t/p/", ignoreCase = true)) {
            val path = if (sanitized.startsWith("/")) sanitized else "/$sanitized"
            return "$TMDB_BASE_URL$path"
        }

        // 4. Upgrade image.tmdb.org URLs to https
        if (sanitized.startsWith("http://image.tmdb.org/", ignoreCase = true)) {
            sanitized = sanitized.replaceFirst("http://image.tmdb.org/", "https://image.tmdb.org/", ignoreCase = true)
        }

        // 5. Deal with relative URLs or missing schemes
        if (!sanitized.startsWith("http://", ignoreCase = true) && !sanitized.startsWith("https://", ignoreCase = true)) {
            if (!serverUrl.isNullOrBlank()) {
                val cleanServer = serverUrl.trim().removeSuffix("/")
                val cleanPath = if (sanitized.startsWith("/")) sanitized else "/$sanitized"
                sanitized = "$cleanServer$cleanPath"
            } else {
                // If it's a leading-slash path but no serverUrl is provided, it's invalid, return null safely
                if (sanitized.startsWith("/")) {
                    return null
                }
                // If it has no leading slash and no scheme (e.g. "example.com/logo.png"), prepend http://
                sanitized = "http://$sanitized"
            }
        }

        // 6. Encode spaces and non-ASCII characters using Java URI parsing
        return try {
            // Spaces are pre-encoded because the single-argument URI constructor rejects them, and
            // toASCIIString then percent-encodes non-ASCII characters. If parsing throws, the
            // string is returned with only its spaces encoded.
            val uri = URI(sanitized.replace(" ", "%20"))
            // Convert back to ASCII string to avoid accidental raw Unicode characters in image URLs
            uri.toASCIIString()
        } catch (e: Exception) {
            // Safe fallback: if URI parser fails, manually replace spaces and return
            sanitized.replace(" ", "%20")
        }
    }

    /**
     * Safely sanitize URLs before logging to avoid leaking sensitive credentials.
     */
    fun sanitizeLogUrl(url: String?): String {
        if (url.isNullOrBlank()) return "null"
        var safe = url
        // 1. Mask password query parameters
        safe = safe.replace(Regex("(?i)(password=)[^&\\s]*"), "$1***")
        // 2. Mask path credentials (e.g. /live/user/pass/id -> /live/user/*****/id)
        safe = safe.replace(Regex("(?i)(/live|/movie|/series|/vod)(/[^/]+)(/[^/]+)"), "$1$2/*****")
        return safe
    }

    /**
     * Logs image loading/parsing failures cleanly and securely.
     */
    fun logFailure(context: String, url: String?, throwable: Throwable?) {
        // A null or blank URL is logged as the text "null", and a throwable without a message as
        // "Unknown".
        val safeUrl = sanitizeLogUrl(url)
        val error = throwable?.localizedMessage ?: "Unknown"
        Log.w(TAG, "Image load failed [$context] | URL: $safeUrl | Error: $error")
    }
}
