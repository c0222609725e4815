/*
 * Keeps one JSON file in the app's private files directory that mirrors the subscription fields
 * held in SharedPreferences and the IPTV source rows held in Room. createBackup reads both stores,
 * serialises them, and replaces the file through a temporary copy. restoreIfNeeded reads the same
 * file back only when the preferences show no subscription and the source table is empty. Both
 * functions share the key constants and getBackupFile, so preference keys and JSON field names
 * stay identical. Both run on the IO dispatcher and report any failure as false instead of
 * throwing.
 */
package com.example.playertv.data.security

import android.content.Context
import com.example.playertv.data.database.IptvDatabase
import com.example.playertv.data.database.IptvSourceEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * SubscriptionBackupManager handles creating and restoring local JSON backups
 * of the subscriber, subscription state, and custom IPTV sources.
 */
object SubscriptionBackupManager {

    /**
     * The same strings serve as preference keys and as top-level JSON field names, so renaming one
     * changes both the stored preference and the backup format, and existing backups would then
     * restore that field from its default.
     */
    private const val PREFS_NAME = "alin_tv_subscription"
    private const val KEY_IS_SUBSCRIBED = "is_subscribed"
    private const val KEY_SUB_TYPE = "sub_type"
    private const val KEY_ACTIVATION_DATE = "activation_date"
    private const val KEY_EXPIRATION_DATE = "expiration_date"
    private const val KEY_ENCRYPTED_CODE = "encrypted_code"
    private const val KEY_ACCOUNT_STATUS = "account_status"
    private const val KEY_TRIAL_ELIGIBLE = "trial_eligible"
    private const val KEY_REDEEMED_HASHES = "redeemed_hashes"

    /**
     * The backup lives at filesDir/backups/subscriber_data_backup.json, and createBackup puts its
     * temporary file beside it with a .tmp suffix.
     */
    private const val BACKUP_DIR_NAME = "backups"
    private const val BACKUP_FILE_NAME = "subscriber_data_backup.json"

