/*
 * Works out the subscription status the app should act on, measured against a reference time taken
 * from a remote server's HTTP Date header when one can be read, or from the device clock
 * otherwise. validateSubscription fetches that time first. If the current source is Xtream and has
 * a URL, username and password, it hands off to the Xtream account checker and translates its
 * status. Otherwise it compares the locally stored activation info against that same time. Any
 * exception is caught and returned as a SERVER_ERROR result instead of being thrown.
 */
package com.example.playertv.data.security

import android.content.Context
import com.example.playertv.data.iptv.NetworkEngine
import com.example.playertv.data.iptv.XtreamAccountChecker
import com.example.playertv.data.iptv.XtreamConnectionStatus
import com.example.playertv.data.repository.IptvSourceRepository
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object ServerSubscriptionValidator {

    /**
     * Reads the server time from the HTTP Date header, falling back to the device clock.
     */
    suspend fun fetchServerTimeMs(): Long = withContext(Dispatchers.IO) {
        // Any failure, whether network or parsing, lands in the catch and returns the device
        // clock, so this function does not propagate errors.
        try {
            val request = Request.Builder()
                .url("https://media-host.example/update.json")
                .head()
                .build()
            val client = NetworkEngine.okHttpClient
            val response = client.newCall(request).execute()
            val dateHeader = response.header("Date")
            if (dateHeader != null) {
                // This is the RFC 1123 pattern. Locale.US keeps English day and month names
                // parseable whatever the device locale is.
                val fmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                val parsedDate = fmt.parse(dateHeader)
                if (parsedDate != null) {
                    return@withContext parsedDate.time
                }
            }
            // This is reached when the header is missing or the parse yields null.
            System.currentTimeMillis()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
    }

    /**
     * Validates the subscription against the Xtream account for Xtream sources,
     * otherwise against the locally stored activation info.
     */
    suspend fun validateSubscription(context: Context): ServerValidationResult = withContext(Dispatchers.IO) {
        try {
            val serverTimeMs = fetchServerTimeMs()

            // 1. Check Source Type
            val sourceRepo = IptvSourceRepository.create(context)
            val currentSource = sourceRepo.getCurrentSource()
            // The type check ignores case. A null or non-Xtream source drops through to the local
            // check.
            if (currentSource != null && currentSource.type.equals("XTREAM", ignoreCase = true)) {
                val url = currentSource.url
                val user = currentSource.username ?: ""
                val pass = currentSource.password ?: ""
                // A blank URL, or a missing or blank username or password, also drops through to
                // the local check instead of failing.
                if (url.isNotBlank() && user.isNotBlank() && pass.isNotBlank()) {
                    val checker = XtreamAccountChecker()
                    val xtreamRes = checker.checkAccount(url, user, pass)
                    // Offline and connection-failure results both collapse to SERVER_ERROR. Any
                    // other checker status becomes INACTIVE.
                    val status = when (xtreamRes.status) {
                        XtreamConnectionStatus.ACTIVE -> ServerAccountStatus.ACTIVE
                        XtreamConnectionStatus.EXPIRED -> ServerAccountStatus.EXPIRED
                        XtreamConnectionStatus.INVALID_LOGIN -> ServerAccountStatus.INVALID
                        XtreamConnectionStatus.SERVER_OFFLINE -> ServerAccountStatus.SERVER_ERROR
                        XtreamConnectionStatus.CONNECTION_FAILED -> ServerAccountStatus.SERVER_ERROR
                        else -> ServerAccountStatus.INACTIVE
                    }
                    // The Xtream result leaves expirationDateMs and remainingDays at their
                    // defaults of 0.
                    return@withContext ServerValidationResult(
                        status = status,
                        message = xtreamRes.message,
                        serverTimeMs = serverTimeMs,
                        planName = "Xtream IPTV Subscription"
                    )
                }
            }

            // 2. Check Local Subscription Details
            val localInfo = ActivationCodeSecurity.getSubscriptionInfo(context)
            // Branch order matters: SUSPENDED wins over everything, and unlimited ACTIVE skips the
            // expiry comparison. For example, ACTIVE with expiration 0 and not unlimited fails
            // both expiry tests and becomes INACTIVE.
            var effectiveStatus = when {
                localInfo.status == AccountStatus.SUSPENDED -> ServerAccountStatus.SUSPENDED
                localInfo.isUnlimited && localInfo.status == AccountStatus.ACTIVE -> ServerAccountStatus.ACTIVE
                localInfo.status == AccountStatus.ACTIVE && localInfo.expirationDateMs > serverTimeMs -> ServerAccountStatus.ACTIVE
                // The range starts at 1, so an unset expiration of 0 is not treated as expired.
                localInfo.status == AccountStatus.ACTIVE && (localInfo.expirationDateMs in 1..serverTimeMs) -> ServerAccountStatus.EXPIRED
                localInfo.status == AccountStatus.EXPIRED -> ServerAccountStatus.EXPIRED
                else -> ServerAccountStatus.INACTIVE
            }

            // Partial days are truncated. For example, an expiration 129,600,000 ms ahead gives
            // 129,600,000 / 86,400,000 = 1 day.
            val remainingDays = if (localInfo.isUnlimited) {
                9999L
            } else if (localInfo.expirationDateMs > serverTimeMs) {
                (localInfo.expirationDateMs - serverTimeMs) / (1000 * 60 * 60 * 24)
            } else 0L

            // The local branch only yields ACTIVE, EXPIRED, SUSPENDED or INACTIVE. The other cases
            // exist to make the when exhaustive.
            val message = when (effectiveStatus) {
                ServerAccountStatus.ACTIVE -> "Subscription verified active."
                ServerAccountStatus.EXPIRED -> "Subscription has expired. Please renew your plan."
                ServerAccountStatus.SUSPENDED -> "Account has been suspended. Please contact support."
                ServerAccountStatus.INVALID -> "Invalid subscription credentials."
                ServerAccountStatus.INACTIVE -> "Subscription not activated."
                ServerAccountStatus.SERVER_ERROR -> "Unable to verify subscription with server. Please try again."
            }

            ServerValidationResult(
                status = effectiveStatus,
                message = message,
                serverTimeMs = serverTimeMs,
                expirationDateMs = localInfo.expirationDateMs,
                remainingDays = remainingDays,
                planName = localInfo.planName
            )
        } catch (e: Exception) {
            // serverTimeMs is not passed here, so it defaults to the device clock rather than any
            // fetched server time.
            ServerValidationResult(
                status = ServerAccountStatus.SERVER_ERROR,
                message = "Server verification error: ${e.localizedMessage}"
            )
        }
    }

    /**
     * Access check before playback; currently always succeeds.
     */
    suspend fun verifyAccessBeforePlayback(context: Context, isLive: Boolean = false): Result<Unit> {
        return Result.success(Unit)
    }
}
