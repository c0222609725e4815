/*
 * Shows a modal dialog that checks the subscription as soon as it appears, showing a spinner until
 * the repository's validateSubscription returns, and then shows the result as a status card. Below
 * the card, two buttons run the backup and disaster-recovery routines on the same coroutine scope
 * and show the string each one returns. Three remembered state holders carry data from those
 * coroutines to the UI: the validation result, the loading flag and the log message. Each write to
 * them triggers a recomposition. A back press, an outside tap and the Close button all call
 * onDismiss, so the caller decides whether the dialog stays shown.
 */
package com.example.playertv.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.data.security.ActivationCodeSecurity
import com.example.playertv.data.security.ServerAccountStatus
import com.example.playertv.data.security.ServerValidationResult
import com.example.playertv.util.dpadClickable
import kotlinx.coroutines.launch

/**
 * These colors are private to this file. AdminRed fills the spinner and the Close button,
 * AdminLightRed marks the section headings and failing statuses, and AdminGreen marks ACTIVE, the
 * recovery button and the log text.
 */
private val AdminBg = Color(0xFF141414)
private val AdminCard = Color(0xFF202020)
private val AdminRed = Color(0xFFE50914)
private val AdminLightRed = Color(0xFFFF3B45)
private val AdminText = Color(0xFFFFFFFF)
private val AdminMuted = Color(0xFFB3B3B3)
private val AdminGreen = Color(0xFF46D369)
private val AdminBorder = Color(0xFF2E2E2E)

/**
 * Administration & Monitoring dialog showing the server subscription validation
 * together with backup and disaster recovery actions.
 */
@Composable
fun AdminMonitoringDialog(
    onDismiss: () -> Unit
) {
    // remember keeps these holders across recompositions but loses them when the dialog leaves
    // composition, so each reopening starts from loading and validates again.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This stays null until the repository answers; while it is null the status card is not drawn.
    val validationResult = remember { mutableStateOf<ServerValidationResult?>(null) }
    // It starts as true so that the very first frame already shows the spinner, before the
    // validation coroutine has had a chance to run.
    val isLoading = remember { mutableStateOf(true) }
    // An empty string means no log line; the check further down uses isNotBlank, so a message made
    // only of whitespace is hidden too.
    val logMessage = remember { mutableStateOf("") }
    val backup: () -> Unit = { scope.launch { runBackupAndLog(context, logMessage) } }
    val recovery: () -> Unit = { scope.launch { runRestoreAndLog(context, logMessage) } }

    // Keyed on Unit, this effect runs once each time the dialog enters composition, not on every
    // recomposition. The work itself runs in scope, which is cancelled when the dialog leaves
    // composition.
    LaunchedEffect(Unit) {
        scope.launch {
            // The result is stored before the loading flag is cleared, so when the non-loading
            // branch first composes it can already read the result.
            runSubscriptionValidation(context, isLoading, validationResult)
        }
    }

    // onDismissRequest fires for a back press or a tap outside the dialog. The body Column caps
    // its height at 500 dp and scrolls vertically, so longer content such as a long message or log
    // line stays reachable.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Administration & Monitoring",
                color = AdminText,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 500.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Developer & Administration tools for monitoring active subscriptions, server validation, backups, and anti-tampering verification.",
                    color = AdminMuted,
                    fontSize = 12.sp
                )

                HorizontalDivider(color = AdminBorder)

                // Validation Info Section
                Text(
                    text = "SERVER VALIDATION & TIMING",
                    color = AdminLightRed,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp
                )

                // While the flag is true, only the spinner row shows; the card and the null check
                // below are skipped.
                if (isLoading.value) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = AdminRed,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = "Verifying subscription against network time...",
                            color = AdminMuted,
                            fontSize = 12.sp
                        )
                    }
                } else {
                    // If loading has finished but the result is still null, the section stays
                    // empty under its heading and no card is drawn.
                    val result = validationResult.value
                    if (result != null) {
                        // One color drives both the status text and the card border, which uses it
                        // at half alpha. For example, EXPIRED gives AdminLightRed text and a
                        // translucent AdminLightRed outline. Any status not listed falls to
                        // AdminMuted.
                        val statusColor = when (result.status) {
                            ServerAccountStatus.ACTIVE -> AdminGreen
                            ServerAccountStatus.EXPIRED -> AdminLightRed
                            ServerAccountStatus.INVALID -> AdminLightRed
                            ServerAccountStatus.SERVER_ERROR -> Color(0xFFFFA000)
                            else -> AdminMuted
                        }

                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = AdminCard),
                            border = BorderStroke(1.dp, statusColor.copy(alpha = 0.5f))
                        ) {
                            Column(
                                modifier = Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text(text = "Server Status:", color = AdminMuted, fontSize = 12.sp)
                                    // The raw enum constant name is shown, so the label reads
                                    // exactly like ACTIVE or SERVER_ERROR.
                                    Text(text = result.status.name, color = statusColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text(text = "Plan Type:", color = AdminMuted, fontSize = 12.sp)
                                    Text(text = result.planName, color = AdminText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text(text = "Network Time:", color = AdminMuted, fontSize = 12.sp)
                                    // Network time and expiration date both pass through the same
                                    // ActivationCodeSecurity.formatDate call, so the two values
                                    // appear in the same format and can be compared at a glance.
                                    Text(text = ActivationCodeSecurity.formatDate(result.serverTimeMs), color = AdminText, fontSize = 12.sp)
                                }
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text(text = "Expiration Date:", color = AdminMuted, fontSize = 12.sp)
                                    Text(text = ActivationCodeSecurity.formatDate(result.expirationDateMs), color = AdminText, fontSize = 12.sp)
                                }
                                // The server's message is interpolated after a fixed "Message: "
                                // prefix and shown in smaller muted text.
                                Text(text = "Message: ${result.message}", color = AdminMuted, fontSize = 11.sp)
                            }
                        }
                    }
                }

                HorizontalDivider(color = AdminBorder)

                // Backup & Recovery Section
                Text(
                    text = "BACKUP & DISASTER RECOVERY",
                    color = AdminLightRed,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp
                )

                // Each button gets weight(1f), so the two split the row width equally, with 10 dp
                // between them.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        // The message replaces the previous log message, so pressing the button
                        // again, or pressing the other button, overwrites the text instead of
                        // adding to it.
                        onClick = backup,
                        modifier = Modifier.weight(1f).dpadClickable(onClick = backup),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = AdminLightRed
                        ),
                        border = BorderStroke(1.dp, AdminBorder)
                    ) {
                        Text(text = "Backup Records", fontSize = 11.sp)
                    }

                    OutlinedButton(
                        // Recovery writes into the same logMessage holder as backup, so only the
                        // outcome of whichever call finished last is shown.
                        onClick = recovery,
                        modifier = Modifier.weight(1f).dpadClickable(onClick = recovery),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = AdminGreen
                        ),
                        border = BorderStroke(1.dp, AdminBorder)
                    ) {
                        Text(text = "Run Recovery", fontSize = 11.sp)
                    }
                }

                // The log line is always drawn in AdminGreen, whatever text the backup or recovery
                // call returned.
                if (logMessage.value.isNotBlank()) {
                    Text(
                        text = logMessage.value,
                        color = AdminGreen,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onDismiss,
                modifier = Modifier.dpadClickable(onClick = onDismiss),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AdminRed,
                    contentColor = AdminText
                )
            ) {
                // Both the button's onClick and its dpadClickable modifier receive onDismiss, so
                // closing always goes back through the caller's callback.
                Text(text = "Close", fontWeight = FontWeight.Bold)
            }
        },
        containerColor = AdminBg
    )
}
