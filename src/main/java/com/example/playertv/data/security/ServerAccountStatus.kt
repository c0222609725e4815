/*
 * Six account states; beyond AccountStatus it adds INVALID, INACTIVE and SERVER_ERROR.
 */
package com.example.playertv.data.security

enum class ServerAccountStatus {
    ACTIVE,
    EXPIRED,
    INVALID,
    INACTIVE,
    SUSPENDED,
    SERVER_ERROR
}
