/*
 * Holds the channels of one parsed playlist as IptvItem values.
 */
package com.example.playertv.data.iptv

data class M3uPlaylist(
    val channels: List<IptvItem>
)
