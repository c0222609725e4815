/*
 * Handles a click that marks a profile as the default, and skips it while the shared loading flag
 * is set. The repository call runs in the given scope, and the loading flag is reset in finally.
 */
package com.example.playertv.ui.profile

import androidx.compose.runtime.MutableState
import com.example.playertv.data.database.ProfileEntity
import com.example.playertv.data.repository.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SetDefaultProfileClick(
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val profileRepository: ProfileRepository,
    private val profile: ProfileEntity,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (isLoading.value) return
        scope.launch {
            isLoading.value = true
            errorMessage.value = null
            try {
                // On success nothing else is shown, and the error state stays null as cleared
                // above.
                if (!profileRepository.setDefaultProfile(profile.id)) {
                    errorMessage.value = "Unable to set default profile."
                }
            } catch (e: Exception) {
                // If the exception has no message, the generic text is used.
                errorMessage.value = e.message ?: "Something went wrong."
            } finally {
                isLoading.value = false
            }
        }
    }
}