    /**
     * Returns the target storage file, creating its directory if needed.
     */
    private fun getBackupFile(context: Context): File {
        val dir = File(context.filesDir, BACKUP_DIR_NAME)
        // The mkdirs result is not checked; if the directory cannot be created, the later write
        // throws and the caller's catch returns false.
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, BACKUP_FILE_NAME)
    }

    /**
     * Creates/writes the backup JSON file.
     * Only overwrites if data is non-empty or if no prior backup exists.
     * Returns true if the backup was written successfully.
     */
    suspend fun createBackup(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            val isSubscribed = prefs.getBoolean(KEY_IS_SUBSCRIBED, false)
            val subType = prefs.getString(KEY_SUB_TYPE, "") ?: ""
            val activationDate = prefs.getLong(KEY_ACTIVATION_DATE, 0L)
            val expirationDate = prefs.getLong(KEY_EXPIRATION_DATE, 0L)
            val encryptedCode = prefs.getString(KEY_ENCRYPTED_CODE, "") ?: ""
            val accountStatus = prefs.getString(KEY_ACCOUNT_STATUS, "") ?: ""
            // Trial eligibility defaults to true when it was never stored, the same default
            // restore uses when the JSON lacks it.
            val trialEligible = prefs.getBoolean(KEY_TRIAL_ELIGIBLE, true)
            val redeemedHashes: Set<String> = prefs.getStringSet(KEY_REDEEMED_HASHES, emptySet()) ?: emptySet()

            // Get sources from Room database
            val db = IptvDatabase.getInstance(context)
            val sources = db.iptvSourceDao().getSourcesList()

            // Safety check: Don't overwrite an existing backup file with completely empty data
            val existingFile = getBackupFile(context)
            // Subscription type, dates, status and redeemed hashes do not count as state here;
            // with no subscription flag, no sources and a blank code, as on a fresh install, the
            // data is treated as empty.
            val hasCurrentState = isSubscribed || sources.isNotEmpty() || encryptedCode.isNotBlank()

            // A missing or zero-length file is always written, so the very first backup is made
            // even when everything is empty; only a non-empty file is kept, and false is returned.
            if (existingFile.exists() && existingFile.length() > 0 && !hasCurrentState) {
                // Refusing to overwrite existing backup with empty state
                return@withContext false
            }

            // Build JSON Object
            val rootObj = JSONObject()
            // The timestamp is written for reference only; restoreIfNeeded never reads it.
            rootObj.put("timestamp", System.currentTimeMillis())
            rootObj.put(KEY_IS_SUBSCRIBED, isSubscribed)
            rootObj.put(KEY_SUB_TYPE, subType)
            rootObj.put(KEY_ACTIVATION_DATE, activationDate)
            rootObj.put(KEY_EXPIRATION_DATE, expirationDate)
            rootObj.put(KEY_ENCRYPTED_CODE, encryptedCode)
            rootObj.put(KEY_ACCOUNT_STATUS, accountStatus)
            rootObj.put(KEY_TRIAL_ELIGIBLE, trialEligible)

            // JSONArray(Collection) lists the hashes in the set's iteration order, which can
            // differ between runs.
            val hashesArray = JSONArray(redeemedHashes)
            rootObj.put(KEY_REDEEMED_HASHES, hashesArray)

            // Add Sources
            val sourcesArray = JSONArray()
            for (source in sources) {
                val sObj = JSONObject()
                sObj.put("id", source.id)
                sObj.put("name", source.name)
                sObj.put("type", source.type)
                // Values are copied exactly as held in the entity, so url, username and password
                // keep whatever encoded form the database stores. Null credentials and local path
                // are written as empty strings, which restore turns back into null.
                sObj.put("url", source.encryptedUrl)
                sObj.put("username", source.encryptedUsername ?: "")
                sObj.put("password", source.encryptedPassword ?: "")
                // id is written, but restoreIfNeeded does not read it, so restored rows take
                // whatever id Room assigns; enabled is restored as saved.
                sObj.put("enabled", source.enabled)
                sObj.put("localPath", source.localPlaylistPath ?: "")
                sourcesArray.put(sObj)
            }
            rootObj.put("sources", sourcesArray)

            // Write to a temporary file first, then copy it over the target
            val tmpFile = File(existingFile.parentFile, "$BACKUP_FILE_NAME.tmp")
            // toString(2) pretty-prints the JSON with a two-space indent.
            tmpFile.writeText(rootObj.toString(2), Charsets.UTF_8)

            // The target is replaced only after the temp file is fully written, so a failure while
            // serialising or writing leaves the previous backup intact. The delete result is
            // ignored, and a leftover .tmp is overwritten on the next run.
            tmpFile.copyTo(existingFile, overwrite = true)
            tmpFile.delete()

            true
        } catch (e: Exception) {
            // Any exception from preferences, Room, JSON or file I/O ends here as false, with no
            // detail kept.
            false
        }
    }

    /**
     * Restores subscriber states and sources from the backup JSON file if current state is empty.
     */
    suspend fun restoreIfNeeded(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val file = getBackupFile(context)
            // A missing or zero-length file means there is nothing to restore.
            if (!file.exists() || file.length() == 0L) {
                return@withContext false
            }

            // Check current subscription in shared preferences
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val isSubscribed = prefs.getBoolean(KEY_IS_SUBSCRIBED, false)

            // Check current IPTV sources in Room
            val db = IptvDatabase.getInstance(context)
            val existingSources = db.iptvSourceDao().getSourcesList()

            // If app is empty, restore everything
            if (!isSubscribed && existingSources.isEmpty()) {
                val content = file.readText(Charsets.UTF_8)
                val rootObj = JSONObject(content)

                val restoredSubscribed = rootObj.optBoolean(KEY_IS_SUBSCRIBED, false)
                // Defaults apply only when a key is absent from the JSON; for example, a backup
                // without sub_type restores as "Free Trial", and one without account_status
                // restores as "ACTIVE".
                val restoredSubType = rootObj.optString(KEY_SUB_TYPE, "Free Trial")
                val restoredActivation = rootObj.optLong(KEY_ACTIVATION_DATE, 0L)
                val restoredExpiration = rootObj.optLong(KEY_EXPIRATION_DATE, 0L)
                val restoredCode = rootObj.optString(KEY_ENCRYPTED_CODE, "")
                val restoredStatus = rootObj.optString(KEY_ACCOUNT_STATUS, "ACTIVE")
                val restoredTrialEligible = rootObj.optBoolean(KEY_TRIAL_ELIGIBLE, true)

                // Set string set redeemed hashes
                val hashesArray = rootObj.optJSONArray("redeemed_hashes")
                val hashSet = mutableSetOf<String>()
                if (hashesArray != null) {
                    for (i in 0 until hashesArray.length()) {
                        // Entries are read by index into a new set, so duplicate hashes in the
                        // file collapse to one.
                        hashSet.add(hashesArray.getString(i))
                    }
                }

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so preferences are restored before the source inserts below. If an
                // insert then throws, the function returns false even though the preferences were
                // already changed.
                prefs.edit()
                    .putBoolean(KEY_IS_SUBSCRIBED, restoredSubscribed)
                    .putString(KEY_SUB_TYPE, restoredSubType)
                    .putLong(KEY_ACTIVATION_DATE, restoredActivation)
                    .putLong(KEY_EXPIRATION_DATE, restoredExpiration)
                    .putString(KEY_ENCRYPTED_CODE, restoredCode)
                    .putString(KEY_ACCOUNT_STATUS, restoredStatus)
                    .putBoolean(KEY_TRIAL_ELIGIBLE, restoredTrialEligible)
                    .putStringSet(KEY_REDEEMED_HASHES, hashSet)
                    .apply()

                // Restore Sources if they were empty
                val sourcesArray = rootObj.optJSONArray("sources")
                if (sourcesArray != null && existingSources.isEmpty()) {
                    for (i in 0 until sourcesArray.length()) {
                        val sObj = sourcesArray.getJSONObject(i)
                        val type = sObj.optString("type", "M3U")
                        val name = sObj.optString("name", "Restored Source")
                        val url = sObj.optString("url", "")
                        // Blank strings become null again, reversing the empty strings that
                        // createBackup wrote for null fields.
                        val username = sObj.optString("username", "").takeIf { it.isNotBlank() }
                        val password = sObj.optString("password", "").takeIf { it.isNotBlank() }
                        val localPath = sObj.optString("localPath", "").takeIf { it.isNotBlank() }

                        // Any type other than exactly "M3U" is stored as "XTREAM". M3U rows keep
                        // the local playlist path but no credentials, and XTREAM rows keep
                        // credentials but no local path.
                        if (type == "M3U") {
                            db.iptvSourceDao().insertSource(
                                IptvSourceEntity(
                                    name = name,
                                    type = "M3U",
                                    encryptedUrl = url,
                                    localPlaylistPath = localPath,
                                    enabled = sObj.optBoolean("enabled", true)
                                )
                            )
                        } else {
                            db.iptvSourceDao().insertSource(
                                IptvSourceEntity(
                                    name = name,
                                    type = "XTREAM",
                                    encryptedUrl = url,
                                    encryptedUsername = username,
                                    encryptedPassword = password,
                                    enabled = sObj.optBoolean("enabled", true)
                                )
                            )
                        }
                    }
                }
                // true means the restore path ran, even when the backup held no sources.
                true
            } else {
                false // current state is already populated, no restore needed
            }
        } catch (e: Exception) {
            // A parse failure, such as truncated JSON, lands here as false, and any sources
            // inserted before the failure remain.
            false
        }
    }
}
