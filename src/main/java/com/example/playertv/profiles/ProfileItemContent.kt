/*
 * Renders one profile card in a lazy list, marking it active when its id matches the active
 * profile and wiring a remembered select action as its click.
 */
package com.example.playertv.profiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.playertv.data.database.ProfileEntity
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.ProfileItemContent(
    index: Int,
    items: List<ProfileEntity>,
    activeProfile: ProfileEntity,
    scope: CoroutineScope,
    manager: ProfileManager,
    onProfileSelected: (ProfileEntity) -> Unit,
    isWorking: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    val profile = items[index]
    val isActive = profile.id == activeProfile.id
    // The shared busy and error states are not remember keys, so a new state object passed in
    // keeps the old action.
    val onClick = remember(scope, profile, manager, onProfileSelected) {
        ProfileSelectAction(
            scope,
            isWorking,
            errorMessage,
            manager,
            profile,
            onProfileSelected)
    }
    ProfileCard(profile, isActive, onClick)
}
