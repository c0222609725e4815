/*
 * Local account states; getSubscriptionInfo derives one from the stored subscription fields.
 */
package com.example.playertv.data.security

enum class AccountStatus {
    ACTIVE,
    EXPIRED,
    PENDING,
    SUSPENDED
}
