/*
 * Keeps viewer profiles and their settings in the app database through a profile DAO, and stores
 * the active profile id as one long in private shared preferences. Reads, switches, default
 * changes, creation and deletion all rewrite that id when it would otherwise point at a missing or
 * unchosen profile. Settings rows are created on first read, and writes stamp an update time.
 */
package com.example.playertv.data.repository

import android.content.Context
import android.content.SharedPreferences

import com.example.playertv.data.database.IptvDatabase
import com.example.playertv.data.database.ProfileDao
import com.example.playertv.data.database.ProfileEntity
import com.example.playertv.data.database.ProfileSettingsEntity

import kotlinx.coroutines.flow.Flow

class ProfileRepository private constructor(
    context: Context,
    private val database: IptvDatabase
) {
    private val profileDao: ProfileDao = database.profileDao()
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "media_player_profiles",
        Context.MODE_PRIVATE
    )

    fun observeProfiles(): Flow<List<ProfileEntity>> = profileDao.observeProfiles()

    suspend fun getActiveProfile(): ProfileEntity {
        val defaultProfile = profileDao.getOrCreateDefaultProfile()
        // Zero or below, including the -1 returned when the key is absent, means no selection, so
        // the default profile is stored and returned.
        val storedProfileId = preferences.getLong(KEY_ACTIVE_PROFILE_ID, -1L)
        if (storedProfileId <= 0L) {
            saveActiveProfileId(defaultProfile.id)
            return defaultProfile
        }

        // Fall back to the default profile when the stored one no longer exists
        return profileDao.getProfile(storedProfileId) ?: defaultProfile.also {
            saveActiveProfileId(it.id)
        }
    }

    suspend fun createProfile(name: String, avatar: String? = null): ProfileEntity {
        val trimmedName = name.trim()
        require(trimmedName.isNotEmpty()) { "Profile name cannot be empty" }
        return profileDao.createProfileWithSettings(name = trimmedName, avatar = avatar).also {
            if (it.isDefault) {
                saveActiveProfileId(it.id)
            }
        }
    }

    /**
     * An unknown id returns false and leaves the stored selection untouched.
     */
    suspend fun switchProfile(profileId: Long): Boolean {
        val profile = profileDao.getProfile(profileId) ?: return false
        saveActiveProfileId(profile.id)
        return true
    }

    suspend fun setDefaultProfile(profileId: Long): Boolean {
        val success = profileDao.changeDefaultProfile(profileId)
        if (success) {
            saveActiveProfileId(profileId)
        }
        return success
    }

    suspend fun updateProfile(profile: ProfileEntity) {
        // The blank check runs before trimming, so " Kids " is saved as "Kids" while "   " is
        // rejected.
        require(profile.name.isNotBlank()) { "Profile name cannot be empty" }
        profileDao.updateProfile(
            profile.copy(
                name = profile.name.trim(),
                updatedAt = System.currentTimeMillis(),
            )
        )
    }

    suspend fun deleteProfile(profileId: Long): Boolean {
        // Read before deleting, so removing the active profile can be detected and replaced by the
        // default one.
        val activeProfileId = preferences.getLong(KEY_ACTIVE_PROFILE_ID, -1L)
        val deleted = profileDao.deleteProfileSafely(profileId)
        if (deleted && activeProfileId == profileId) {
            val fallback = profileDao.getOrCreateDefaultProfile()
            saveActiveProfileId(fallback.id)
        }
        return deleted
    }

    suspend fun getSettings(profileId: Long): ProfileSettingsEntity {
        // An existing profile without settings gets a default row saved and returned; an unknown
        // id throws IllegalArgumentException.
        return profileDao.getSettings(profileId) ?: run {
            val profile = profileDao.getProfile(profileId) ?: throw IllegalArgumentException("Profile does not exist")
            ProfileSettingsEntity(profileId = profile.id).also { profileDao.saveSettings(it) }
        }
    }

    suspend fun saveSettings(settings: ProfileSettingsEntity) {
        require(profileDao.getProfile(settings.profileId) != null) { "Profile does not exist" }
        profileDao.saveSettings(settings.copy(updatedAt = System.currentTimeMillis()))
    }

    private fun saveActiveProfileId(profileId: Long) {
        // apply makes the value visible to this preferences object at once but writes it to disk
        // later.
        preferences.edit().putLong(KEY_ACTIVE_PROFILE_ID, profileId).apply()
    }

    companion object {
        private const val KEY_ACTIVE_PROFILE_ID = "active_profile_id"

        @Volatile
        private var INSTANCE: ProfileRepository? = null

        fun getInstance(context: Context): ProfileRepository {
            // The volatile field plus the second null check inside the lock let racing threads
            // build only one instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ProfileRepository(context.applicationContext, IptvDatabase.getInstance(context)).also {
                    INSTANCE = it
                }
            }
        }
    }
}
