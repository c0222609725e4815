/*
 * Checks an Xtream-style IPTV account by calling the server's player_api.php endpoint with the
 * given credentials and mapping the outcome to an XtreamAccountResult. checkAccount normalizes the
 * server address, runs one blocking HTTP GET on the IO dispatcher, and reads the "user_info"
 * object from the JSON reply. It then derives the login, expiry and connection-limit details from
 * that object. Every network, HTTP or parse failure becomes a status plus a message instead of an
 * exception, except coroutine cancellation.
 */
package com.example.playertv.data.iptv

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class XtreamAccountChecker {

    /**
     * Returns early on the first decisive condition: blank input, rejected HTTP status, missing
     * user_info, failed auth, past expiry, then an inactive provider status. Only if none of these
     * apply does it report ACTIVE together with the parsed dates and connection counts.
     */
    suspend fun checkAccount(
        serverUrl: String,
        username: String,
        password: String
    ): XtreamAccountResult = withContext(Dispatchers.IO) {

        if (serverUrl.isBlank() || username.isBlank() || password.isBlank()) {

            return@withContext result(
                XtreamConnectionStatus.INVALID_LOGIN,
                "Server address, username or password is missing."
            )
        }

        // Declared outside the try so the finally block can disconnect it on every exit path,
        // including the early returns inside the try.
        var connection: HttpURLConnection? = null

        try {

            val normalizedServer = normalizeServerUrl(serverUrl)
            val baseUrl = URL(normalizedServer)

            if (baseUrl.protocol != "http" && baseUrl.protocol != "https") {

                return@withContext result(
                    XtreamConnectionStatus.UNKNOWN,
                    "Only HTTP and HTTPS servers are supported."
                )
            }

            // Credentials go in the query string, each form-encoded separately. For example, a
            // password "a b&c" becomes "a+b%26c", so an '&' in the input cannot split the
            // parameters.
            val apiUrl =
                "$normalizedServer/player_api.php" +
                "?username=${encode(username)}" +
                "&password=${encode(password)}"

            connection = (URL(apiUrl).openConnection() as HttpURLConnection).apply {

                requestMethod = "GET"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                instanceFollowRedirects = true

                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/json")
            }

            // Reading responseCode is what actually connects and sends the request. Unreachable
            // hosts, refused connections and timeouts surface here as the exceptions caught below.
            val responseCode = connection.responseCode

            // Branch order matters: 401 and 403 are caught before the general non-2xx case so they
            // map to INVALID_LOGIN, and any code of 500 or above maps to SERVER_OFFLINE before the
            // non-2xx catch-all. A 404, for example, falls through to CONNECTION_FAILED. Codes 200
            // to 299 match no branch and continue to body parsing.
            when (responseCode) {

                401, 403 -> {

                    return@withContext result(
                        XtreamConnectionStatus.INVALID_LOGIN,
                        "The server rejected the account credentials."
                    )
                }

                in 500..Int.MAX_VALUE -> {

                    return@withContext result(
                        XtreamConnectionStatus.SERVER_OFFLINE,
                        "The IPTV server returned an error ($responseCode)."
                    )
                }

                !in 200..299 -> {

                    return@withContext result(
                        XtreamConnectionStatus.CONNECTION_FAILED,
                        "HTTP connection failed ($responseCode)."
                    )
                }
            }

            val responseText = connection.inputStream.bufferedReader().use { reader ->

                reader.readText()
            }

            // A body that is not a JSON object throws a JSONException here, which the generic
            // Exception handler reports as UNKNOWN with the parser's message.
            val root = JSONObject(responseText)

            val userInfo = root.optJSONObject("user_info") ?: run {

                return@withContext result(
                    XtreamConnectionStatus.UNKNOWN,
                    "The provider returned an unexpected account response."
                )
            }

            // Providers report "auth" as a boolean, a number or a string.
            val authValid =
                when (val authValue = userInfo.opt("auth")) {

                    is Boolean -> authValue

                    is Number -> authValue.toInt() == 1

                    else -> {

                        // A missing "auth" gives null here, and optInt then returns -1, so the
                        // account counts as invalid. The optInt fallback can still accept numeric
                        // strings other than exactly "1".
                        val stringValue = authValue?.toString()?.trim()

                        stringValue == "1" || userInfo.optInt("auth", -1) == 1
                    }
                }

            if (!authValid) {

                return@withContext result(
                    XtreamConnectionStatus.INVALID_LOGIN,
                    "Invalid username or password."
                )
            }

            val providerStatus =
                userInfo.optString("status", "")
                    .trim()
                    .lowercase(Locale.ROOT)

            // JSONObject.NULL stringifies as "null", so that text is filtered out along with
            // blanks. Any non-numeric value also yields null rather than failing the check.
            val expirationTimestamp =
                userInfo.opt("exp_date")
                    ?.toString()
                    ?.trim()
                    ?.takeIf { it.isNotBlank() && it != "null" }
                    ?.toLongOrNull()

            val createdAtTimestamp =
                userInfo.opt("created_at")
                    ?.toString()
                    ?.trim()
                    ?.takeIf { it.isNotBlank() && it != "null" }
                    ?.toLongOrNull()

            val expirationDate = formatDate(expirationTimestamp)
            val createdDate = formatDate(createdAtTimestamp)

            // optString turns a JSON number such as 2 into "2", which parses to 2. Text such as
            // "unlimited" or a missing key gives null.
            val maxConnections =
                userInfo.optString("max_connections", "")
                    .toIntOrNull()

            val activeConnections =
                userInfo.optString("active_cons", "")
                    .toIntOrNull()

            // Expiry timestamps are compared in epoch seconds, so the current time is converted
            // from milliseconds to match.
            val nowSeconds = System.currentTimeMillis() / 1000L

            // A timestamp of 0 or below is treated as "no expiry" rather than as already expired.
            if (
                expirationTimestamp != null &&
                expirationTimestamp > 0L &&
                expirationTimestamp < nowSeconds
            ) {

                return@withContext XtreamAccountResult(
                    status = XtreamConnectionStatus.EXPIRED,
                    message = "The IPTV subscription has expired.",
                    expirationDate = expirationDate,
                    createdAtDate = createdDate,
                    maxConnections = maxConnections,
                    activeConnections = activeConnections
                )
            }

            // Checked after the timestamp, so an account with a past exp_date gets the expiry
            // message even if its status also says inactive. The status was lowercased above, so
            // "Banned" matches "banned".
            if (
                providerStatus in listOf(
                    "expired",
                    "inactive",
                    "disabled",
                    "banned",
                    "blocked"
                )
            ) {

                return@withContext XtreamAccountResult(
                    status = XtreamConnectionStatus.EXPIRED,
                    message = "The provider reports that this account is inactive or expired.",
                    expirationDate = expirationDate,
                    createdAtDate = createdDate,
                    maxConnections = maxConnections,
                    activeConnections = activeConnections
                )
            }

            return@withContext XtreamAccountResult(
                status = XtreamConnectionStatus.ACTIVE,
                message = "The Xtream account is active.",
                expirationDate = expirationDate,
                createdAtDate = createdDate,
                maxConnections = maxConnections,
                activeConnections = activeConnections
            )

        } catch (error: CancellationException) {

            // Rethrown so coroutine cancellation propagates to the caller instead of being turned
            // into an UNKNOWN result by the generic handler below.
            throw error

        } catch (_: UnknownHostException) {

            return@withContext result(
                XtreamConnectionStatus.SERVER_OFFLINE,
                "The server address could not be reached."
            )

        } catch (_: SocketTimeoutException) {

            return@withContext result(
                XtreamConnectionStatus.CONNECTION_FAILED,
                "The server connection timed out."
            )

        } catch (_: ConnectException) {

            return@withContext result(
                XtreamConnectionStatus.SERVER_OFFLINE,
                "Could not connect to the IPTV server."
            )

        } catch (error: Exception) {

            // Covers anything not caught above, such as malformed URLs, JSON errors or other I/O
            // failures. The exception text is also reused as the user-facing message when it is
            // not blank.
            val message = error.message.orEmpty()

            val status =
                when {
                    // The status is inferred only from the exception text. A message containing
                    // "max connection" or "connection limit", in any case, is reported as
                    // CONNECTION_LIMIT.
                    message.contains("max connection", ignoreCase = true) ||
                            message.contains("connection limit", ignoreCase = true) -> {

                        XtreamConnectionStatus.CONNECTION_LIMIT
                    }

                    else -> XtreamConnectionStatus.UNKNOWN
                }

            return@withContext result(
                status,
                message.ifBlank {
                    "An unexpected error occurred while checking the account."
                }
            )

        } finally {

            // Runs after every return and after the rethrown cancellation, so the connection is
            // released even when the check stops early.
            connection?.disconnect()
        }
    }

    private fun encode(value: String): String {

        return URLEncoder.encode(value, "UTF-8")
    }

    /**
     * Takes epoch seconds. Null, zero or negative values give null, and a positive value is shown
     * as yyyy-MM-dd in the JVM's default time zone. Any formatting failure also gives null, so a
     * bad date never fails the account check.
     */
    private fun formatDate(timestamp: Long?): String? {

        return timestamp
            ?.takeIf { it > 0L }
            ?.let { seconds ->

                try {

                    SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.US
                    ).format(Date(seconds * 1000L))

                } catch (_: Exception) {

                    null
                }
            }
    }

    /**
     * Builds a result that carries only a status and a message, leaving the date and connection
     * fields at whatever defaults XtreamAccountResult defines.
     */
    private fun result(
        status: XtreamConnectionStatus,
        message: String
    ): XtreamAccountResult {

        return XtreamAccountResult(
            status = status,
            message = message
        )
    }

    companion object {

        /**
         * In milliseconds, and applied separately to connecting and to reading, so one request can
         * take longer than 15 seconds in total.
         */
        private const val TIMEOUT = 15_000

        private const val USER_AGENT = "ALIN-TV/1.0"

        private fun normalizeServerUrl(value: String): String {

            var normalized =
                value.trim().trimEnd('/')

            // player_api.php is checked first, so an input containing both paths is cut at
            // player_api.php.
            if (normalized.contains("/player_api.php")) {

                normalized =
                    normalized.substringBefore("/player_api.php")

            } else if (normalized.contains("/get.php")) {

                normalized =
                    normalized.substringBefore("/get.php")
            }

            if (
                !normalized.startsWith(
                    "http://",
                    ignoreCase = true
                ) &&
                !normalized.startsWith(
                    "https://",
                    ignoreCase = true
                )
            ) {

                normalized = "http://$normalized"
            }

            return normalized.trimEnd('/')
        }
    }
}
