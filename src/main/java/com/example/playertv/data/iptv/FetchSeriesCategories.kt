/*
 * Loads series categories through IptvService.loadCategories, passing the server address,
 * credentials and the SERIES content type.
 */
package com.example.playertv.data.iptv

// Categories are optional: any failure yields an empty list instead of failing the load.
suspend fun fetchSeriesCategories(service: IptvService, serverUrl: String, username: String, password: String): List<IptvCategory> {
    return try { service.loadCategories(serverUrl, username, password, IptvContentType.SERIES) } catch (_: Exception) { emptyList() }
}
