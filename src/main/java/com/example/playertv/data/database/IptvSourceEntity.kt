/*
 * Room row for a playlist source, where id 0 lets Room assign a key on insert, and createdAt and
 * updatedAt default to when the object is built.
 */
package com.example.playertv.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "iptv_sources")
data class IptvSourceEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val type: String,
    val encryptedUrl: String,
    val encryptedUsername: String? = null,
    val encryptedPassword: String? = null,
    val localPlaylistPath: String? = null,
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
