/*
 * An IPTV category, tagged with the content type it groups.
 */
package com.example.playertv.data.iptv

data class IptvCategory(
    val id: String,
    val name: String,
    val contentType: IptvContentType
)
