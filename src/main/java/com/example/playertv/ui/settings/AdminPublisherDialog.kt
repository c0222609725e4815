/*
 * Shows a modal form for writing an app update announcement. When the user confirms, it passes the
 * typed title and notes to AlinTvNotificationManager to post a notification. The composable
 * returns early while hidden. Otherwise it keeps six remembered values, binds each one to an input
 * control, and reads them only when the publish button is pressed. Every visible string is Arabic
 * or English depending on languageCode. Both buttons end by calling onClose, so the caller owns
 * the visible flag and must clear it there for the dialog to go away.
 */
package com.example.playertv.ui.settings

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.playertv.notification.AlinTvNotificationManager

/**
 * Draws the publisher form while visible is true. Arabic text is chosen only for the exact value
 * "ar", so values such as "AR" or "ar-EG" get English text.
 */
@Composable
fun AdminPublisherDialog(
    visible: Boolean,
    onClose: () -> Unit,
    languageCode: String = "ar"
) {
    // Returning before any remember call drops the remembered form state from composition while
    // the dialog is hidden. Reopening it therefore starts again from the default values, not from
    // the last edits.
    if (!visible) return

    // Read here because LocalContext is only available in composable scope. The publish click
    // lambda reuses this value for both the notification manager and the toast.
    val context = LocalContext.current
    // Each field holds the raw typed string with no parsing or checks. A version code with letters
    // in it, or an empty one, is accepted as it stands.
    var versionName by remember { mutableStateOf("2.3") }
    var versionCode by remember { mutableStateOf("10") }
    var apkUrl by remember { mutableStateOf("https://downloads.example/download/app_v2.3.apk") }
    // The default title and notes are picked from languageCode only when first remembered. If
    // languageCode changes while the dialog stays open, the labels switch language but these two
    // texts keep their original wording.
    var updateTitle by remember { mutableStateOf(if (languageCode == "ar") "تحديث جديد ALIN TV 2.3 متاح الآن" else "New ALIN TV 2.3 Update Available") }
    var releaseNotes by remember { mutableStateOf(if (languageCode == "ar") "إصدار جديد متاح بتحسينات فائقة للسرعة والأفلام والقنوات وتثبيت الترجمة." else "New version available with speed improvements, VOD updates, and subtitle fixes.") }
    // Sets the switch position and chooses the wording and colour of the label beside it.
    var isMandatory by remember { mutableStateOf(false) }

    // Tapping outside the dialog or pressing back calls the same onClose as the Cancel button,
    // leaving every entered value unread.
    Dialog(onDismissRequest = onClose) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF141414), // surface
            border = BorderStroke(1.5.dp, Color(0xFFE50914)) // accent
        ) {
            // Padding is applied before verticalScroll, so the 20 dp inset stays fixed around the
            // scrolling content. Scrolling keeps every field reachable when the form is taller
            // than the screen allows.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (languageCode == "ar") "📢 لوحة نشر التحديثات والإشعارات" else "📢 Publisher & Notification Panel",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = if (languageCode == "ar") "إدارة نشر الإصدارات وإرسال إشعارات FCM لجميع المشتركين" else "Publish app releases & broadcast FCM notifications to all subscribers",
                    color = Color(0xFF8E8E93), // dim
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(16.dp))

                // Both version fields take weight 1f, so they split the row width equally after
                // the 10 dp gap between them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedTextField(
                        value = versionName,
                        onValueChange = { versionName = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Version Name") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = Color(0xFFE50914),
                            unfocusedBorderColor = Color(0xFF333333)
                        )
                    )
                    OutlinedTextField(
                        value = versionCode,
                        onValueChange = { versionCode = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Version Code") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = Color(0xFFE50914),
                            unfocusedBorderColor = Color(0xFF333333)
                        )
                    )
                }
                Spacer(Modifier.height(10.dp))

                // singleLine keeps the URL on one line, so pressing enter does not insert a line
                // break into the address.
                OutlinedTextField(
                    value = apkUrl,
                    onValueChange = { apkUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("APK URL") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFFE50914),
                        unfocusedBorderColor = Color(0xFF333333)
                    )
                )
                Spacer(Modifier.height(10.dp))

                OutlinedTextField(
                    value = updateTitle,
                    onValueChange = { updateTitle = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Update Title") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFFE50914),
                        unfocusedBorderColor = Color(0xFF333333)
                    )
                )
                Spacer(Modifier.height(10.dp))

                // The height is fixed at 80 dp and singleLine is false, so longer notes wrap
                // within the field instead of making the dialog taller.
                OutlinedTextField(
                    value = releaseNotes,
                    onValueChange = { releaseNotes = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp),
                    label = { Text("Release Notes") },
                    singleLine = false,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFFE50914),
                        unfocusedBorderColor = Color(0xFF333333)
                    )
                )
                Spacer(Modifier.height(12.dp))

                // Both children are centred vertically, so the shorter label lines up with the
                // middle of the switch.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Toggling flips isMandatory. That recomposes the label below in red warning
                    // wording when on, or in white with the optional wording when off.
                    Switch(
                        checked = isMandatory,
                        onCheckedChange = { isMandatory = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color(0xFFE50914),
                            checkedTrackColor = Color(0xFF333333)
                        )
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = if (isMandatory) {
                            if (languageCode == "ar") "⚠️ تحديث إجباري مطلوب" else "⚠️ Mandatory Update Required"
                        } else {
                            if (languageCode == "ar") "ℹ️ تحديث اختياري عادي" else "ℹ️ Optional Update"
                        },
                        color = if (isMandatory) Color(0xFFFF3B45) else Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.height(20.dp))

                // The publish button has weight 1.5f against Cancel's 1f, so it gets 60% of the
                // width left after the gap. For example, with 300 dp left, Cancel is 120 dp and
                // publish is 180 dp.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Closes without reading any field, so all edits are lost once the caller
                    // hides the dialog.
                    Button(
                        onClick = onClose,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF2B2B2B),
                            contentColor = Color.White
                        )
                    ) {
                        Text(text = if (languageCode == "ar") "إلغاء" else "Cancel", fontSize = 12.sp)
                    }

                    // The lambda reads the state delegates when the button is clicked, so it sees
                    // the latest typed values. It fetches the manager with the captured context
                    // and passes it the title and notes. It then shows a long toast that includes
                    // the entered version name, and calls onClose last. If sendTestNotification
                    // throws, the toast and the close never happen and the dialog stays open.
                    Button(
                        onClick = {
                            val manager = AlinTvNotificationManager.getInstance(context)
                            // Posts a local test notification with the entered title and notes
                            manager.sendTestNotification(
                                context,
                                updateTitle,
                                releaseNotes,
                                apkUrl
                            )
                            
                            val actionText = if (languageCode == "ar") {
                                "تم نشر التحديث $versionName وإرسال الإشعارات لجميع المستخدمين بنجاح!"
                            } else {
                                "Release $versionName Published & FCM Notifications Broadcasted Successfully!"
                            }
                            
                            Toast.makeText(context, actionText, Toast.LENGTH_LONG).show()
                            onClose()
                        },
                        modifier = Modifier.weight(1.5f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFE50914),
                            contentColor = Color.White
                        )
                    ) {
                        // This uses a smaller 11 sp font than Cancel's 12 sp, which helps the
                        // longer bold label fit its share of the row.
                        Text(
                            text = if (languageCode == "ar") "🚀 نشر التحديث والإشعارات" else "🚀 Publish & Send FCM",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
