/*
 * Checks an IPTV account against an Xtream-style server and turns the outcome into an
 * XtreamSubscriptionResult. checkAccount validates the inputs and builds the player_api.php URL.
 * request fetches the body on the IO dispatcher and maps HTTP failures to private IOException
 * subtypes. parseAccountResponse reads the user_info object into a state plus dates, connection
 * counts and trial flag. Every failure, apart from coroutine cancellation, comes back as a result
 * value rather than a thrown exception.
 */
package com.example.playertv.data.iptv

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class XtreamSubscriptionChecker {

    companion object {
        /**
         * Used for both the connect and read timeouts, in milliseconds, so each phase may take up
         * to 20 seconds.
         */
        private const val TIMEOUT = 20_000
        /**
         * Compared against the body's character count only after the whole body has been read.
         */
        private const val MAX_RESPONSE_LENGTH = 1_000_000
        private const val USER_AGENT = "ALIN-TV/1.0"
    }

    suspend fun checkAccount(
        serverUrl: String,
        username: String,
        password: String
    ): XtreamSubscriptionResult {
        if (username.isBlank() || password.isBlank()) {
            return XtreamSubscriptionResult(
                XtreamSubscriptionState.INVALID_LOGIN,
                "Username or password is empty."
            )
        }

        // Any failure here, including a malformed URL from validateServer, becomes UNKNOWN and
        // reuses that exception's message.
        val rawUrl = try {
            val server = validateServer(serverUrl)
            "$server/player_api.php?username=${encode(username)}&password=${encode(password)}"
        } catch (error: Exception) {
            return XtreamSubscriptionResult(
                XtreamSubscriptionState.UNKNOWN,
                error.message ?: "Invalid server address."
            )
        }

        return try {
            val response = request(rawUrl)
            parseAccountResponse(response, username)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ServerOfflineException) {
            XtreamSubscriptionResult(
                XtreamSubscriptionState.SERVER_OFFLINE,
                error.message ?: "Server is offline."
            )
        } catch (error: InvalidLoginException) {
            XtreamSubscriptionResult(
                XtreamSubscriptionState.INVALID_LOGIN,
                error.message ?: "Invalid login."
            )
        } catch (error: ConnectionLimitException) {
            XtreamSubscriptionResult(
                XtreamSubscriptionState.CONNECTION_LIMIT,
                error.message ?: "Connection limit reached."
            )
        } catch (_: SocketTimeoutException) {
            XtreamSubscriptionResult(
                XtreamSubscriptionState.CONNECTION_FAILED,
                "Connection timed out. Please try again."
            )
        } catch (_: IOException) {
            XtreamSubscriptionResult(
                XtreamSubscriptionState.CONNECTION_FAILED,
                "Could not connect to the provider."
            )
        } catch (error: Exception) {
            XtreamSubscriptionResult(
                XtreamSubscriptionState.UNKNOWN,
                error.message ?: "Unknown provider response."
            )
        }
    }

    private fun parseAccountResponse(
        response: String,
        requestedUsername: String
    ): XtreamSubscriptionResult {
        val json = try {
            JSONObject(response)
        } catch (_: Exception) {
            return XtreamSubscriptionResult(
                XtreamSubscriptionState.UNKNOWN,
                "The provider returned an invalid account response."
            )
        }

        val userInfo = json.optJSONObject("user_info")
            ?: return XtreamSubscriptionResult(
                XtreamSubscriptionState.UNKNOWN,
                "Account information was not provided by the server."
            )

        // A missing auth field yields -1, so only an explicit 0 counts as rejected credentials.
        val auth = userInfo.optInt("auth", -1)
        if (auth == 0) {
            return XtreamSubscriptionResult(
                XtreamSubscriptionState.INVALID_LOGIN,
                "The provider rejected this username or password."
            )
        }

        // Matched by substring after lowercasing, so "Disabled_By_Admin" is caught by the check
        // below.
        val status = userInfo.optString("status", "").trim().lowercase()
        if (status.contains("disabled") || status.contains("banned") || status.contains("blocked")) {
            return XtreamSubscriptionResult(
                XtreamSubscriptionState.INVALID_LOGIN,
                "The provider reports that this account is disabled."
            )
        }

        val expiresAt = userInfo.readEpoch("exp_date")
        val createdAt = userInfo.readEpoch("created_at")
        val maxConnections = userInfo.readInt("max_connections")
        val activeConnections = userInfo.readInt("active_cons")
        // opt may return a number, boolean or string, and toString folds them together: 1 gives
        // "1" and true gives "true". Any other value leaves the trial flag unknown (null).
        val isTrial = when (userInfo.opt("is_trial")?.toString()?.lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> null
        }

        val now = System.currentTimeMillis() / 1000L
        // Order matters here. With status "Active" and exp_date one second in the past, the date
        // check wins and gives EXPIRED. With no usable exp_date and status "active", the result is
        // ACTIVE. The expiresAt > 0 test keeps negative dates from counting as expired.
        val state = when {
            status.contains("expired") -> XtreamSubscriptionState.EXPIRED
            expiresAt != null && expiresAt > 0L && expiresAt <= now -> XtreamSubscriptionState.EXPIRED
            createdAt != null && createdAt > now -> XtreamSubscriptionState.NOT_STARTED
            // Exact equality on purpose: a status such as "inactive" falls through to the date
            // checks rather than counting as active.
            status == "active" || status == "enabled" -> XtreamSubscriptionState.ACTIVE
            expiresAt != null && expiresAt > now -> XtreamSubscriptionState.ACTIVE
            else -> XtreamSubscriptionState.UNKNOWN
        }

        val message = when (state) {
            XtreamSubscriptionState.ACTIVE ->
                "The provider reports that the subscription is active."
            XtreamSubscriptionState.EXPIRED ->
                "The provider reports that the subscription has expired."
            XtreamSubscriptionState.NOT_STARTED ->
                "The subscription start date is in the future."
            else -> "The provider did not supply enough information to confirm the subscription status."
        }

        return XtreamSubscriptionResult(
            state = state,
            message = message,
            username = requestedUsername,
            startDateEpochSeconds = createdAt,
            expirationDateEpochSeconds = expiresAt,
            maxConnections = maxConnections,
            activeConnections = activeConnections,
            isTrial = isTrial
        )
    }

    // Blank, "0" and "null" values are treated as no date.
    private fun JSONObject.readEpoch(key: String): Long? {
        if (!has(key) || isNull(key)) return null
        val raw = opt(key)?.toString()?.trim().orEmpty()
        if (raw.isBlank() || raw == "0" || raw == "null") return null
        // Non-numeric text such as "never" also yields null instead of throwing.
        return raw.toLongOrNull()
    }

    private fun JSONObject.readInt(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        // The value's text must parse as a plain integer: "4" and 4 give 4, while 2.5 gives null.
        return opt(key)?.toString()?.toIntOrNull()
    }

    /**
     * The blocking connection work runs on the IO dispatcher, so callers can invoke checkAccount
     * from the main thread.
     */
    private suspend fun request(url: String): String = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/json")
            }

            val statusCode = connection.responseCode
            // Any 5xx is reported as offline before the body is read, so its content is never
            // inspected.
            if (statusCode in 500..599) {
                throw ServerOfflineException("The provider server is temporarily unavailable.")
            }

            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                // errorStream can be null when there is no error body, and the safe calls below
                // turn that into an empty string.
                connection.errorStream
            }

            val response = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (statusCode !in 200..299) {
                val normalized = response.lowercase()
                // The body text is checked before the status code. A 403 whose body mentions "max
                // connections" therefore becomes CONNECTION_LIMIT rather than INVALID_LOGIN.
                if (
                    "connection limit" in normalized ||
                    "maximum connections" in normalized ||
                    "max connections" in normalized
                ) {
                    throw ConnectionLimitException("The provider connection limit was reached.")
                }
                when (statusCode) {
                    401, 403 -> throw InvalidLoginException("The provider rejected the account credentials.")
                    else -> throw IOException("Provider returned HTTP $statusCode.")
                }
            }

            if (response.length > MAX_RESPONSE_LENGTH) {
                throw IOException("The provider response is too large.")
            }
            response
        } finally {
            // Runs on every path, including the exceptions thrown above, so the connection is
            // always released.
            connection.disconnect()
        }
    }

    private fun validateServer(serverUrl: String): String {
        val normalized = serverUrl.trim().trimEnd('/')
        if (normalized.isBlank()) throw IllegalArgumentException("Server address is empty.")
        // A string without a known protocol, such as "host:8080", makes the URL constructor throw,
        // and checkAccount reports that as UNKNOWN.
        val parsed = URL(normalized)
        val protocol = parsed.protocol.lowercase()
        if (protocol != "http" && protocol != "https") {
            throw IllegalArgumentException("Only HTTP and HTTPS addresses are supported.")
        }
        if (parsed.host.isBlank()) {
            throw IllegalArgumentException("Invalid server address.")
        }
        return normalized
    }

    /**
     * Form-encodes the credentials, so "a b&c" becomes "a+b%26c" and cannot split the query
     * string.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private class InvalidLoginException(message: String) : IOException(message)
    private class ConnectionLimitException(message: String) : IOException(message)
    private class ServerOfflineException(message: String) : IOException(message)
}
