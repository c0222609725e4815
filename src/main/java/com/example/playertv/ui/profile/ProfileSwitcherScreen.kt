/*
 * Shows a profile picker panel: it collects the repository's profile stream into a list, draws
 * each entry as a card, and sends card taps, default marking, creation and deletion to suspend
 * repository calls launched in a composition-scoped coroutine. All of these calls share one
 * isLoading flag and one errorMessage slot. Each action sets isLoading, clears the old error,
 * waits for a Result, then runs either a success callback or stores the error text before clearing
 * isLoading. A successful switch or create reports the chosen profile to onProfileSelected and
 * then calls onDismiss, so the caller learns the selection before it is asked to close. The create
 * and delete dialogs are drawn after the panel and are driven only by showCreateDialog and
 * profileToDelete.
 */
package com.example.playertv.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.data.database.ProfileEntity
import com.example.playertv.data.repository.ProfileRepository
import com.example.playertv.util.dpadClickable
import kotlinx.coroutines.launch

@Composable
fun ProfileSwitcherScreen(
    profileRepository: ProfileRepository,
    activeProfile: ProfileEntity?,
    onProfileSelected: (ProfileEntity) -> Unit,
    onDismiss: () -> Unit
) {
    // The list starts empty until the flow's first emission, so the empty-state text below is
    // shown until then. The list recomposes whenever the repository emits.
    val profiles by profileRepository.observeProfiles().collectAsState(initial = emptyList())
    // This scope is tied to this composable's lifetime. Every repository call below is launched in
    // it rather than run during composition.
    val scope = rememberCoroutineScope()

    var showCreateDialog by remember { mutableStateOf(false) }
    var newProfileName by remember { mutableStateOf("") }
    // A non-null value means the delete confirmation is open for that profile. The dialog at the
    // bottom reads it directly.
    var profileToDelete by remember { mutableStateOf<ProfileEntity?>(null) }
    // One busy flag is shared by switch, set-default, create and delete. It shows the spinner,
    // disables the create button and the dialog buttons, and guards card taps.
    var isLoading by remember { mutableStateOf(false) }
    // Holds the latest failure message from any action. Every action clears it before starting, so
    // only the newest failure is shown.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = ProfileBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text(
                        text = "Who's Watching?",
                        color = ProfileText,
                        fontSize = 25.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    Text(
                        text = "Choose your ALIN TV profile",
                        color = ProfileMuted,
                        fontSize = 13.sp
                    )
                }
                TextButton(onClick = onDismiss) {
                    Text("Close")
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // The spinner is added above the list rather than replacing it, so the list stays
            // visible while a call is running.
            if (isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = ProfilePurple)
                }
            }

            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Cards are keyed by id so each one keeps its identity when profiles are added,
                // removed or reordered. LazyColumn requires these keys to be unique within the
                // list.
                items(profiles, key = { it.id }) { profile ->
                    ProfileCardItem(
                        profile = profile,
                        isActive = activeProfile?.id == profile.id,
                        onClick = {
                            if (!isLoading) {
                                // The isLoading check around this launch drops taps while any
                                // action is pending, so two switches cannot overlap.
                                scope.launch {
                                    isLoading = true
                                    errorMessage = null

                                    // The repository's answer is wrapped in a Result, which
                                    // onSuccess and onFailure split below. Active status is decided
                                    // by comparing ids, so a null activeProfile marks no card active.
                                    val result = runCatching { check(profileRepository.switchProfile(profile.id)) { "Unable to switch profile." } }

                                    result.onSuccess {
                                        // The selection is reported before dismissal, so the
                                        // caller already has the new profile when it closes the
                                        // panel.
                                        onProfileSelected(profile)
                                        onDismiss()
                                    }.onFailure { error ->
                                        errorMessage = error.message ?: "Failed to switch profile."
                                    }

                                    // This line runs after either outcome, so the busy flag is
                                    // cleared whether the switch succeeded or failed.
                                    isLoading = false
                                }
                            }
                        },
                        onSetDefault = {
                            if (!isLoading) scope.launch {
                                isLoading = true
                                errorMessage = null

                                // Only failures are handled here. Any change to which profile is
                                // the default reaches the cards only through a new emission of
                                // observeProfiles, since no local state tracks it.
                                val result = runCatching { check(profileRepository.setDefaultProfile(profile.id)) { "Unable to set default profile." } }

                                result.onFailure { error ->
                                    errorMessage = error.message ?: "Failed to set default profile."
                                }

                                isLoading = false
                            }
                        },
                        onDelete = {
                            profileToDelete = profile
                        }
                    )
                }
            }

            // Shown below the fixed-height list, which keeps its 300dp height even when empty.
            if (profiles.isEmpty()) {
                Text(
                    text = "No profiles available.",
                    modifier = Modifier.padding(vertical = 16.dp),
                    color = ProfileMuted
                )
            }

            // The spacer and text are emitted only while a message is set, so the gap closes once
            // the error is cleared.
            errorMessage?.let { message ->
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = message,
                    color = ProfileRed,
                    fontSize = 13.sp
                )
            }

            Spacer(modifier = Modifier.height(18.dp))

            // Opening the dialog resets newProfileName first, so text typed in a cancelled attempt
            // does not reappear. The button is disabled while any action runs.
            Button(
                onClick = {
                    newProfileName = ""
                    showCreateDialog = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !isLoading,
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ProfilePurple,
                    contentColor = Color.White
                )
            ) {
                Text(
                    text = "Create aLIN TV Profile",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    // Tapping outside or pressing back closes the dialog only when no call is pending, matching
    // the disabled Cancel button.
    if (showCreateDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!isLoading) {
                    showCreateDialog = false
                }
            },
            title = { Text("Create Profile") },
            text = {
                Column {
                    Text("Enter a name for your new profile.", color = ProfileMuted)

                    Spacer(modifier = Modifier.height(12.dp))

                    // The field is single-line with word capitalization. It keeps the raw text,
                    // and trimming happens only when Create is pressed.
                    OutlinedTextField(
                        value = newProfileName,
                        onValueChange = { newProfileName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Profile name") },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words
                        ),
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = newProfileName.isNotBlank() && !isLoading,
                    onClick = {
                        // The name is taken once, before the coroutine starts.
                        val name = newProfileName.trim()
                        scope.launch {
                            // Confirm is enabled only for a non-blank name while idle, so the
                            // trimmed name is never empty. For example, "  Kids " is sent as
                            // "Kids".
                            isLoading = true
                            errorMessage = null

                            val result = runCatching {
                                profileRepository.createProfile(name = name).also {
                                    check(profileRepository.switchProfile(it.id)) { "Profile created, but switching failed." }
                                }
                            }

                            // On success the dialog closes, the new profile becomes the selection,
                            // and then the panel is dismissed. On failure the dialog stays open
                            // with the typed name while the error shows on the panel behind it.
                            result.onSuccess { createdProfile ->
                                showCreateDialog = false
                                onProfileSelected(createdProfile)
                                onDismiss()
                            }.onFailure { error ->
                                errorMessage = error.message ?: "Failed to create profile."
                            }

                            // This line runs after either outcome, so a failed create leaves the
                            // dialog usable for another try.
                            isLoading = false
                        }
                    }
                ) {
                    Text("Create")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !isLoading,
                    onClick = { showCreateDialog = false }
                ) {
                    Text("Cancel")
                }
            },
            containerColor = ProfileCard
        )
    }

    // The dialog captures the profile from profileToDelete, so the name shown and the id deleted
    // come from the same entity even if the list emits again.
    profileToDelete?.let { profile ->
        AlertDialog(
            onDismissRequest = {
                if (!isLoading) {
                    profileToDelete = null
                }
            },
            title = { Text("Delete Profile") },
            text = {
                Text(
                    text = "Are you sure you want to delete \"${profile.name}\"? Its profile data may also be deleted.",
                    color = ProfileMuted
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !isLoading,
                    onClick = {
                        scope.launch {
                            isLoading = true
                            errorMessage = null

                            // A successful deletion closes the dialog. The removed card disappears
                            // through the next list emission rather than through local state.
                            val result = runCatching { check(profileRepository.deleteProfile(profile.id)) { "Unable to delete this profile." } }

                            result.onSuccess {
                                profileToDelete = null

                                // When the deleted profile was the active one, the repository
                                // has made the default profile active, and it is reported as the
                                // new selection, or a failed lookup is shown as the error. The
                                // panel stays open in this path.
                                if (activeProfile?.id == profile.id) {
                                    runCatching { profileRepository.getActiveProfile() }
                                        .onSuccess { fallbackProfile ->
                                            onProfileSelected(fallbackProfile)
                                        }.onFailure { error ->
                                            errorMessage = error.message ?: "Failed to load the active profile."
                                        }
                                }
                            }.onFailure { error ->
                                errorMessage = error.message ?: "Failed to delete profile."
                            }

                            // This line runs after either outcome, so the busy flag is cleared
                            // whether or not the delete succeeded.
                            isLoading = false
                        }
                    }
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !isLoading,
                    onClick = { profileToDelete = null }
                ) {
                    Text("Cancel")
                }
            },
            containerColor = ProfileCard
        )
    }
}

