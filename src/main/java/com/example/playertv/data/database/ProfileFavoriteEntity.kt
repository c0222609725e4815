/*
 * Room row recording one favorite item saved by a profile.
 */
package com.example.playertv.data.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows one row per profile, source, item and content type, so inserting a
 * repeated combination conflicts instead of duplicating.
 */
@Entity(
    tableName = "profile_favorites",
    indices = [Index(value = ["profileId", "sourceId", "itemId", "contentType"], unique = true)]
)
data class ProfileFavoriteEntity(
    val profileId: Long,
    val sourceId: Long,
    val itemId: String,
    val contentType: String,
    val title: String,
    val logo: String? = null,
    val categoryName: String? = null,
    val addedAt: Long = System.currentTimeMillis(),
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0
)
