/*
 * Models the three outcomes of an update check: an available update paired with the installed
 * version, no update, or a failure that carries only a message.
 */
package com.example.playertv.update

/**
 * Result of checking for update.
 */
sealed class UpdateCheckResult {
    data class UpdateAvailable(
        val updateInfo: UpdateInfo,
        val currentVersionCode: Int,
        val currentVersionName: String,
        val isMandatory: Boolean
    ) : UpdateCheckResult()

    data class NoUpdate(
        val currentVersionCode: Int,
        val currentVersionName: String
    ) : UpdateCheckResult()

    data class Error(val message: String) : UpdateCheckResult()
}
