/*
 * Keeps per-profile favorites and watch history through one shared ProfileContentDao, reached
 * through a process-wide singleton built by getInstance. Favorite operations first make sure a
 * profile row exists (requireProfile) and normalize the item keys (requireValidItem), then query
 * or write by profile, source id, item id and content type name. Watch-history writes clamp
 * position and duration, and they delete the entry instead of saving it near the end of playback.
 * Most public methods catch exceptions and return a neutral result (false, an empty flow, or
 * nothing) or log the error, while getWatchProgress and clearWatchHistory let exceptions reach the
 * caller.
 */
package com.example.playertv.data.repository

import android.content.Context
import android.util.Log

import com.example.playertv.data.database.IptvDatabase
import com.example.playertv.data.database.ProfileContentDao
import com.example.playertv.data.database.ProfileEntity
import com.example.playertv.data.database.ProfileFavoriteEntity
import com.example.playertv.data.database.WatchHistoryEntity
import com.example.playertv.data.iptv.SourcedIptvItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * The constructor is private, so every caller goes through getInstance and shares one database and
 * DAO.
 */
class ProfileContentRepository private constructor(
    private val database: IptvDatabase,
    private val dao: ProfileContentDao
) {
    // --- Favorites ---

    private suspend fun requireProfile(profileId: Long) {
        // Any non-positive id maps to profile 1, so 0 and -5 both check profile 1.
        val safeProfileId = if (profileId <= 0L) 1L else profileId
        try {
            val profileDao = database.profileDao()
            val existingProfile = profileDao.getProfile(safeProfileId)
            if (existingProfile == null) {
                // The requested profile is missing, so make sure the default profile exists.
                profileDao.getOrCreateDefaultProfile()
            }
        } catch (e: Exception) {
            // Fall back to inserting the profile directly; failures here are not propagated.
            try {
                // Reached only when getProfile or getOrCreateDefaultProfile threw; it inserts a
                // row under safeProfileId itself.
                val now = System.currentTimeMillis()
                database.profileDao().insertProfile(
                    ProfileEntity(
                        id = safeProfileId,
                        name = "Default Profile",
                        avatar = "avatar_default",
                        createdAt = now,
                        updatedAt = now
                    )
                )
            } catch (e2: Exception) {
                // Swallowed so callers keep working even if the fallback fails.
            }
        }
    }

    private fun requireValidItem(sourcedItem: SourcedIptvItem): SourcedIptvItem {
        val safeSourceId = if (sourcedItem.sourceId <= 0L) 1L else sourcedItem.sourceId
        // The key falls back from the item id, to the stream URL, to the decimal string of the
        // name's hashCode, taking the first that is not blank.
        val safeItemId = sourcedItem.item.id.takeIf { it.isNotBlank() } ?: sourcedItem.item.streamUrl.takeIf { it.isNotBlank() } ?: sourcedItem.item.name.hashCode().toString()

        // Return a safe copy of the item so the DB never gets blank keys
        if (safeSourceId != sourcedItem.sourceId || safeItemId != sourcedItem.item.id) {
            // A copy is made only when a key changed; otherwise the same instance is returned
            // unchanged.
            return sourcedItem.copy(
                sourceId = safeSourceId,
                item = sourcedItem.item.copy(id = safeItemId)
            )
        }
        return sourcedItem
    }

    fun observeFavorites(profileId: Long): Flow<List<ProfileFavoriteEntity>> {
        // The try only covers creating the flow, so errors raised later while the flow is
        // collected are not caught here.
        return try {
            dao.observeFavorites(profileId)
        } catch (e: Exception) {
            flowOf(emptyList())
        }
    }

    /**
     * Any failure yields false, so an error looks the same to the caller as an item that is not a
     * favorite.
     */
    suspend fun isFavorite(profileId: Long, sourcedItem: SourcedIptvItem): Boolean {
        return try {
            requireProfile(profileId)
            val safeItem = requireValidItem(sourcedItem)
            dao.isFavorite(
                profileId = profileId,
                sourceId = safeItem.sourceId,
                itemId = safeItem.item.id,
                contentType = safeItem.item.contentType.name
            )
        } catch (e: Exception) {
            false
        }
    }

    suspend fun addFavorite(profileId: Long, sourcedItem: SourcedIptvItem) {
        try {
            requireProfile(profileId)
            val safeItem = requireValidItem(sourcedItem)
            // The item's name is stored as the title, with its logo and categoryName.
            dao.addFavorite(
                ProfileFavoriteEntity(
                    profileId = profileId,
                    sourceId = safeItem.sourceId,
                    itemId = safeItem.item.id,
                    contentType = safeItem.item.contentType.name,
                    title = safeItem.item.name,
                    logo = safeItem.item.logo,
                    categoryName = safeItem.item.categoryName
                )
            )
        } catch (e: Exception) {
            Log.e("ProfileContentRepo", "Error adding favorite", e)
        }
    }

    suspend fun removeFavorite(profileId: Long, sourcedItem: SourcedIptvItem) {
        try {
            requireProfile(profileId)
            val safeItem = requireValidItem(sourcedItem)
            dao.removeFavorite(
                profileId = profileId,
                sourceId = safeItem.sourceId,
                itemId = safeItem.item.id,
                contentType = safeItem.item.contentType.name
            )
        } catch (e: Exception) {
            Log.e("ProfileContentRepo", "Error removing favorite", e)
        }
    }

    /**
     * The return value reflects which branch ran, not a re-read of the database; add and remove
     * log their own errors, so the outer catch mainly guards the isFavorite call, which already
     * returns false on error.
     */
    suspend fun toggleFavorite(profileId: Long, sourcedItem: SourcedIptvItem): Boolean {
        return try {
            val currentlyFavorite = isFavorite(profileId, sourcedItem)
            if (currentlyFavorite) {
                removeFavorite(profileId, sourcedItem)
                false
            } else {
                addFavorite(profileId, sourcedItem)
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    suspend fun clearFavorites(profileId: Long) {
        try {
            requireProfile(profileId)
            dao.clearFavorites(profileId)
        } catch (e: Exception) {
            // fail gracefully
        }
    }

    // --- Watch History ---

    fun observeWatchHistory(profileId: Long): Flow<List<WatchHistoryEntity>> =
        dao.observeWatchHistory(profileId)

    /**
     * Unlike the favorite methods, the lookup uses the item's sourceId and id as given, and
     * exceptions reach the caller.
     */
    suspend fun getWatchProgress(profileId: Long, sourcedItem: SourcedIptvItem): WatchHistoryEntity? {
        requireProfile(profileId)
        requireValidItem(sourcedItem)
        return dao.getWatchProgress(
            profileId = profileId,
            sourceId = sourcedItem.sourceId,
            itemId = sourcedItem.item.id,
            contentType = sourcedItem.item.contentType.name
        )
    }

    suspend fun saveWatchProgress(
        profileId: Long,
        sourcedItem: SourcedIptvItem,
        positionMs: Long,
        durationMs: Long
    ) {
        // Non-positive ids are ignored here instead of being mapped to 1 as in requireProfile.
        if (profileId <= 0) return
        try {
            // Create the profile if it is missing before writing watch history
            val profileDao = database.profileDao()
            // The missing profile is created under the caller's own id, so the history row has an
            // owning profile.
            if (profileDao.getProfile(profileId) == null) {
                val now = System.currentTimeMillis()
                profileDao.insertProfile(
                    ProfileEntity(
                        id = profileId,
                        name = "Default Profile",
                        avatar = "avatar_default",
                        createdAt = now,
                        updatedAt = now
                    )
                )
            }
            val item = sourcedItem.item
            val safeDuration = durationMs.coerceAtLeast(0)
            // Negative values become 0, and position is capped only when the duration is known:
            // -500 becomes 0, and position 120000 with duration 90000 becomes 90000; with duration
            // 0 the position is kept as is.
            val safePosition = positionMs.coerceAtLeast(0).let { pos -> if (safeDuration > 0) pos.coerceAtMost(safeDuration) else pos }

            // If within 30 seconds of the end, remove from history (completed) - applies to all types
            if (safeDuration > 30_000 && safePosition >= safeDuration - 30_000L) {
                // For a 600000 ms item, any position of 570000 or more deletes the entry; items of
                // 30000 ms or shorter never take this branch and are always saved.
                dao.removeFromHistory(
                    profileId = profileId,
                    sourceId = sourcedItem.sourceId,
                    itemId = item.id,
                    contentType = item.contentType.name
                )
            } else {
                // For the poster, logo is used first, then posterUrl, with blank strings skipped,
                // and backdropUrl is the last choice; lastWatchedAt is set to the current time.
                dao.saveWatchProgress(
                    WatchHistoryEntity(
                        profileId = profileId,
                        sourceId = sourcedItem.sourceId,
                        itemId = item.id,
                        contentType = item.contentType.name,
                        title = item.name,
                        logo = item.logo?.takeIf { it.isNotBlank() } ?: item.posterUrl?.takeIf { it.isNotBlank() } ?: item.backdropUrl,
                        positionMs = safePosition,
                        durationMs = safeDuration,
                        lastWatchedAt = System.currentTimeMillis()
                    )
                )
            }
        } catch (e: Exception) {
            // fail gracefully
        }
    }

    /**
     * No profile check or key normalization runs here, and errors are swallowed.
     */
    suspend fun removeFromHistory(profileId: Long, sourcedItem: SourcedIptvItem) {
        if (profileId <= 0) return
        try {
            dao.removeFromHistory(
                profileId = profileId,
                sourceId = sourcedItem.sourceId,
                itemId = sourcedItem.item.id,
                contentType = sourcedItem.item.contentType.name
            )
        } catch (e: Exception) {
            // fail gracefully
        }
    }

    /**
     * Unlike clearFavorites, exceptions from either call propagate to the caller.
     */
    suspend fun clearWatchHistory(profileId: Long) {
        requireProfile(profileId)
        dao.clearWatchHistory(profileId)
    }

    companion object {
        /**
         * Volatile makes an instance assigned inside the lock visible to threads that read it
         * without the lock.
         */
        @Volatile private var INSTANCE: ProfileContentRepository? = null

        fun getInstance(context: Context): ProfileContentRepository {
            // The second null check inside synchronized stops two threads that raced past the
            // first check from building two repositories.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // applicationContext keeps the singleton from holding a short-lived context
                    // such as an Activity.
                    val db = IptvDatabase.getInstance(context.applicationContext)
                    ProfileContentRepository(
                        database = db,
                        dao = db.profileContentDao()
                    ).also { INSTANCE = it }
                }
            }
        }
    }
}
