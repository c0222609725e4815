/*
 * Creates a named profile and then tries to select it, closing the create dialog and clearing the
 * typed name once creation succeeds.
 */
package com.example.playertv.profiles

import androidx.compose.runtime.MutableState
import com.example.playertv.data.database.ProfileEntity

class ProfileCreateAction(
    private val manager: ProfileManager,
    private val name: String,
    private val onProfileSelected: (ProfileEntity) -> Unit,
    private val showCreateDialog: MutableState<Boolean>,
    private val newProfileName: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val isWorking: MutableState<Boolean>
) {
    /**
     * Never sets the busy flag, only clears it in finally, so repeated calls are not blocked here.
     */
    suspend operator fun invoke() {
        try {
            val newProfile = manager.createProfile(name)
            showCreateDialog.value = false
            newProfileName.value = ""
            val success = manager.selectProfile(newProfile)
            if (success) {
                onProfileSelected(newProfile)
            } else {
                // Reached when creation worked but selection returned false; the dialog stays
                // closed.
                errorMessage.value = "Profile created, but could not be selected."
            }
        } catch (e: Exception) {
            errorMessage.value = e.message ?: "Unable to create profile."
        } finally {
            isWorking.value = false
        }
    }
}
