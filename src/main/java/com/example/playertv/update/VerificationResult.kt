/*
 * The outcome of ApkVerifier: the downloaded APK passed every gate, or it failed one with a
 * readable message.
 */
package com.example.playertv.update

sealed class VerificationResult {
    data object Success : VerificationResult()

    data class Failed(val message: String) : VerificationResult()
}
