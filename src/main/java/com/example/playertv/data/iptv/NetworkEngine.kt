/*
 * Provides one shared OkHttp client and helpers for fetching playlist text and normalizing stream
 * URLs. fetchText runs its request through executeWithRetry, which moves the work to
 * Dispatchers.IO and retries failures with doubling delays. Every request passes through the
 * client's interceptor, which sets browser-like headers. sanitizeStreamUrl works on its own and
 * makes no network call: it rebuilds a URL from its parsed parts and percent-encodes the path
 * segments and query pairs.
 */
package com.example.playertv.data.iptv

import android.net.Uri
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

object NetworkEngine {

    const val STANDARD_BROWSER_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"

    /**
     * The client is built on first access and then reused by every caller, so all callers share
     * its connection pool and timeouts.
     */
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(16, 5, TimeUnit.MINUTES)) // Pool up to 16 connections
            .retryOnConnectionFailure(true) // Enable standard OkHttp connection failure retries
            .followRedirects(true)          // Follow permanent/temporary HTTP redirects (301/302/307/308)
            .followSslRedirects(true)       // Follow redirects over mixed SSL boundaries
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                    .header("User-Agent", STANDARD_BROWSER_USER_AGENT)
                    .header("Accept", "*/*")
                
                // Each header() call replaces any header of the same name that the caller set.
                chain.proceed(builder.build())
            }
            .build()
    }

    /**
     * Executes a network operation on Dispatchers.IO with an exponential back-off retry system.
     * Guaranteed to return the result or throw the last network exception.
     */
    suspend fun <T> executeWithRetry(
        maxRetries: Int = 2,
        initialDelayMs: Long = 500,
        block: suspend () -> T
    ): T = withContext(Dispatchers.IO) {
        // With the defaults this makes three attempts. It waits 500 ms after the first failure and
        // 1000 ms after the second, and does not wait after the last attempt.
        var currentDelay = initialDelayMs
        var lastException: Exception? = null

        // One initial attempt plus up to maxRetries retries
        repeat(maxRetries + 1) { attempt ->
            try {
                return@withContext block()
            } catch (e: Exception) {
                // Rethrown at once, so a cancelled coroutine stops instead of being retried.
                if (e is CancellationException) throw e
                lastException = e
                if (attempt < maxRetries) {
                    delay(currentDelay)
                    currentDelay *= 2 // Flexible exponential back-off
                }
            }
        }
        throw lastException ?: IOException("Network operation failed after $maxRetries retries.")
    }

    /**
     * Fetches the text body of a URL using OkHttp with retry backoff.
     * Returns the string contents.
     */
    suspend fun fetchText(url: String): String {
        return executeWithRetry {
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            
            // use closes the response on every path, including when an exception is thrown; a
            // non-2xx status throws, so it is retried like any other failure.
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("HTTP ${response.code}: Request failed for $url")
                }
                response.body?.string() ?: throw IOException("Empty response body for $url")
            }
        }
    }

    /**
     * Encodes paths and queries of stream URLs to prevent invalid URLs (like raw spaces or special characters).
     */
    fun sanitizeStreamUrl(rawUrl: String): String {
        val trimmed = rawUrl.trim()
        if (trimmed.isBlank()) return ""
        return try {
            val uri = Uri.parse(trimmed)
            // A string without a scheme only has its spaces turned into %20.
            if (uri.scheme == null) {
                return if (trimmed.contains(" ")) trimmed.replace(" ", "%20") else trimmed
            }
            val scheme = uri.scheme
            val host = uri.host ?: ""
            val port = if (uri.port != -1) ":${uri.port}" else ""
            val userInfo = if (!uri.userInfo.isNullOrBlank()) "${uri.userInfo}@" else ""
            val pathRaw = uri.path ?: ""
            val queryRaw = uri.query ?: ""

            val sanitizedPath = pathRaw.split("/").joinToString("/") { segment ->
                if (segment.isBlank() || segment.contains("%")) {
                    segment
                } else {
                    URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
                }
            }

            // Pairs are encoded only when the query holds no %. Here spaces become + because no
            // replacement is applied, so `q=a b` gives `q=a+b`; parameters without = pass through
            // unchanged.
            val sanitizedQuery = if (queryRaw.isNotBlank() && !queryRaw.contains("%")) {
                queryRaw.split("&").joinToString("&") { param ->
                    val kv = param.split("=", limit = 2)
                    if (kv.size == 2) {
                        val k = URLEncoder.encode(kv[0], "UTF-8")
                        val v = URLEncoder.encode(kv[1], "UTF-8")
                        "$k=$v"
                    } else {
                        param
                    }
                }
            } else {
                queryRaw
            }

            // The URL is rebuilt from scheme, user info, host, port, path and query, and the query
            // is added only when it is not blank.
            buildString {
                append("$scheme://")
                append(userInfo)
                append(host)
                append(port)
                append(sanitizedPath)
                if (sanitizedQuery.isNotBlank()) {
                    append("?$sanitizedQuery")
                }
            }
        } catch (e: Exception) {
            // If parsing or encoding throws, the trimmed input is returned with only its spaces
            // encoded.
            if (trimmed.contains(" ")) trimmed.replace(" ", "%20") else trimmed
        }
    }
}
