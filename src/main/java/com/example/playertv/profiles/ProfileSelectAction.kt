/*
 * Runs a profile selection on a coroutine when invoked as a click handler, sharing busy and error
 * state with the caller so repeated clicks are ignored until the attempt finishes.
 */
package com.example.playertv.profiles

import androidx.compose.runtime.MutableState
import com.example.playertv.data.database.ProfileEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProfileSelectAction(
    private val scope: CoroutineScope,
    private val isWorking: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val manager: ProfileManager,
    private val profile: ProfileEntity,
    private val onProfileSelected: (ProfileEntity) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Drops the call while another attempt is running; the flag is reset only in the finally
        // block below.
        if (isWorking.value) return
        isWorking.value = true
        errorMessage.value = null
        scope.launch {
            try {
                val success = manager.selectProfile(profile)
                if (success) {
                    onProfileSelected(profile)
                } else {
                    errorMessage.value = "Unable to select this profile."
                }
            } catch (e: Exception) {
                errorMessage.value = e.message ?: "Something went wrong."
            } finally {
                // Cleared on success, failure or exception.
                isWorking.value = false
            }
        }
    }
}
