/*
 * Returns the raw series listing from the get_series action; errors from xtreamRequest propagate.
 */
package com.example.playertv.data.iptv

import org.json.JSONArray

suspend fun fetchSeriesStreams(service: IptvService, serverUrl: String, username: String, password: String): JSONArray {
    return service.xtreamRequest(serverUrl, username, password, "get_series")
}
