/*
 * Returns the raw live-stream listing from the get_live_streams action; errors from xtreamRequest
 * propagate.
 */
package com.example.playertv.data.iptv

import org.json.JSONArray

suspend fun fetchLiveStreams(service: IptvService, serverUrl: String, username: String, password: String): JSONArray {
    return service.xtreamRequest(serverUrl, username, password, "get_live_streams")
}
