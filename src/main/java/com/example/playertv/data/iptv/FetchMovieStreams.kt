/*
 * Returns the raw movie listing from the get_vod_streams action; errors from xtreamRequest
 * propagate.
 */
package com.example.playertv.data.iptv

import org.json.JSONArray

suspend fun fetchMovieStreams(service: IptvService, serverUrl: String, username: String, password: String): JSONArray {
    return service.xtreamRequest(serverUrl, username, password, "get_vod_streams")
}
