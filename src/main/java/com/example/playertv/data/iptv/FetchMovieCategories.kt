/*
 * Loads movie categories through IptvService.loadCategories, passing the server address,
 * credentials and the MOVIE content type.
 */
package com.example.playertv.data.iptv

// Categories are optional: any failure yields an empty list instead of failing the load.
suspend fun fetchMovieCategories(service: IptvService, serverUrl: String, username: String, password: String): List<IptvCategory> {
    return try { service.loadCategories(serverUrl, username, password, IptvContentType.MOVIE) } catch (_: Exception) { emptyList() }
}
