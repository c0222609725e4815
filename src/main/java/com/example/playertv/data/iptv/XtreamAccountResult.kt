/*
 * Pairs a connection status with a message; dates and connection counts stay null unless supplied.
 */
package com.example.playertv.data.iptv

data class XtreamAccountResult(
    val status: XtreamConnectionStatus,
    val message: String,
    val expirationDate: String? = null,
    val createdAtDate: String? = null,
    val maxConnections: Int? = null,
    val activeConnections: Int? = null
)
