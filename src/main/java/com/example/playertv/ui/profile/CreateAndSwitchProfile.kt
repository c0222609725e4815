/*
 * Creates a profile with the given name and then switches to it; it suspends, so it must be called
 * from a coroutine. Only a successful switch closes the create dialog, reports the new profile and
 * dismisses.
 */
package com.example.playertv.ui.profile

import androidx.compose.runtime.MutableState
import com.example.playertv.data.database.ProfileEntity
import com.example.playertv.data.repository.ProfileRepository

private suspend fun createAndSwitchProfile(
    profileRepository: ProfileRepository,
    name: String,
    onProfileSelected: (ProfileEntity) -> Unit,
    onDismiss: () -> Unit,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showCreateDialog: MutableState<Boolean>,
) {
    isLoading.value = true
    errorMessage.value = null
    try {
        val created = profileRepository.createProfile(name)
        if (profileRepository.switchProfile(created.id)) {
            showCreateDialog.value = false
            onProfileSelected(created)
            onDismiss()
        } else {
            // The profile already exists at this point, so the message says so and the create
            // dialog stays open.
            errorMessage.value = "Profile created, but switching failed."
        }
    } catch (e: Exception) {
        // An exception from either the create or the switch call ends up here.
        errorMessage.value = e.message ?: "Unable to create profile."
    } finally {
        isLoading.value = false
    }
}
