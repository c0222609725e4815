/*
 * The stages of an update that UpdateDialog shows: waiting for the user's choice, downloading with
 * progress (a 0 to 1 fraction and the byte counts), verifying the file, handing it to the system
 * installer, or a failure that carries its message.
 */
package com.example.playertv.update

sealed class UpdateUIState {
    data object Idle : UpdateUIState()

    data class Downloading(
        val progress: Float,
        val downloadedBytes: Long,
        val totalBytes: Long
    ) : UpdateUIState()

    data object Verifying : UpdateUIState()

    data object Installing : UpdateUIState()

    data class Error(val message: String) : UpdateUIState()
}
