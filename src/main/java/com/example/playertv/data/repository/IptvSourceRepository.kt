/*
 * Keeps the saved IPTV sources, either M3U playlists or Xtream server logins, in a database table
 * reached through IptvSourceDao. The add and update methods trim and check their input, pick a
 * default name from the URL's host, and encrypt the URL and any credentials with CredentialCrypto
 * before writing an IptvSourceEntity. The read methods run every row back through toSavedSource,
 * so callers get plain SavedIptvSource values. Updates first load the existing row and refuse to
 * change its type, so switching an M3U source to Xtream takes a delete and a new add.
 */
package com.example.playertv.data.repository

import android.content.Context

import com.example.playertv.data.database.IptvDatabase
import com.example.playertv.data.database.IptvSourceDao
import com.example.playertv.data.database.IptvSourceEntity
import com.example.playertv.data.security.CredentialCrypto

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class IptvSourceRepository(private val dao: IptvSourceDao) {

    fun observeSources(): Flow<List<SavedIptvSource>> {
        // The DAO flow is mapped on each emission, so every row is decrypted again whenever the
        // table changes.
        return dao.observeAllSources().map { entities ->
            entities.map { entity -> entity.toSavedSource() }
        }
    }

    suspend fun getSource(id: Long): SavedIptvSource? {
        return dao.getSourceById(id)?.toSavedSource()
    }

    suspend fun getCurrentSource(): SavedIptvSource? {
        return dao.getCurrentSource()?.toSavedSource()
    }

    suspend fun addM3uSource(
        name: String = "",
        playlistUrl: String,
        localPlaylistPath: String? = null
    ): Long {
        val cleanUrl = playlistUrl.trim()
        val cleanLocalPath = normalizeLocalPath(localPlaylistPath)

        // Either input is enough, so a source backed only by a local file is accepted with a blank
        // URL, and that blank URL is still encrypted and stored.
        require(cleanUrl.isNotBlank() || !cleanLocalPath.isNullOrBlank()) {
            "A playlist URL or local file is required"
        }

        val host = try {
            val uri = java.net.URI(cleanUrl)
            uri.host?.takeIf { it.isNotBlank() } ?: "server"
        } catch (e: Exception) {
            "server"
        }

        val finalName = name.trim().ifBlank {
            "M3U Playlist ($host)"
        }

        // One timestamp feeds both createdAt and updatedAt, so a new row shows equal values until
        // its first edit.
        val now = System.currentTimeMillis()
        val entity = IptvSourceEntity(
            name = finalName,
            type = TYPE_M3U,
            encryptedUrl = CredentialCrypto.encrypt(cleanUrl),
            encryptedUsername = null,
            encryptedPassword = null,
            localPlaylistPath = cleanLocalPath,
            enabled = true,
            createdAt = now,
            updatedAt = now
        )

        return dao.replaceSource(entity)
    }

    suspend fun addXtreamSource(
        name: String = "",
        serverUrl: String,
        username: String,
        password: String
    ): Long {
        val cleanServerUrl = normalizeServerUrl(serverUrl)
        val cleanUsername = username.trim()

        require(cleanServerUrl.isNotBlank()) { "Server URL is required" }
        require(cleanUsername.isNotBlank()) { "Username is required" }
        // Unlike the username, the password is not trimmed, so any spaces around it are stored as
        // part of it.
        require(password.isNotBlank()) { "Password is required" }

        val host = try {
            val uri = java.net.URI(cleanServerUrl)
            uri.host?.takeIf { it.isNotBlank() } ?: "server"
        } catch (e: Exception) {
            "server"
        }

        val finalName = name.trim().ifBlank {
            "Xtream ($host)"
        }

        val now = System.currentTimeMillis()
        val entity = IptvSourceEntity(
            name = finalName,
            type = TYPE_XTREAM,
            encryptedUrl = CredentialCrypto.encrypt(cleanServerUrl),
            encryptedUsername = CredentialCrypto.encrypt(cleanUsername),
            encryptedPassword = CredentialCrypto.encrypt(password),
            localPlaylistPath = null,
            enabled = true,
            createdAt = now,
            updatedAt = now
        )

        return dao.replaceSource(entity)
    }

    suspend fun updateM3uSource(
        id: Long,
        name: String = "",
        playlistUrl: String,
        localPlaylistPath: String? = null
    ) {
        val cleanUrl = playlistUrl.trim()
        val cleanLocalPath = normalizeLocalPath(localPlaylistPath)

        require(cleanUrl.isNotBlank() || !cleanLocalPath.isNullOrBlank()) {
            "A playlist URL or local file is required"
        }

        // The lookup runs only after the input checks pass, and a missing id throws the same
        // IllegalArgumentException type that a failed require throws.
        val existing = dao.getSourceById(id) ?: throw IllegalArgumentException("Source not found")
        require(existing.type == TYPE_M3U) { "This source is not an M3U source" }

        val host = try {
            val uri = java.net.URI(cleanUrl)
            uri.host?.takeIf { it.isNotBlank() } ?: "server"
        } catch (e: Exception) {
            "server"
        }

        val finalName = name.trim().ifBlank {
            "M3U Playlist ($host)"
        }

        // copy keeps the row's id, type and createdAt and clears the Xtream credential columns.
        // enabled is set to its existing value, so only setSourceEnabled changes it.
        val updatedEntity = existing.copy(
            name = finalName,
            encryptedUrl = CredentialCrypto.encrypt(cleanUrl),
            encryptedUsername = null,
            encryptedPassword = null,
            localPlaylistPath = cleanLocalPath,
            enabled = existing.enabled,
            updatedAt = System.currentTimeMillis()
        )

        dao.updateSource(updatedEntity)
    }

    suspend fun updateXtreamSource(
        id: Long,
        name: String = "",
        serverUrl: String,
        username: String,
        password: String
    ) {
        val cleanServerUrl = normalizeServerUrl(serverUrl)
        val cleanUsername = username.trim()

        require(cleanServerUrl.isNotBlank()) { "Server URL is required" }
        require(cleanUsername.isNotBlank()) { "Username is required" }
        require(password.isNotBlank()) { "Password is required" }

        val existing = dao.getSourceById(id) ?: throw IllegalArgumentException("Source not found")
        require(existing.type == TYPE_XTREAM) { "This source is not an Xtream source" }

        val host = try {
            val uri = java.net.URI(cleanServerUrl)
            uri.host?.takeIf { it.isNotBlank() } ?: "server"
        } catch (e: Exception) {
            "server"
        }

        val finalName = name.trim().ifBlank {
            "Xtream ($host)"
        }

        // All three fields are encrypted again and any local playlist path is cleared, because an
        // Xtream source is reached only through its server.
        val updatedEntity = existing.copy(
            name = finalName,
            encryptedUrl = CredentialCrypto.encrypt(cleanServerUrl),
            encryptedUsername = CredentialCrypto.encrypt(cleanUsername),
            encryptedPassword = CredentialCrypto.encrypt(password),
            localPlaylistPath = null,
            enabled = existing.enabled,
            updatedAt = System.currentTimeMillis()
        )

        dao.updateSource(updatedEntity)
    }

    suspend fun deleteSource(id: Long) {
        dao.deleteSourceById(id)
    }

    suspend fun deleteAllSources() {
        dao.deleteAllSources()
    }

    /**
     * The current time goes along with the flag, so toggling a source also moves its updatedAt.
     */
    suspend fun setSourceEnabled(id: Long, enabled: Boolean) {
        dao.setSourceEnabled(
            sourceId = id,
            enabled = enabled,
            updatedAt = System.currentTimeMillis()
        )
    }

    // Trimmed path, or null when nothing is left
    private fun normalizeLocalPath(path: String?): String? {
        return path?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun normalizeServerUrl(url: String): String {
        // Trim whitespace
        var cleaned = url.trim().trimEnd('/')
        
        // Handle common deep URL paths
        if (cleaned.contains("/player_api.php")) {
            cleaned = cleaned.substringBefore("/player_api.php")
        } else if (cleaned.contains("/get.php")) {
            cleaned = cleaned.substringBefore("/get.php")
        }

        // Prepend http:// if no scheme is present
        if (!cleaned.startsWith("http://", ignoreCase = true) && !cleaned.startsWith("https://", ignoreCase = true)) {
            cleaned = "http://$cleaned"
        }

        return cleaned.trimEnd('/')
    }

    /**
     * Username and password are decrypted only when present, so M3U rows keep them as null.
     */
    private fun IptvSourceEntity.toSavedSource(): SavedIptvSource {
        return SavedIptvSource(
            id = id,
            name = name,
            type = type,
            url = CredentialCrypto.decrypt(encryptedUrl),
            username = encryptedUsername?.let { CredentialCrypto.decrypt(it) },
            password = encryptedPassword?.let { CredentialCrypto.decrypt(it) },
            localPlaylistPath = localPlaylistPath,
            enabled = enabled,
            createdAt = createdAt,
            updatedAt = updatedAt
        )
    }

    companion object {
        /**
         * These strings are stored in each row's type column and compared by the update methods,
         * so changing them would make rows that are already saved stop matching.
         */
        const val TYPE_M3U = "M3U"
        const val TYPE_XTREAM = "XTREAM"

        /**
         * Builds the repository from the DAO of the database returned by IptvDatabase.getInstance.
         */
        fun create(context: Context): IptvSourceRepository {
            val db = IptvDatabase.getInstance(context)
            return IptvSourceRepository(db.iptvSourceDao())
        }
    }
}
