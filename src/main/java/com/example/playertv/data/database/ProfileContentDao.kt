/*
 * Room queries for per-profile favorites and watch history. Both tables are addressed by the same
 * four values, profileId, sourceId, itemId and contentType, and every lookup and single-row delete
 * must match all four exactly. The observe methods return Flows that emit a fresh list whenever
 * the table changes, while the suspend methods read or write once.
 */
package com.example.playertv.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProfileContentDao {

    /**
     * Newest additions come first, and items added at the same moment fall back to title order.
     */
    @Query(
        """
        SELECT * FROM profile_favorites
        WHERE profileId = :profileId
        ORDER BY addedAt DESC, title ASC
        """
    )
    fun observeFavorites(profileId: Long): Flow<List<ProfileFavoriteEntity>>

    @Query(
        """
        SELECT * FROM watch_history
        WHERE profileId = :profileId
        ORDER BY lastWatchedAt DESC, title ASC
        """
    )
    fun observeWatchHistory(profileId: Long): Flow<List<WatchHistoryEntity>>

    @Query(
        """
        SELECT * FROM watch_history
        WHERE profileId = :profileId AND sourceId = :sourceId AND itemId = :itemId AND contentType = :contentType
        LIMIT 1
        """
    )
    /**
     * Returns null when this profile has no history row for the item, and LIMIT 1 keeps a single
     * row even if several match.
     */
    suspend fun getWatchProgress(
        profileId: Long,
        sourceId: Long,
        itemId: String,
        contentType: String
    ): WatchHistoryEntity?

    @Query(
        """
        SELECT EXISTS(
            SELECT 1 FROM profile_favorites
            WHERE profileId = :profileId AND sourceId = :sourceId AND itemId = :itemId AND contentType = :contentType
        )
        """
    )
    /**
     * EXISTS yields 0 or 1, which Room maps to false or true.
     */
    suspend fun isFavorite(
        profileId: Long,
        sourceId: Long,
        itemId: String,
        contentType: String
    ): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(favorite: ProfileFavoriteEntity)

    @Query(
        """
        DELETE FROM profile_favorites
        WHERE profileId = :profileId AND sourceId = :sourceId AND itemId = :itemId AND contentType = :contentType
        """
    )
    suspend fun removeFavorite(
        profileId: Long,
        sourceId: Long,
        itemId: String,
        contentType: String
    )

    @Query("DELETE FROM profile_favorites WHERE profileId = :profileId")
    suspend fun clearFavorites(profileId: Long)

    /**
     * With REPLACE, a row that clashes with a stored row's key overwrites it rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveWatchProgress(history: WatchHistoryEntity)

    @Query(
        """
        DELETE FROM watch_history
        WHERE profileId = :profileId AND sourceId = :sourceId AND itemId = :itemId AND contentType = :contentType
        """
    )
    suspend fun removeFromHistory(
        profileId: Long,
        sourceId: Long,
        itemId: String,
        contentType: String
    )

    /**
     * Removes only this profile's history, and other profiles' rows stay.
     */
    @Query("DELETE FROM watch_history WHERE profileId = :profileId")
    suspend fun clearWatchHistory(profileId: Long)
}
