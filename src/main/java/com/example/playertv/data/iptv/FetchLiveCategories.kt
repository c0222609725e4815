/*
 * Loads live-channel categories through IptvService.loadCategories, passing the server address,
 * credentials and the LIVE content type.
 */
package com.example.playertv.data.iptv

// Categories are optional: any failure yields an empty list instead of failing the load.
suspend fun fetchLiveCategories(service: IptvService, serverUrl: String, username: String, password: String): List<IptvCategory> {
    return try { service.loadCategories(serverUrl, username, password, IptvContentType.LIVE) } catch (_: Exception) { emptyList() }
}
