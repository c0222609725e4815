/*
 * Shows a full-screen modal update prompt built for remote-control navigation. The body switches
 * on the caller's UpdateUIState: action buttons while Idle, a progress bar and byte counts while
 * Downloading, a spinner while Verifying or Installing, and a retry button on Error. UpdateDialog
 * only reads its inputs and reports user choices through onUpdateNow and onLater, so the caller
 * owns every state change. One remembered FocusRequester is shared by whichever primary button is
 * on screen, and a LaunchedEffect moves focus to it when the state turns Idle or Error. Visible
 * labels go through tr, which picks one of four strings from the language code, and Arabic also
 * flips the layout to right-to-left.
 */
package com.example.playertv.update

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.playertv.R
import com.example.playertv.util.dpadClickable
import java.util.Locale

// Premium red and dark palette colors
private val DialogOverlayBg = Color(0xF2080808) // Almost black, slight transparency
/**
 * Colors are 0xAARRGGBB, so the FF top byte makes the card fully opaque, while the overlay above
 * uses F2 (242/255, about 95% alpha) and lets the screen behind show faintly.
 */
private val DialogCardBg = Color(0xFF121212) // Dark grey card background
private val DialogHeaderBg = Color(0xFF1A1A1A) // Header background
/**
 * The base red is reused at reduced alpha through copy(): 0.8 for the card border, 0.3 for the
 * notes border and 0.2 for the mandatory badge fill.
 */
private val DialogRed = Color(0xFFE50914) // Premium vibrant red
/**
 * Serves as the focused fill of the primary button, the focused border of any button, and the
 * accent text color.
 */
internal val DialogLightRed = Color(0xFFFF2E3B) // Light red accent
private val DialogText = Color(0xFFFFFFFF) // Pure white heading text
private val DialogMuted = Color(0xFFB3B3B3) // Soft grey muted text
private val DialogBorder = Color(0xFF2E2E2E) // Soft card border
/**
 * Darker than the card background, so the release-notes box reads as an inset panel.
 */
private val DialogNotesBg = Color(0xFF0A0A0A) // Deep release notes background

/**
 * isMandatory removes the Later button and blocks Back and dismiss, uiState picks the body shown
 * under the notes, and language selects both the label texts and the layout direction.
 */
