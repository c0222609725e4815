/*
 * Creates a subscription backup on demand and reports the outcome as a message for the settings
 * screen.
 */
package com.example.playertv.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.playertv.data.security.SubscriptionBackupManager

internal suspend fun runBackupAndLog(
    context: Context,
    logMessage: MutableState<String>
) {
    val success = SubscriptionBackupManager.createBackup(context)
    // A false result covers both the skipped and the failed cases.
    logMessage.value = if (success) {
        "✓ Backup created successfully!"
    } else {
        "❌ Backup creation skipped or failed."
    }
}
