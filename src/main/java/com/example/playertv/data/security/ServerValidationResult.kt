/*
 * Holds one validation outcome. Everything except status and message defaults to the device clock,
 * zero, or a fixed plan label.
 */
package com.example.playertv.data.security

data class ServerValidationResult(
    val status: ServerAccountStatus,
    val message: String,
    val serverTimeMs: Long = System.currentTimeMillis(),
    val expirationDateMs: Long = 0L,
    val remainingDays: Long = 0L,
    val planName: String = "StreamBox Premium"
)