@Composable
fun UpdateDialog(
    updateInfo: UpdateInfo,
    currentVersionName: String,
    currentVersionCode: Int,
    isMandatory: Boolean,
    uiState: UpdateUIState,
    language: String = "en",
    onUpdateNow: () -> Unit,
    onLater: () -> Unit
) {

    // Keyed on language, so it is recomputed only when the code changes. Any code that starts with
    // "ar" after lowercasing, such as "AR-eg", switches to RTL, while tr matches only the part
    // before a hyphen.
    val isArabic = remember(language) { language.lowercase().startsWith("ar") }
    // Remembered so the same requester survives recomposition. It is attached to UPDATE NOW in
    // Idle and to RETRY in Error, and only one of the two is composed at a time.
    val updateButtonFocusRequester = remember { FocusRequester() }

    // Auto-focus the "UPDATE NOW" button as soon as it's ready (ready or error state)
    LaunchedEffect(uiState) {
        // The effect restarts whenever uiState changes. Focus is requested only in the two states
        // that show a focusable button, because Downloading, Verifying and Installing have none.
        if (uiState is UpdateUIState.Idle || uiState is UpdateUIState.Error) {
            // requestFocus throws when no composed node holds the requester yet, and this catch
            // turns that case into a no-op instead of a crash.
            try {
                updateButtonFocusRequester.requestFocus()
            } catch (e: Exception) {
                // Ignore if not ready yet
            }
        }
    }

    // Standard Android TV Back button handler:
    // Back only dismisses an optional update while idle
    BackHandler(enabled = true) {
        // Only an optional update in the Idle state reaches onLater. A mandatory update, or one
        // that is downloading, verifying, installing or failed, gets no action from Back here.
        if (!isMandatory && (uiState is UpdateUIState.Idle)) {
            onLater()
        }
    }

    // Apply RTL layout direction for Arabic
    CompositionLocalProvider(
        LocalLayoutDirection provides if (isArabic) LayoutDirection.Rtl else LayoutDirection.Ltr
    ) {
        // Dialog applies the same optional-and-Idle rule through onDismissRequest and
        // dismissOnBackPress. Outside clicks never dismiss, and turning off the platform default
        // width lets the content fill the whole window.
        Dialog(
            onDismissRequest = {
                if (!isMandatory && (uiState is UpdateUIState.Idle)) {
                    onLater()
                }
            },
            properties = DialogProperties(
                dismissOnBackPress = !isMandatory && (uiState is UpdateUIState.Idle),
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            // Fills the dialog window with the translucent overlay and centres the card, and the
            // 16dp padding keeps the card away from the screen edges.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(DialogOverlayBg)
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                // Main Card, 540.dp wide
                Card(
                    modifier = Modifier
                        .width(540.dp)
                        .padding(horizontal = 8.dp, vertical = 0.dp),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = DialogCardBg),
                    border = BorderStroke(1.5.dp, DialogRed.copy(alpha = 0.8f))
                ) {
                    // All header, badge and message content is centred horizontally inside 24dp of
                    // padding, and the state views below fill the full width.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Card Header
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // Unspecified tint draws the drawable in its own colors instead of
                            // recoloring it with the content color.
                            Icon(
                                painter = painterResource(id = R.drawable.alin_tv_logo),
                                contentDescription = "NOVAPLAY",
                                modifier = Modifier.size(36.dp),
                                tint = androidx.compose.ui.graphics.Color.Unspecified
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(
                                text = "NOVAPLAY",
                                color = DialogText,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 1.5.sp
                            )
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        // Status Badges
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = if (isMandatory) DialogRed.copy(alpha = 0.2f) else DialogHeaderBg,
                            border = BorderStroke(1.dp, if (isMandatory) DialogRed else DialogBorder)
                        ) {
                            // RoundedCornerShape(50) is a percentage, so the badge is pill-shaped.
                            // Its fill and border turn red only when isMandatory is true.
                            Text(
                                text = "NEW VERSION AVAILABLE",
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                                color = DialogLightRed,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 1.sp
                            )
                        }

                        Spacer(modifier = Modifier.height(14.dp))

                        // Main detail strings
                        Text(
                            text = "A new version is available. Please update NOVAPLAY to continue using the application.",
                            color = DialogText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )

                        Spacer(modifier = Modifier.height(8.dp))

                        // Shows the version name exactly as passed in.
                        Text(
                            text = "Current version: $currentVersionName",
                            color = DialogMuted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )

                        Spacer(modifier = Modifier.height(18.dp))

                        // Release Notes Container (Single-colored background, no gradients)
                        if (updateInfo.releaseNotes.isNotBlank()) {
                            // The notes panel has a fixed 120dp height and holds a scrollable
                            // inner column, so long notes scroll inside it instead of stretching
                            // the card. Notes that are empty or only whitespace skip the panel and
                            // its 20dp spacer entirely.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(120.dp)
                                    .background(DialogNotesBg, RoundedCornerShape(12.dp))
                                    .border(1.dp, DialogRed.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                                    .padding(12.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // For example, language "fr" shows the French heading, and an
                                // unlisted code such as "de" falls back to English.
                                Text(
                                    text = tr(language, "WHAT'S NEW", "NOUVEAUTÉS", "NOVEDADES", "ما الجديد"),
                                    color = DialogLightRed,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    letterSpacing = 1.sp
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                // Scrollable space for notes
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .verticalScroll(rememberScrollState())
                                ) {
                                    // Release notes are shown verbatim from updateInfo, with no
                                    // translation.
                                    Text(
                                        text = updateInfo.releaseNotes,
                                        color = DialogText,
                                        fontSize = 13.sp,
                                        lineHeight = 18.sp
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.height(20.dp))
                        }

                        // Session state-based state views and buttons
                        when (uiState) {
                            is UpdateUIState.Idle -> {
                                // The Idle state is the only state that offers a choice between
                                // updating and postponing.
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // Action Buttons
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = if (isMandatory) Arrangement.Center else Arrangement.spacedBy(12.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // Hide "Later" button entirely on mandatory
                                        if (!isMandatory) {
                                            // Both button boxes use weight 1f, so an optional
                                            // update splits the row into two equal halves with a
                                            // 12dp gap. On a mandatory update the lone weighted
                                            // box takes the whole row.
                                            Box(
                                                modifier = Modifier.weight(1f),
                                                contentAlignment = Alignment.TopStart
                                            ) {
                                                UpdateButton(
                                                    text = tr(language, "LATER", "PLUS TARD", "MÁS TARDE", "لاحقاً"),
                                                    isPrimary = false,
                                                    focusRequester = null,
                                                    onClick = onLater
                                                )
                                            }
                                        }

                                        // This button carries the shared focus requester, so it
                                        // becomes the initial focus target when the dialog opens
                                        // in Idle.
                                        Box(
                                            modifier = Modifier.weight(1f),
                                            contentAlignment = Alignment.TopStart
                                        ) {
                                            UpdateButton(
                                                text = "UPDATE NOW",
                                                isPrimary = true,
                                                focusRequester = updateButtonFocusRequester,
                                                onClick = onUpdateNow
                                            )
                                        }
                                    }
                                }
                            }
                            is UpdateUIState.Downloading -> {
                                // The Downloading state shows a label and percentage row, a
                                // progress bar, and a size line when the total is known.
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text(
                                            text = tr(language, "Downloading update...", "Téléchargement...", "Descargando...", "جاري التحميل..."),
                                            color = DialogText,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        // progress is read as a 0 to 1 fraction. For example,
                                        // 0.456 × 100 = 45.6, and toInt truncates it to "45%".
                                        Text(
                                            text = "${(uiState.progress * 100).toInt()}%",
                                            color = DialogLightRed,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // The lambda form reads progress when drawing, so the bar
                                    // follows each new progress value the caller passes in.
                                    LinearProgressIndicator(
                                        progress = { uiState.progress },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(8.dp)
                                            .clip(RoundedCornerShape(4.dp)),
                                        color = DialogRed,
                                        trackColor = DialogHeaderBg
                                    )
                                    // The size line appears only when totalBytes is positive, so
                                    // an unknown size never shows "… / 0.0 MB".
                                    if (uiState.totalBytes > 0) {
                                        Spacer(modifier = Modifier.height(6.dp))
                                        // Converting to Float before dividing avoids integer
                                        // division. For example, 5,242,880 / 1,048,576 gives 5.0
                                        // MB.
                                        val downloadedMb = uiState.downloadedBytes.toFloat() / (1024f * 1024f)
                                        val totalMb = uiState.totalBytes.toFloat() / (1024f * 1024f)
                                        // Locale.US always uses a dot as the decimal separator,
                                        // for example "5.0 MB / 12.5 MB", even on devices whose
                                        // own locale would print a comma.
                                        Text(
                                            text = String.format(Locale.US, "%.1f MB / %.1f MB", downloadedMb, totalMb),
                                            color = DialogMuted,
                                            fontSize = 11.sp
                                        )
                                    }
                                }
                            }
                            is UpdateUIState.Verifying -> {
                                // Verifying shows only a spinner and a message, with no button and
                                // so no focus target.
                                Row(
                                    modifier = Modifier.padding(vertical = 10.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(24.dp),
                                        color = DialogRed,
                                        strokeWidth = 2.5.dp
                                    )
                                    Spacer(modifier = Modifier.width(12.dp))
                                    Text(
                                        text = tr(language, "Verifying package security & signature...", "Vérification de la sécurité du fichier...", "Verificando la seguridad del paquete...", "التحقق من الأمان والتوقيع الرقمي..."),
                                        color = DialogText,
                                        fontSize = 13.sp
                                    )
                                }
                            }
                            is UpdateUIState.Installing -> {
                                // Installing uses the same spinner layout as Verifying, with its
                                // own message.
                                Row(
                                    modifier = Modifier.padding(vertical = 10.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(24.dp),
                                        color = DialogRed,
                                        strokeWidth = 2.5.dp
                                    )
                                    Spacer(modifier = Modifier.width(12.dp))
                                    Text(
                                        text = tr(language, "Starting system installation...", "Lancement de l'installation...", "Iniciando instalación...", "بدء عملية التثبيت..."),
                                        color = DialogText,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                            is UpdateUIState.Error -> {
                                // Error offers the only way forward besides Back, which does
                                // nothing in this state.
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // The caller's message is shown as given, after a cross mark,
                                    // and wraps centred within the padding.
                                    Text(
                                        text = "❌ ${uiState.message}",
                                        modifier = Modifier.padding(horizontal = 8.dp),
                                        color = DialogLightRed,
                                        fontSize = 13.sp,
                                        textAlign = TextAlign.Center
                                    )
                                    Spacer(modifier = Modifier.height(16.dp))
                                    // Retry reuses onUpdateNow and the shared focus requester, so
                                    // entering Error moves focus straight onto this button.
                                    UpdateButton(
                                        text = tr(language, "RETRY DOWNLOAD", "RÉESSAYER", "REINTENTAR", "إعادة المحاولة"),
                                        isPrimary = true,
                                        focusRequester = updateButtonFocusRequester,
                                        onClick = onUpdateNow
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lowercases the code and keeps only the part before the first hyphen. For example, "fr-CA"
 * becomes "fr" and returns the French text, while "fr_FR" or "pt" fall through to English. Each
 * translation defaults to the English text when omitted.
 */
private fun tr(
    language: String,
    english: String,
    french: String = english,
    spanish: String = english,
    arabic: String = english
): String = when (language.lowercase().substringBefore("-")) {
    "fr" -> french
    "es" -> spanish
    "ar" -> arabic
    else -> english
}

/**
 * UpdateButton is a fixed-height, full-width button that signals focus by scaling up, changing
 * color and thickening its border. The primary style is red, and the secondary style is a dark
 * card color.
 */
@Composable
private fun UpdateButton(
    text: String,
    isPrimary: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit
) {
    // Local to each button instance and written only by onFocusChanged below, so each button
    // tracks its own focus.
    var isFocused by remember { mutableStateOf(false) }
    // Animates between 1.0 and 1.04, which grows a focused button by 4% instead of jumping
    // straight to the larger size.
    val scale by animateFloatAsState(if (isFocused) 1.04f else 1.0f, label = "button_scale")

    // For a primary button, focus lightens red to the light red. For a secondary button, focus
    // raises the card color to the header color.
    val bgColor = if (isPrimary) {
        if (isFocused) DialogLightRed else DialogRed
    } else {
        if (isFocused) DialogHeaderBg else DialogCardBg
    }

    // Focus overrides the style, so any focused button gets the light-red border. Unfocused, a
    // primary button has a red border and a secondary one a grey border.
    val borderColor = if (isFocused) DialogLightRed else if (isPrimary) DialogRed else DialogBorder

    // The requester is attached only when one is given, so the Later button is never the
    // programmatic focus target. isFocused drives the scale, the colors and the 2dp-versus-1dp
    // border, and the same onClick is passed to both Button and dpadClickable.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .scale(scale)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { isFocused = it.isFocused }
            .dpadClickable(
                onClick = onClick
            ),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = bgColor,
            contentColor = DialogText
        ),
        border = BorderStroke(if (isFocused) 2.dp else 1.dp, borderColor)
    ) {
        // Labels are drawn in white on every background, as set by contentColor above.
        Text(
            text = text,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.sp
        )
    }
}
