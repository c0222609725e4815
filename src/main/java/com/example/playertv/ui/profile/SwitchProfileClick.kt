/*
 * Handles a click that switches the active profile. Clicks are ignored while the shared loading
 * flag is set or when this profile is already active. Otherwise the switch runs in the given
 * scope: success reports the profile and dismisses, while a false result or an exception puts a
 * message in the shared error state.
 */
package com.example.playertv.ui.profile

import androidx.compose.runtime.MutableState
import com.example.playertv.data.database.ProfileEntity
import com.example.playertv.data.repository.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SwitchProfileClick(
    private val profile: ProfileEntity,
    private val activeProfile: ProfileEntity?,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val profileRepository: ProfileRepository,
    private val onProfileSelected: (ProfileEntity) -> Unit,
    private val onDismiss: () -> Unit,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Profiles are compared by id, so a separate instance of the active profile still counts
        // as already active.
        if (isLoading.value || (activeProfile != null && profile.id == activeProfile.id)) return
        scope.launch {
            isLoading.value = true
            errorMessage.value = null
            try {
                if (profileRepository.switchProfile(profile.id)) {
                    onProfileSelected(profile)
                    onDismiss()
                } else {
                    errorMessage.value = "Unable to switch profile."
                }
            } catch (e: Exception) {
                errorMessage.value = e.message ?: "Something went wrong."
            } finally {
                // This runs in finally, so the flag is reset even after an exception.
                isLoading.value = false
            }
        }
    }
}
