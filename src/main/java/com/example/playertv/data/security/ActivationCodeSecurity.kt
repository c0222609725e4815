/*
 * Keeps a subscription record in one private SharedPreferences file: redeemActivationCode and
 * activatePlan write plan, dates and status, then call getSubscriptionInfo, which rebuilds status,
 * remaining days and flags from those values and the current clock. Redemption normalises the
 * code, rejects it if its salted SHA-256 hash is already stored, picks a plan from text patterns
 * and saves the hash with the entitlement. An expiration of 0 is the shared marker for unlimited
 * plans, which formatDate shows as lifetime.
 */
package com.example.playertv.data.security

import android.content.Context
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Subscription & Activation Code Management system.
 * Tracks access entitlements, secure activation code redemption,
 * account status states, and expiration alerts.
 */
object ActivationCodeSecurity {

    /**
     * Every reader and writer here uses these same key names, so renaming one loses the stored
     * value.
     */
    private const val PREFS_NAME = "alin_tv_subscription"
    private const val KEY_IS_SUBSCRIBED = "is_subscribed"
    private const val KEY_SUB_TYPE = "sub_type"
    private const val KEY_ACTIVATION_DATE = "activation_date"
    private const val KEY_EXPIRATION_DATE = "expiration_date"
    private const val KEY_ENCRYPTED_CODE = "encrypted_code"
    private const val KEY_ACCOUNT_STATUS = "account_status"
    private const val KEY_REDEEMED_HASHES = "redeemed_hashes"
    private const val KEY_TRIAL_ELIGIBLE = "trial_eligible"

    private const val SALT = "REPLACE_WITH_SALT"

    /**
     * Get current subscription information and live status
     */
    fun getSubscriptionInfo(context: Context): AccountSubscriptionInfo {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isSubscribed = prefs.getBoolean(KEY_IS_SUBSCRIBED, false)
        val planName = prefs.getString(KEY_SUB_TYPE, "Free Trial") ?: "Free Trial"
        // A missing or zero activation date is reported as the current time rather than epoch 0.
        val activationMs = prefs.getLong(KEY_ACTIVATION_DATE, 0L).takeIf { it > 0L } ?: System.currentTimeMillis()
        val expirationMs = prefs.getLong(KEY_EXPIRATION_DATE, 0L)
        val encryptedCode = prefs.getString(KEY_ENCRYPTED_CODE, null)
        val storedStatusStr = prefs.getString(KEY_ACCOUNT_STATUS, null)

        val now = System.currentTimeMillis()
        // Kotlin binds && tighter than ||, so this means a lifetime plan name, or a non-positive
        // expiration on a subscribed account; an unsubscribed record with expiration 0 is not
        // unlimited.
        val isUnlimited = planName.contains("Lifetime", ignoreCase = true) || expirationMs <= 0L && isSubscribed

        val daysRemaining = if (isUnlimited) {
            9999L // Lifetime / Unlimited duration
        } else if (expirationMs > now) {
            // toDays truncates, so 7.9 days left gives 7 and under one day gives 0.
            TimeUnit.MILLISECONDS.toDays(expirationMs - now)
        } else {
            0L
        }

        // Branches are tried in order, so a stored SUSPENDED string overrides every other case,
        // and an unsubscribed record falls through to PENDING.
        val status = when {
            storedStatusStr == "SUSPENDED" -> AccountStatus.SUSPENDED
            isUnlimited && isSubscribed -> AccountStatus.ACTIVE
            isSubscribed && expirationMs > now -> AccountStatus.ACTIVE
            isSubscribed && expirationMs <= now -> AccountStatus.EXPIRED
            else -> AccountStatus.PENDING
        }

        // Only 1 to 7 whole days count, so an active plan with under a day left shows 0 and is not
        // flagged.
        val isNearExpiration = status == AccountStatus.ACTIVE && !isUnlimited && daysRemaining in 1..7

        return AccountSubscriptionInfo(
            status = status,
            planName = planName,
            activationDateMs = activationMs,
            expirationDateMs = expirationMs,
            remainingDays = daysRemaining,
            isUnlimited = isUnlimited,
            isNearExpiration = isNearExpiration,
            activationCodeEncrypted = encryptedCode
        )
    }

