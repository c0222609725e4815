/*
 * Tracks which stored profile is active by pairing a Room DAO with a SharedPreferences entry that
 * holds the active id. Construction blocks on initialize, which makes sure a default profile
 * exists, checks the persisted id against the database and records the result in both places, so
 * activeProfile can then be read synchronously. selectProfile and refreshActiveProfile update the
 * same in-memory field and preference key. deleteProfile reads that field to refuse deleting the
 * active profile. All database and preference work runs on the IO dispatcher.
 */
package com.example.playertv.profiles

import android.content.Context
import com.example.playertv.data.database.IptvDatabase
import com.example.playertv.data.database.ProfileDao
import com.example.playertv.data.database.ProfileEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** Owns TV profile selection and keeps the active profile in memory and preferences. */
class ProfileManager(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("media_player_profiles", Context.MODE_PRIVATE)
    private val profileDao: ProfileDao = IptvDatabase.getInstance(appContext).profileDao()

    /**
     * Volatile so that a profile written from IO-dispatcher coroutines is visible to any thread
     * reading activeProfile.
     */
    @Volatile
    private var currentProfile: ProfileEntity? = null

    init {
        // Do not swallow failures: if SharedPreferences/Room cannot provide an
        // active profile, construction fails instead of continuing without one.
        runBlocking(Dispatchers.IO) { initialize() }
    }

    /**
     * Throws IllegalStateException while currentProfile is null; once init has completed it is
     * always set.
     */
    val activeProfile: ProfileEntity
        get() = checkNotNull(currentProfile) { "Active profile is not available." }

    /** Ensures a default profile exists and selects a valid persisted profile. */
    suspend fun initialize(): ProfileEntity = withContext(Dispatchers.IO) {
        val defaultProfile = profileDao.getOrCreateDefaultProfile()
        val persistedId = preferences.getLong(KEY_ACTIVE_PROFILE_ID, INVALID_PROFILE_ID)
        // Ids of zero or below, including the -1 returned when no key is stored, skip the lookup;
        // a stored id whose row no longer exists yields null and falls back to the default.
        val selected = if (persistedId > 0L) profileDao.getProfile(persistedId) else null
        val resolved = selected ?: defaultProfile

        // Make the persisted profile the default one in the database as well.
        if (resolved.id != defaultProfile.id) {
            // Example: the default row has id 1 and persisted id 3 still exists, so id 3 becomes
            // the database default, matching the preference.
            profileDao.changeDefaultProfile(resolved.id)
        }

        currentProfile = resolved
        // apply writes asynchronously, but the in-memory field is already set, so readers see the
        // new profile at once.
        preferences.edit().putLong(KEY_ACTIVE_PROFILE_ID, resolved.id).apply()
        resolved
    }

    fun observeProfiles(): Flow<List<ProfileEntity>> = profileDao.observeProfiles()

    /** Creates a profile together with its settings. */
    suspend fun createProfile(name: String, avatar: String? = null): ProfileEntity =
        withContext(Dispatchers.IO) {
            val cleanName = name.trim()
            // A name made only of whitespace trims to empty and fails with
            // IllegalArgumentException before any database call.
            require(cleanName.isNotEmpty()) { "Profile name cannot be empty." }
            profileDao.createProfileWithSettings(cleanName, avatar)
        }

    /** Makes the given profile the default and active one if it still exists. */
    suspend fun selectProfile(profile: ProfileEntity): Boolean = withContext(Dispatchers.IO) {
        val freshProfile = profileDao.getProfile(profile.id) ?: return@withContext false
        // Memory and preferences change only when the DAO reports success; otherwise the previous
        // active profile stays and false is returned.
        val changed = profileDao.changeDefaultProfile(freshProfile.id)
        if (changed) {
            currentProfile = freshProfile
            preferences.edit().putLong(KEY_ACTIVE_PROFILE_ID, freshProfile.id).apply()
        }
        changed
    }

    /** Deletes a profile unless the id is invalid or belongs to the active profile. */
    suspend fun deleteProfile(profileId: Long): Boolean = withContext(Dispatchers.IO) {
        // Compares against the in-memory active id, so the active profile can be deleted only
        // after another one has been selected.
        if (profileId <= 0L || profileId == currentProfile?.id) return@withContext false
        profileDao.deleteProfileSafely(profileId)
    }

    /** Reloads the persisted active profile, falling back to the default profile. */
    suspend fun refreshActiveProfile(): ProfileEntity = withContext(Dispatchers.IO) {
        val persistedId = preferences.getLong(KEY_ACTIVE_PROFILE_ID, INVALID_PROFILE_ID)
        val selected = if (persistedId > 0L) profileDao.getProfile(persistedId) else null
        val resolved = selected ?: profileDao.getOrCreateDefaultProfile()
        currentProfile = resolved
        preferences.edit().putLong(KEY_ACTIVE_PROFILE_ID, resolved.id).apply()
        resolved
    }

    companion object {
        private const val KEY_ACTIVE_PROFILE_ID = "active_profile_id"
        private const val INVALID_PROFILE_ID = -1L
    }
}
