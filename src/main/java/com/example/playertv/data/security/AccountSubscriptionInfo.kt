/*
 * Snapshot of stored subscription data plus derived status and flags; unlimited plans report 9999
 * remaining days.
 */
package com.example.playertv.data.security

data class AccountSubscriptionInfo(
    val status: AccountStatus,
    val planName: String,
    val activationDateMs: Long,
    val expirationDateMs: Long,
    val remainingDays: Long,
    val isUnlimited: Boolean,
    val isNearExpiration: Boolean,
    val activationCodeEncrypted: String? = null
)
