/*
 * Shows a full-screen profile picker that lists the profiles emitted by a ProfileManager flow,
 * activates the one the user clicks, and opens a dialog that creates a new profile and activates
 * it at once. A few remembered values tie the list, the buttons and the dialog together. isWorking
 * blocks repeat taps and disables actions while one coroutine runs, and errorMessage carries any
 * failure to whichever part is on screen. Both the select and create paths await
 * manager.selectProfile before calling onProfileSelected, so the callback fires only when
 * the selection succeeded. ProfileCard draws one row and highlights the profile whose
 * id matches the active profile.
 */
package com.example.playertv.profiles

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import com.example.playertv.util.dpadClickable
import kotlinx.coroutines.launch

/**
 * Palette used by both composables in this file.
 */
private val ProfileBackground = Color(0xFF080711)
private val ProfileSurface = Color(0xFF151222)
private val ProfileCard = Color(0xFF1D1830)
private val ProfilePurple = Color(0xFF9657F6)
private val ProfileLightPurple = Color(0xFFBD91FF)
private val ProfileWhite = Color.White
private val ProfileMuted = Color(0xFFAAA4B8)

/**
 * Hosts the picker and the create dialog; onBack is wired to the Back text button and the back
 * key, and onProfileSelected receives the chosen or newly created profile after activation.
 */
@Composable
fun ProfileSelectionScreen(
    manager: ProfileManager,
    onProfileSelected: (ProfileEntity) -> Unit,
    onBack: () -> Unit
) {
    // collectAsState starts from an empty list, so profiles stays empty until the flow's first
    // emission.
    val profiles by manager.observeProfiles().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    var showCreateDialog by remember { mutableStateOf(false) }
    var newProfileName by remember { mutableStateOf("") }
    // Single guard shared by the select and create coroutines; it is set before launch and cleared
    // in finally, so it resets whether the work succeeds or throws.
    var isWorking by remember { mutableStateOf(false) }
    // Null means nothing is shown. It is set on a blank name or a caught exception, and cleared by
    // typing, opening or cancelling the dialog, or starting a new action.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Read directly during composition rather than collected as state; the highlight uses whatever
    // this call returns at that composition.
    val currentProfile = manager.activeProfile

    BackHandler(enabled = true) {
        onBack()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ProfileBackground)
            .padding(24.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "NOVA PLAYER",
                color = ProfileLightPurple,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 4.sp
            )
            Spacer(Modifier.height(22.dp))
            Text(
                "Who's Watching?",
                color = ProfileWhite,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Choose your profile to continue",
                color = ProfileMuted,
                fontSize = 14.sp
            )

            Spacer(Modifier.height(28.dp))

            // Any empty list, including the initial value, shows only a progress indicator and no
            // cards.
            if (profiles.isEmpty()) {
                CircularProgressIndicator(color = ProfilePurple)
            } else {
                // weight(1f) gives the list the remaining height, so the error text and buttons
                // below it stay visible however many profiles there are.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Keying by id keeps each row's identity tied to its profile when the list
                    // changes or reorders.
                    items(profiles, key = { it.id }) { profile ->
                        val isActive = currentProfile?.id == profile.id
                        // isActive compares ids, so at most one card is highlighted, and none when
                        // there is no active profile.
                        ProfileCard(
                            profile = profile,
                            isActive = isActive,
                            onClick = {
                                if (isWorking) return@ProfileCard
                                errorMessage = null
                                isWorking = true
                                scope.launch {
                                    // onProfileSelected runs only after selectProfile succeeds.
                                    // If it fails or throws, the callback is skipped and the
                                    // message appears under the list.
                                    try {
                                        check(manager.selectProfile(profile)) { "Unable to select this profile." }
                                        onProfileSelected(profile)
                                    } catch (error: Exception) {
                                        // Exceptions without a message fall back to a fixed text,
                                        // so a failure never leaves the error area empty.
                                        errorMessage = error.message ?: "Unable to switch profile."
                                    } finally {
                                        // Runs on success and on failure alike, re-enabling the
                                        // cards and buttons.
                                        isWorking = false
                                    }
                                }
                            }
                        )
                    }
                }
            }

            // The same errorMessage is also drawn inside the dialog, so while the dialog is open a
            // message can appear in both places.
            errorMessage?.let {
                Spacer(Modifier.height(10.dp))
                Text(
                    it,
                    color = Color(0xFFFF7777),
                    fontSize = 13.sp
                )
            }

            Spacer(Modifier.height(18.dp))
            // Opening the dialog clears the last typed name and any error, so each creation starts
            // from an empty field.
            Button(
                onClick = {
                    newProfileName = ""
                    errorMessage = null
                    showCreateDialog = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !isWorking,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ProfilePurple,
                    contentColor = ProfileWhite
                )
            ) {
                Text("Add profile")
            }

            Spacer(Modifier.height(10.dp))
            TextButton(
                onClick = onBack,
                enabled = !isWorking
            ) {
                Text("Back")
            }
        }

        // Drawn after the Column inside the Box, so it sits on top of it. The actions themselves
        // are disabled through isWorking, not by this overlay.
        if (isWorking) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x55000000)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = ProfileLightPurple)
            }
        }
    }

    // The dialog sits outside the Box and is driven only by showCreateDialog.
    if (showCreateDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!isWorking) {
                    // Dismiss requests are ignored while isWorking is true, so the dialog cannot
                    // close while creation is running.
                    showCreateDialog = false
                }
            },
            confirmButton = {
                Button(
                    enabled = !isWorking,
                    onClick = {
                        val name = newProfileName.trim()
                        if (name.isBlank()) {
                            // The name is trimmed before the check. For example, "  Den " is saved
                            // as "Den", while "   " is blank, sets this message and launches
                            // nothing.
                            errorMessage = "Enter a profile name."
                            return@Button
                        }
                        if (isWorking) return@Button

                        isWorking = true
                        errorMessage = null
                        scope.launch {
                            try {
                                // Selection uses the returned entity. The field is cleared and
                                // the dialog closed only after both calls succeed.
                                val profile = manager.createProfile(name)
                                check(manager.selectProfile(profile)) { "Profile created, but could not be selected." }
                                newProfileName = ""
                                showCreateDialog = false
                                onProfileSelected(profile)
                            } catch (error: Exception) {
                                // On failure the dialog stays open with the typed name kept, so
                                // the user can retry or cancel.
                                errorMessage = error.message ?: "Unable to create profile."
                            } finally {
                                isWorking = false
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = ProfilePurple)
                ) {
                    Text("Create")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showCreateDialog = false
                        errorMessage = null
                    },
                    enabled = !isWorking
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("New profile") },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    // Each edit clears errorMessage, so a validation message disappears as soon as
                    // the user types.
                    OutlinedTextField(
                        value = newProfileName,
                        onValueChange = {
                            newProfileName = it
                            errorMessage = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Profile name") },
                        placeholder = { Text("Living room") },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words
                        ),
                        singleLine = true
                    )
                    // The dialog shows its own copy of the message, because it covers the error
                    // text on the screen behind it.
                    errorMessage?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = Color(0xFFFF7777), fontSize = 12.sp)
                    }
                }
            },
            containerColor = ProfileSurface
        )
    }
}

