/*
 * Lists the connection outcomes that XtreamAccountResult reports through its status field.
 */
package com.example.playertv.data.iptv

enum class XtreamConnectionStatus {
    ACTIVE,
    EXPIRED,
    NOT_STARTED,
    INVALID_LOGIN,
    SERVER_OFFLINE,
    CONNECTION_FAILED,
    CONNECTION_LIMIT,
    UNKNOWN
}
