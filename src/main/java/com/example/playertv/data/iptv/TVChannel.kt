/*
 * Holds one playable channel: a required name and stream URL, plus optional metadata that defaults
 * to an empty string or null when absent.
 */
package com.example.playertv.data.iptv

/**
 * The verifiedAt default reads the clock on each construction, and data class equality compares it
 * too.
 */
data class TVChannel(
    val name: String,
    val url: String,
    val sourceId: String = "",
    val itemId: String = "",
    val logo: String? = null,
    val categoryName: String? = null,
    val country: String? = null,
    val language: String? = null,
    val groupTitle: String? = null,
    val tvgId: String? = null,
    val tvgName: String? = null,
    val description: String? = null,
    val playlistName: String? = null,
    val streamType: String = "",
    val sourceUrl: String? = null,
    val verifiedAt: Long = System.currentTimeMillis()
)
