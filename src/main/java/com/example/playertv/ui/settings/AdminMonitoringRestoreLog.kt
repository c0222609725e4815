/*
 * Restores subscriber records when a backup restore is needed and reports the outcome as a
 * settings message.
 */
package com.example.playertv.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.playertv.data.security.SubscriptionBackupManager

internal suspend fun runRestoreAndLog(
    context: Context,
    logMessage: MutableState<String>
) {
    val restored = SubscriptionBackupManager.restoreIfNeeded(context)
    // A false result means nothing was restored and is reported as no restore needed.
    logMessage.value = if (restored) {
        "✓ Restored subscriber records!"
    } else {
        "No backup restore was needed."
    }
}