/**
 * Renders one profile row; the click is forwarded through dpadClickable, and isActive switches the
 * border, container colour, subtitle and trailing label together.
 */
@Composable
internal fun ProfileCard(
    profile: ProfileEntity,
    isActive: Boolean,
    onClick: () -> Unit
) {
    // The active card gets a 2.dp border in the accent colour; the others get 1.dp.
    val borderWidth = if (isActive) 2.dp else 1.dp
    val borderColor = if (isActive) ProfilePurple else Color(0xFF342B48)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(borderWidth, borderColor, RoundedCornerShape(18.dp))
            .dpadClickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = if (isActive) Color(0xFF29203E) else ProfileCard)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(54.dp),
                shape = CircleShape,
                color = ProfilePurple
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Shows the first character in upper case; for example, "den" shows "D". An
                    // empty name has no first character and shows "A".
                    Text(
                        text = profile.name.firstOrNull()?.uppercase() ?: "A",
                        color = ProfileWhite,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // weight(1f) lets the name column take the free width, which pushes the ACTIVE label
            // to the row's end.
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                Text(
                    profile.name,
                    color = ProfileWhite,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    if (isActive) "Currently selected" else "Select this profile",
                    color = ProfileMuted,
                    fontSize = 12.sp
                )
            }

            // Only the card for the active profile shows the label.
            if (isActive) {
                Text(
                    "ACTIVE",
                    color = ProfileLightPurple,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
