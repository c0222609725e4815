/*
 * Room table row holding one profile's playback progress for an item, with a millisecond position,
 * duration and last-watched time.
 */
package com.example.playertv.data.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows one row per profile, source, item and content type, and the second index
 * serves a profile's rows ordered by lastWatchedAt.
 */
@Entity(
    tableName = "watch_history",
    indices = [
        Index(value = ["profileId", "sourceId", "itemId", "contentType"], unique = true),
        Index(value = ["profileId", "lastWatchedAt"])
    ]
)
/**
 * An id of 0 lets Room generate the key on insert.
 */
data class WatchHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val profileId: Long,
    val sourceId: Long,
    val itemId: String,
    val contentType: String,
    val title: String,
    val logo: String? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val lastWatchedAt: Long = System.currentTimeMillis()
)
