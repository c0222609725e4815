/*
 * Runs a subscription check from a settings screen and exposes its progress and outcome through
 * Compose state.
 */
package com.example.playertv.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.playertv.data.security.ServerSubscriptionValidator
import com.example.playertv.data.security.ServerValidationResult
import com.example.playertv.data.security.SubscriptionBackupManager

internal suspend fun runSubscriptionValidation(
    context: Context,
    isLoading: MutableState<Boolean>,
    validationResult: MutableState<ServerValidationResult?>
) {
    // The flag is set before the backup, so the screen shows loading during both calls.
    isLoading.value = true
    // A backup is taken before every validation run.
    SubscriptionBackupManager.createBackup(context)
    validationResult.value = ServerSubscriptionValidator.validateSubscription(context)
    isLoading.value = false
}
