package com.example.playertv.data.repository

/**
 * Saved IPTV source with its optional credentials and local playlist path.
 */
data class SavedIptvSource(
    val id: Long,
    val name: String,
    val type: String,
    val url: String,
    val username: String? = null,
    val password: String? = null,
    val localPlaylistPath: String? = null,
    val enabled: Boolean = true,
    val createdAt: Long,
    val updatedAt: Long
)
