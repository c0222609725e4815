/*
 * Lists the outcomes a subscription check can report, including failures.
 */
package com.example.playertv.data.iptv

enum class XtreamSubscriptionState {
    ACTIVE,
    EXPIRED,
    NOT_STARTED,
    INVALID_LOGIN,
    SERVER_OFFLINE,
    CONNECTION_FAILED,
    CONNECTION_LIMIT,
    UNKNOWN
}
