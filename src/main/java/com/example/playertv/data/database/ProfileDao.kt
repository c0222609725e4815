/*
 * Room DAO for profiles and their per-profile settings rows, with transactional helpers that keep
 * the default flag consistent. The default is always moved by clearDefaultProfile followed by
 * setDefaultProfile, so each helper leaves at most one default row. The create and lookup helpers
 * also make sure the profile they return has a settings row. Each @Transaction method runs its
 * reads and writes as one unit.
 */
package com.example.playertv.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ProfileDao {

    /**
     * ABORT makes a conflicting insert throw. The returned Long is the new row id, which the
     * helpers below use to reload the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertProfile(profile: ProfileEntity): Long

    @Update
    suspend fun updateProfile(profile: ProfileEntity)

    @Delete
    suspend fun deleteProfile(profile: ProfileEntity)

    /**
     * Uses the same ordering as getFirstProfile, so the first item emitted is the profile chosen
     * as the fallback default. The id breaks ties between names that differ only by case.
     */
    @Query("SELECT * FROM profiles ORDER BY name COLLATE NOCASE ASC, id ASC")
    fun observeProfiles(): Flow<List<ProfileEntity>>

    @Query("SELECT * FROM profiles WHERE id = :profileId LIMIT 1")
    suspend fun getProfile(profileId: Long): ProfileEntity?

    @Query("SELECT * FROM profiles WHERE isDefault = 1 LIMIT 1")
    suspend fun getDefaultProfile(): ProfileEntity?

    @Query("SELECT * FROM profiles ORDER BY name COLLATE NOCASE ASC, id ASC LIMIT 1")
    suspend fun getFirstProfile(): ProfileEntity?

    @Query("SELECT * FROM profile_settings WHERE profileId = :profileId LIMIT 1")
    suspend fun getSettings(profileId: Long): ProfileSettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSettings(settings: ProfileSettingsEntity)

    @Query("SELECT COUNT(*) FROM profiles")
    suspend fun getProfilesCount(): Int

    @Query("UPDATE profiles SET isDefault = 0 WHERE isDefault = 1")
    suspend fun clearDefaultProfile()

    @Query("UPDATE profiles SET isDefault = 1, updatedAt = :updatedAt WHERE id = :profileId")
    suspend fun setDefaultProfile(profileId: Long, updatedAt: Long = System.currentTimeMillis())

    @Transaction
    suspend fun changeDefaultProfile(profileId: Long): Boolean {
        // An unknown id returns false before anything is cleared, so the current default stays in
        // place.
        val profile = getProfile(profileId) ?: return false
        clearDefaultProfile()
        setDefaultProfile(profile.id)
        return true
    }

    @Query("DELETE FROM profiles WHERE id = :profileId")
    suspend fun deleteProfileById(profileId: Long)

    @Transaction
    suspend fun deleteProfileSafely(profileId: Long): Boolean {
        val profile = getProfile(profileId) ?: return false
        // The last remaining profile is never deleted. With a count of 1 this returns false and
        // nothing changes.
        if (getProfilesCount() <= 1) return false

        deleteProfileById(profileId)
        if (!profile.isDefault) return true

        // Queried after the delete, so the replacement is always a surviving profile. For example,
        // deleting the default "Bob" from Anna and Bob makes Anna the default.
        val replacement = getFirstProfile() ?: return true
        clearDefaultProfile()
        setDefaultProfile(replacement.id)
        return true
    }

    @Transaction
    suspend fun createProfileWithSettings(
        name: String,
        avatar: String?,
    ): ProfileEntity {
        // Only the very first profile becomes default. Later profiles start as non-default.
        val isFirstProfile = getProfilesCount() == 0
        val insertedId = insertProfile(
            ProfileEntity(
                name = name,
                avatar = avatar,
                isDefault = isFirstProfile,
            )
        )
        saveSettings(ProfileSettingsEntity(profileId = insertedId))
        return requireNotNull(getProfile(insertedId)) { "Created profile could not be loaded" }
    }

    @Transaction
    suspend fun getOrCreateDefaultProfile(): ProfileEntity {
        // Fallback order: the existing default, else the first profile by name is promoted, else a
        // new default profile is inserted.
        val defaultProfile = getDefaultProfile()
            ?: getFirstProfile()?.let { firstProfile ->
                clearDefaultProfile()
                setDefaultProfile(firstProfile.id)
                requireNotNull(getProfile(firstProfile.id))
            }
            ?: requireNotNull(
                getProfile(
                    insertProfile(
                        ProfileEntity(
                            name = "Main Profile",
                            isDefault = true,
                        )
                    )
                )
            )

        // Profiles reached through either fallback may have no settings row, so a default one is
        // added only when it is missing.
        if (getSettings(defaultProfile.id) == null) {
            saveSettings(ProfileSettingsEntity(profileId = defaultProfile.id))
        }

        return defaultProfile
    }
}