/**
 * Draws one profile as a card whose whole surface uses dpadClickable with onClick. It holds no
 * state and only forwards its three callbacks, so busy checks stay with the caller.
 */
@Composable
private fun ProfileCardItem(
    profile: ProfileEntity,
    isActive: Boolean,
    onClick: () -> Unit,
    onSetDefault: () -> Unit,
    onDelete: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .dpadClickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isActive) {
                // The active card gets its own container color. All other cards use ProfileCard.
                Color(0xFF29203D)
            } else {
                ProfileCard
            }
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(
                            color = ProfilePurple.copy(alpha = 0.20f),
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The avatar letter is the uppercased first character of the name, or "?" for
                    // an empty name. For example, "anna" shows "A".
                    Text(
                        text = profile.name.firstOrNull()?.uppercase() ?: "?",
                        color = ProfilePurple,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.width(12.dp))

                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = profile.name,
                        color = ProfileText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(3.dp))
                    Text(
                        text = when {
                            // Active takes precedence over default, so an active default profile
                            // reads "Currently active".
                            isActive -> "Currently active"
                            profile.isDefault -> "Default profile"
                            else -> "ALIN TV Profile"
                        },
                        color = if (isActive) {
                            ProfilePurple
                        } else {
                            ProfileMuted
                        },
                        fontSize = 12.sp
                    )
                }

                // The badge repeats the active state next to the subtitle, in the same purple.
                if (isActive) {
                    Text(
                        text = "ACTIVE",
                        color = ProfilePurple,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Set-default is offered only for profiles that are not the default. Delete is
                // offered for every profile, including the default and active ones.
                if (!profile.isDefault) {
                    TextButton(onClick = onSetDefault) {
                        Text("Default")
                    }
                }

                TextButton(onClick = onDelete) {
                    Text("Delete")
                }
            }
        }
    }
}

/**
 * This palette is shared by the screen and the cards. The active card's container is the only
 * color written inline.
 */
private val ProfileBackground = Color(0xFF090910)
private val ProfileCard = Color(0xFF171522)
private val ProfilePurple = Color(0xFF9B5CFF)
private val ProfileText = Color(0xFFF5F2FF)
private val ProfileMuted = Color(0xFFAAA5B8)
private val ProfileRed = Color(0xFFFF5B6E)
