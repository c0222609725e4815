/*
 * Holds a subscription check outcome: state, message, and optional account details.
 */
package com.example.playertv.data.iptv

/**
 * Only state and message are required; other fields default to null.
 */
data class XtreamSubscriptionResult(
    val state: XtreamSubscriptionState,
    val message: String,
    val username: String? = null,
    val startDateEpochSeconds: Long? = null,
    val expirationDateEpochSeconds: Long? = null,
    val maxConnections: Int? = null,
    val activeConnections: Int? = null,
    val isTrial: Boolean? = null
)