    /**
     * Secure Activation Code redemption engine.
     * Validates codes, prevents duplicates, and calculates entitlements.
     */
    fun redeemActivationCode(context: Context, rawCode: String): Result<AccountSubscriptionInfo> {
        // For example " ab-12 cd 34ef " is trimmed, uppercased and stripped of the space to
        // "AB-12CD34EF", 11 characters, which passes the length check.
        val cleanCode = rawCode.trim().uppercase().replace(Regex("[^A-Z0-9-]"), "")

        if (cleanCode.length < 8) {
            return Result.failure(Exception("Invalid activation code format. Please check the code and try again."))
        }

        // Hash the code to detect duplicates securely
        val hash = hashString(cleanCode + SALT)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only hashes are added to this set; a missing set is treated as empty.
        val redeemed = prefs.getStringSet(KEY_REDEEMED_HASHES, emptySet()) ?: emptySet()

        if (redeemed.contains(hash)) {
            return Result.failure(Exception("This activation code has already been redeemed."))
        }

        // Pattern match activation code formats
        val (planName, daysToAdd) = when {
            // The first matching branch wins, so a code holding both MONTH and 365 gets the annual
            // plan, and because these are substring checks any code containing 30 gets the monthly
            // plan.
            cleanCode.startsWith("ALIN-LIFE") || cleanCode.contains("LIFETIME") -> Pair("Premium Lifetime", 36500)
            cleanCode.startsWith("ALIN-YEAR") || cleanCode.contains("ANNUAL") || cleanCode.contains("365") -> Pair("Premium Annual", 365)
            cleanCode.startsWith("ALIN-MONTH") || cleanCode.contains("MONTH") || cleanCode.contains("30") -> Pair("Premium Monthly", 30)
            else -> Pair("Premium Pass (1 Year)", 365) // Standard codes grant one year automatically
        }

        val now = System.currentTimeMillis()
        // 36500 days or more are stored as expiration 0, read back as unlimited; otherwise 30 days
        // adds 2,592,000,000 ms to now.
        val expirationMs = if (daysToAdd >= 36500) 0L else now + TimeUnit.DAYS.toMillis(daysToAdd.toLong())

        // Encrypt the raw activation code for safe storage
        val encryptedCode = try {
            com.example.playertv.data.security.CredentialCrypto.encrypt(cleanCode)
        } catch (e: Exception) {
            cleanCode
        }

        // Update SharedPreferences
        val newRedeemed = redeemed.toMutableSet()
        // A copy is extended because the set returned by getStringSet must not be modified in
        // place.
        newRedeemed.add(hash)

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the getSubscriptionInfo call below already sees these values.
        prefs.edit().apply {
            putBoolean(KEY_IS_SUBSCRIBED, true)
            putString(KEY_SUB_TYPE, planName)
            putLong(KEY_ACTIVATION_DATE, now)
            putLong(KEY_EXPIRATION_DATE, expirationMs)
            putString(KEY_ENCRYPTED_CODE, encryptedCode)
            putString(KEY_ACCOUNT_STATUS, "ACTIVE")
            putBoolean(KEY_TRIAL_ELIGIBLE, false) // Trial is consumed / replaced
            putStringSet(KEY_REDEEMED_HASHES, newRedeemed)
            apply()
        }

        return Result.success(getSubscriptionInfo(context))
    }

    /**
     * Upgrade or Activate a Premium Plan quickly
     */
    fun activatePlan(context: Context, planName: String, durationDays: Int): AccountSubscriptionInfo {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Same write as redemption but without the code or a redeemed hash, so a previously stored
        // code stays; a durationDays of 0 sets expiration to now, which reads back as EXPIRED.
        val expirationMs = if (durationDays >= 36500) 0L else now + TimeUnit.DAYS.toMillis(durationDays.toLong())

        prefs.edit().apply {
            putBoolean(KEY_IS_SUBSCRIBED, true)
            putString(KEY_SUB_TYPE, planName)
            putLong(KEY_ACTIVATION_DATE, now)
            putLong(KEY_EXPIRATION_DATE, expirationMs)
            putString(KEY_ACCOUNT_STATUS, "ACTIVE")
            putBoolean(KEY_TRIAL_ELIGIBLE, false)
            apply()
        }
        return getSubscriptionInfo(context)
    }

    /**
     * Format dates cleanly for user display (e.g. "Jun 15, 2026")
     */
    fun formatDate(epochMs: Long): String {
        // Non-positive values match the expiration 0 marker used for unlimited plans.
        if (epochMs <= 0) return "Unlimited / Lifetime"
        return try {
            // A new formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe; Locale.US fixes English month names and the default time zone applies.
            val sdf = SimpleDateFormat("MMM dd, yyyy", Locale.US)
            sdf.format(Date(epochMs))
        } catch (e: Exception) {
            "N/A"
        }
    }

    /**
     * Returns lowercase hex of the SHA-256 digest: 32 bytes become 64 characters, with negative
     * bytes printed unsigned, e.g. -1 as ff.
     */
    private fun hashString(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
