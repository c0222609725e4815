/*
 * Holds the player's shared constants and two stateless helpers. subtitleMimeType looks only at
 * the file name at the end of a subtitle URL's path and picks a MIME type from its extension,
 * defaulting to SubRip. playerText reduces a language tag to its primary subtag, picks that
 * language's label table, and falls back first to English and then to the key itself. Neither
 * helper keeps anything between calls, so callers need no setup and no particular call order.
 */
package com.example.playertv

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.example.playertv.data.epg.EpgProgram
import com.example.playertv.data.epg.EpgRepository
import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.ui.epg.EpgOverlayScreen
import com.example.playertv.ui.player.AspectRatioOption
import com.example.playertv.ui.player.SideChannelMenu
import com.example.playertv.ui.player.VideoSettingsDialog
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope

// Top-level declarations for the player: its key/value settings names, its
// colour values, a lookup that returns localised player labels with English
// as the fallback, and a function that maps a subtitle URL to its MIME type.

internal const val PLAYER_SETTINGS_PREFS = "alin_tv_settings"

/**
 * These are storage key names, separate from playerText's label keys even where the text is the
 * same, as with "subtitle_language".
 */
internal const val KEY_SUBTITLE_LANGUAGE = "subtitle_language"

internal const val KEY_AUDIO_LANGUAGE = "audio_language"

internal const val KEY_SUBTITLE_SIZE = "subtitle_size"

internal const val KEY_SUBTITLE_BACKGROUND = "subtitle_background"

internal const val KEY_SUBTITLE_POSITION = "subtitle_position"

/**
 * Cap on automatic reconnect attempts, kept as a plain Int constant.
 */
internal const val MAX_AUTO_RECONNECT_ATTEMPTS = 10

/** Seconds the next-episode panel counts down before the next episode plays. */
internal const val NEXT_EPISODE_COUNTDOWN_SECONDS = 10

/**
 * Picks the MIME type from the extension alone and never inspects the file's content.
 */
private fun subtitleMimeType(url: String): String {
    // Only the last path segment counts, so directories and the host never affect the result. A
    // URL with no path gives a null segment, which orEmpty turns into "" and sends to the SubRip
    // default.
    val cleanName = Uri.parse(url)
        .lastPathSegment
        ?.substringBefore("?")
        ?.lowercase()
        .orEmpty()
    // The first matching branch wins, and only the suffix is compared. For example, the path
    // "/subs/Movie.EN.VTT" gives the segment "Movie.EN.VTT", which lowercases to "movie.en.vtt"
    // and returns "text/vtt".
    return when {
        cleanName.endsWith(".vtt") -> "text/vtt"
        // Matching is case-insensitive because cleanName was lowercased without a locale, so
        // ".SRT" and ".srt" both land here.
        cleanName.endsWith(".srt") -> "application/x-subrip"
        // ASS and SSA share one MIME type, so either extension gives the same result.
        cleanName.endsWith(".ass") || cleanName.endsWith(".ssa") -> "text/x-ssa"
        // Any ".xml" file is treated as TTML, whatever its actual content.
        cleanName.endsWith(".ttml") || cleanName.endsWith(".xml") -> "application/ttml+xml"
        else -> "application/x-subrip"
    }
}

/**
 * Compose reads a Long literal as 0xAARRGGBB, so the leading FF makes this colour fully opaque.
 */
internal val PlayerBlue = Color(0xFF1B60F5)

internal val PlayerBlueLight = Color(0xFF00A8FF)

/**
 * Its alpha byte is below FF, so unlike the opaque colours here, content behind it partly shows
 * through.
 */
internal val PlayerBackground = Color(0xEE080808)

internal val PlayerGray = Color(0xFFB3B3B3)

/**
 * The result is never null: it returns the requested language's text, else the English text, else
 * the key string itself.
 */
internal fun playerText(key: String, language: String): String {
    // Lowercasing with Locale.ROOT keeps the result the same on every device locale, and cutting
    // at the first hyphen keeps only the primary subtag. For example, "FR-ca" becomes "fr". An
    // underscore tag such as "pt_BR" is not split, and an empty string stays empty, so both end up
    // using English.
    val lang = language.lowercase(Locale.ROOT).substringBefore("-")
    // This table holds the full set of keys. A key missing from another language's table is filled
    // from here. Some entries are fragments, such as "Playback will stop in" and "minutes.",
    // rather than whole sentences.
    val english = mapOf(
        "back" to "Back",
        "player_back" to "Back",
        "close" to "Close",
        "unsupported_video_format" to "This video format is not supported.",
        "provider_server_unavailable" to "The provider's server is unavailable.",
        "connection_problem" to "Connection problem. Check your network.",
        "settings" to "Settings",
        "portrait" to "Portrait",
        "landscape" to "Landscape",
        "player_settings" to "Player Settings",
        "audio_track" to "AUDIO TRACK",
        "auto_audio" to "Auto / Default audio",
        "no_audio" to "No additional audio tracks were detected.",
        "subtitle_language" to "SUBTITLE LANGUAGE",
        "subtitles_off" to "Off - Disable subtitles",
        "no_subtitles" to "No embedded subtitles detected.",
        "subtitle_appearance" to "SUBTITLE APPEARANCE",
        "text_size" to "Text size",
        "background_opacity" to "Background opacity",
        "subtitle_position" to "Subtitle vertical position",
        "saved_automatically" to "Changes are saved automatically.",
        "video_quality" to "VIDEO QUALITY",
        "auto_quality" to "Auto / Adaptive quality",
        "automatic_quality" to "Automatic quality",
        "playback_speed" to "PLAYBACK SPEED",
        "screen_size" to "SCREEN SIZE",
        "fit" to "Fit",
        "fill" to "Fill",
        "zoom" to "Zoom",
        "sleep_timer" to "SLEEP TIMER",
        "off" to "Off",
        "playback_will_stop" to "Playback will stop in",
        "minutes" to "minutes.",
        "done" to "Done",
        "playback_error" to "Playback Error",
        "retry" to "Retry",
        "go_back" to "Go Back",
        "connection_lost" to "Connection lost. Reconnecting",
        "unable_to_play" to "Unable to play this stream. Check your connection or source.",
        "empty_url" to "Stream URL is empty.",
        "load_error" to "Unable to load this stream. Please check the URL.",
        "previous" to "Previous",
        "next" to "Next",
        "play" to "Play",
        "pause" to "Pause",
        "live" to "LIVE",
        "live_streaming" to "Live streaming",
        "quality_timer_screen" to "Quality • Timer • Screen",
        "audio_subtitles_quality" to "Audio • Subtitles • Quality",
        "press_ok" to "Press OK to play or pause",
        "auto" to "Auto"
    )
    // "en" points at the same map as english, so an English lookup goes through the same path as
    // any other language. All these maps are built again on every call.
    val translations = mapOf(
        "en" to english,
        "fr" to mapOf(
            "back" to "Retour",
            "player_back" to "Retour",
            "close" to "Fermer",
            "unsupported_video_format" to "Ce format vidéo n'est pas pris en charge.",
            "provider_server_unavailable" to "Le serveur du fournisseur est indisponible.",
            "connection_problem" to "Problème de connexion. Vérifiez votre réseau.",
            "settings" to "Paramètres",
            "portrait" to "Portrait",
            "landscape" to "Paysage",
            "player_settings" to "Paramètres du lecteur",
            "audio_track" to "PISTE AUDIO",
            "auto_audio" to "Auto / Audio par défaut",
            "no_audio" to "Aucune autre piste audio détectée.",
            "subtitle_language" to "LANGUE DES SOUS-TITRES",
            "subtitles_off" to "Désactiver les sous-titres",
            "no_subtitles" to "Aucun sous-titre intégré détecté.",
            "subtitle_appearance" to "APPARENCE DES SOUS-TITRES",
            "text_size" to "Taille du texte",
            "background_opacity" to "Opacité de l'arrière-plan",
            "subtitle_position" to "Position verticale des sous-titres",
            "saved_automatically" to "Les modifications sont enregistrées automatiquement.",
            "video_quality" to "QUALITÉ VIDÉO",
            "auto_quality" to "Auto / Qualité adaptative",
            "automatic_quality" to "Qualité automatique",
            "playback_speed" to "VITESSE DE LECTURE",
            "screen_size" to "TAILLE DE L'ÉCRAN",
            "fit" to "Adapter",
            "fill" to "Remplir",
            "zoom" to "Zoom",
            "sleep_timer" to "MINUTEUR DE VEILLE",
            "off" to "Désactivé",
            "playback_will_stop" to "La lecture s'arrêtera dans",
            "minutes" to "minutes.",
            "done" to "Terminé",
            "playback_error" to "Erreur de lecture",
            "retry" to "Réessayer",
            "go_back" to "Retour",
            "connection_lost" to "Connexion perdue. Reconnexion",
            "unable_to_play" to "Impossible de lire ce flux. Vérifiez votre connexion ou votre source.",
            "empty_url" to "L'URL du flux est vide.",
            "load_error" to "Impossible de charger ce flux. Vérifiez l'URL.",
            "previous" to "Précédent",
            "next" to "Suivant",
            "play" to "Lire",
            "pause" to "Pause",
            "live" to "DIRECT",
            "live_streaming" to "Diffusion en direct",
            "quality_timer_screen" to "Qualité • Minuteur • Écran",
            "audio_subtitles_quality" to "Audio • Sous-titres • Qualité",
            "press_ok" to "Appuyez sur OK pour lire ou mettre en pause",
            "auto" to "Auto"
        ),
        "es" to mapOf(
            "back" to "Volver",
            "player_back" to "Volver",
            "close" to "Cerrar",
            "unsupported_video_format" to "Este formato de vídeo no es compatible.",
            "provider_server_unavailable" to "El servidor del proveedor no está disponible.",
            "connection_problem" to "Problema de conexión. Comprueba tu red.",
            "settings" to "Ajustes",
            "portrait" to "Vertical",
            "landscape" to "Horizontal",
            "player_settings" to "Ajustes del reproductor",
            "audio_track" to "PISTA DE AUDIO",
            "auto_audio" to "Auto / Audio predeterminado",
            "no_audio" to "No se detectaron otras pistas de audio.",
            "subtitle_language" to "IDIOMA DE SUBTÍTULOS",
            "subtitles_off" to "Desactivar subtítulos",
            "no_subtitles" to "No se detectaron subtítulos integrados.",
            "subtitle_appearance" to "APARIENCIA DE SUBTÍTULOS",
            "text_size" to "Tamaño del texto",
            "background_opacity" to "Opacidad del fondo",
            "subtitle_position" to "Posición vertical de subtítulos",
            "saved_automatically" to "Los cambios se guardan automáticamente.",
            "video_quality" to "CALIDAD DE VÍDEO",
            "auto_quality" to "Auto / Calidad adaptable",
            "automatic_quality" to "Calidad automática",
            "playback_speed" to "VELOCIDAD DE REPRODUCCIÓN",
            "screen_size" to "TAMAÑO DE PANTALLA",
            "fit" to "Ajustar",
            "fill" to "Rellenar",
            "zoom" to "Zoom",
            "sleep_timer" to "TEMPORIZADOR",
            "off" to "Desactivado",
            "playback_will_stop" to "La reproducción se detendrá en",
            "minutes" to "minutos.",
            "done" to "Listo",
            "playback_error" to "Error de reproducción",
            "retry" to "Reintentar",
            "go_back" to "Volver",
            "connection_lost" to "Conexión perdida. Reconectando",
            "unable_to_play" to "No se puede reproducir este flujo. Comprueba la conexión o la fuente.",
            "empty_url" to "La URL del flujo está vacía.",
            "load_error" to "No se pudo cargar el flujo. Comprueba la URL.",
            "previous" to "Anterior",
            "next" to "Siguiente",
            "play" to "Reproducir",
            "pause" to "Pausar",
            "live" to "EN DIRECTO",
            "live_streaming" to "Emisión en directo",
            "quality_timer_screen" to "Calidad • Temporizador • Pantalla",
            "audio_subtitles_quality" to "Audio • Subtítulos • Calidad",
            "press_ok" to "Pulsa OK para reproducir o pausar",
            "auto" to "Auto"
        ),
        "ar" to mapOf(
            "back" to "رجوع",
            "player_back" to "رجوع",
            "close" to "إغلاق",
            "unsupported_video_format" to "صيغة الفيديو هذه غير مدعومة.",
            "provider_server_unavailable" to "خادم المزود غير متاح.",
            "connection_problem" to "مشكلة في الاتصال. تحقق من الشبكة.",
            "settings" to "الإعدادات",
            "portrait" to "عمودي",
            "landscape" to "أفقي",
            "player_settings" to "إعدادات المشغل",
            "audio_track" to "المسار الصوتي",
            "auto_audio" to "تلقائي / الصوت الافتراضي",
            "no_audio" to "لم يتم العثور على مسارات صوت إضافية.",
            "subtitle_language" to "لغة الترجمة",
            "subtitles_off" to "إيقاف الترجمة",
            "no_subtitles" to "لم يتم العثور على ترجمة مدمجة.",
            "subtitle_appearance" to "مظهر الترجمة",
            "text_size" to "حجم النص",
            "background_opacity" to "شفافية الخلفية",
            "subtitle_position" to "موضع الترجمة العمودي",
            "saved_automatically" to "يتم حفظ التغييرات تلقائياً.",
            "video_quality" to "جودة الفيديو",
            "auto_quality" to "تلقائي / جودة متكيفة",
            "automatic_quality" to "الجودة التلقائية",
            "playback_speed" to "سرعة التشغيل",
            "screen_size" to "حجم الشاشة",
            "fit" to "ملاءمة",
            "fill" to "ملء",
            "zoom" to "تكبير",
            "sleep_timer" to "مؤقت النوم",
            "off" to "إيقاف",
            "playback_will_stop" to "سيتوقف التشغيل بعد",
            "minutes" to "دقيقة.",
            "done" to "تم",
            "playback_error" to "خطأ في التشغيل",
            "retry" to "إعادة المحاولة",
            "go_back" to "العودة",
            "connection_lost" to "انقطع الاتصال. إعادة الاتصال",
            "unable_to_play" to "تعذّر تشغيل البث. تحقق من الاتصال أو المصدر.",
            "empty_url" to "رابط البث فارغ.",
            "load_error" to "تعذّر تحميل البث. تحقق من الرابط.",
            "previous" to "السابق",
            "next" to "التالي",
            "play" to "تشغيل",
            "pause" to "إيقاف مؤقت",
            "live" to "مباشر",
            "live_streaming" to "بث مباشر",
            "quality_timer_screen" to "الجودة • المؤقت • الشاشة",
            "audio_subtitles_quality" to "الصوت • الترجمة • الجودة",
            "press_ok" to "اضغط موافق للتشغيل أو الإيقاف",
            "auto" to "تلقائي"
        )
    )
    // A language with no table here, such as "de", uses English for every label.
    val languageTexts = translations[lang] ?: english
    // For example, key "retry" with language "es-MX" reduces to "es" and returns "Reintentar". An
    // unknown key such as "foo" is missing from both maps, so the raw string "foo" is returned.
    return languageTexts[key] ?: english[key] ?: key
}


/*
 * Shows a prompt that asks whether to restart playback or continue from a saved position, with
 * text in Arabic or English. Either button seeks the ExoPlayer, writes the same position into the
 * shared currentPosition state, and then sets the shared showResumePrompt flag to false.
 */
@Composable
internal fun ResumePromptContent(
    languageCode: String,
    initialPositionMs: Long,
    exoPlayer: ExoPlayer,
    showResumePrompt: MutableState<Boolean>,
    currentPosition: MutableLongState
) {
    // The width of 360dp includes the 20dp padding on each side, so the content is 320dp wide.
    Column(
        modifier = Modifier.width(360.dp).padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only the code "ar" selects Arabic. Any other code, including an empty one, shows
        // English.
        Text(
            text = if (languageCode == "ar") "استكمال المشاهدة" else "Resume Playback",
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        // Both languages show the saved position as formatted by formatPlayerTime.
        Text(
            text = if (languageCode == "ar")
                "هل ترغب في استكمال المشاهدة عند (${formatPlayerTime(initialPositionMs)})؟"
            else "Would you like to resume watching at ${formatPlayerTime(initialPositionMs)}?",
            color = PlayerGray, fontSize = 13.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        // Both buttons have a weight of 1, so they share the row equally: (320 - 10) / 2 = 155dp
        // each.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Seeks to 0 and mirrors it in currentPosition, so the shown position matches at once.
            // If the seek throws, the exception is swallowed and the prompt still closes.
            Button(
                onClick = {
                    try { exoPlayer.seekTo(0L); currentPosition.longValue = 0L } catch (e: Exception) {}
                    showResumePrompt.value = false
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF222222), contentColor = Color.White)
            ) {
                Text(if (languageCode == "ar") "من البداية" else "From Beginning", fontSize = 12.sp)
            }
            // Same as the button above, but jumps to initialPositionMs.
            Button(
                onClick = {
                    try { exoPlayer.seekTo(initialPositionMs); currentPosition.longValue = initialPositionMs } catch (e: Exception) {}
                    showResumePrompt.value = false
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PlayerBlue, contentColor = Color.White)
            ) {
                Text(if (languageCode == "ar") "استكمال" else "Resume",
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}


/*
 * Cancel handlers mark the auto-play prompt's shared MutableState flag as cancelled through
 * setAutoPlayCancelled. Play-next handlers do the same, then call saveProgress and onNext in that
 * order. Labels show Arabic text only for the exact code "ar".
 */
// Click handlers and labels for the auto-play prompt's Cancel and Play Now buttons.
fun cancelAutoPlayFirst(isAutoPlayCancelled: MutableState<Boolean>) { setAutoPlayCancelled(isAutoPlayCancelled, true) }

/**
 * Same body as cancelAutoPlayFirst, so either button only sets the flag.
 */
fun cancelAutoPlaySecond(isAutoPlayCancelled: MutableState<Boolean>) { setAutoPlayCancelled(isAutoPlayCancelled, true) }

@Composable fun RowScope.CancelLabel(languageCode: String) { Text(if (languageCode == "ar") "إلغاء" else "Cancel", fontSize = 11.sp) }

/**
 * The flag is set before onNext, and saveProgress runs before onNext switches items.
 */
fun cancelAndPlayNext(saveProgress: () -> Unit, onNext: () -> Unit, isAutoPlayCancelled: MutableState<Boolean>) { setAutoPlayCancelled(isAutoPlayCancelled, true); saveProgress(); onNext() }

fun playNextAfterCancel(saveProgress: () -> Unit, onNext: () -> Unit, isAutoPlayCancelled: MutableState<Boolean>) { setAutoPlayCancelled(isAutoPlayCancelled, true); saveProgress(); onNext() }

/**
 * Any other code, including an empty one, gets the English label.
 */
@Composable fun RowScope.PlayNowLabel(languageCode: String) { Text(if (languageCode == "ar") "تشغيل الآن" else "Play Now", fontSize = 11.sp, fontWeight = FontWeight.Bold) }


/*
 * Renders the player's on-screen controls as a Compose overlay over a shared ExoPlayer and a set
 * of state holders owned by the caller. PlayerOverlay keeps almost no state of its own: it reads
 * and writes the MutableState objects it is given, so every press is visible to the caller.
 * Transport actions call saveProgress, set showControls and increment interactionKey. Flags such
 * as showSideMenu, showEpgOverlay and showVideoSettingsDialog open the menus composed after the
 * main Box. Retry is expressed only by resetting reconnect state and incrementing retryCount, so
 * the actual reconnection belongs to whoever observes that counter.
 */
// Overlay drawn over the video while the controls are visible: top bar,
// transport buttons, progress and bottom action rows, side channel menu,
// EPG overlay, settings dialogs and the playback error panel.

/**
 * PlayerWhite is internal so other files in the module can share it.
 */
internal val PlayerWhite = Color.White

/**
 * Declared as an extension on AnimatedVisibilityScope, so it can only be called inside an
 * AnimatedVisibility content block. Apart from the remembered EPG lookup, every value it changes
 * lives in a parameter supplied by the caller.
 */
@Composable
fun AnimatedVisibilityScope.PlayerOverlay(
    allChannels: List<TVChannel>,
    streamUrl: String,
    favoriteUrls: Set<String>,
    recentChannels: List<TVChannel>,
    onSelectChannel: (TVChannel) -> Unit,
    currentChannel: TVChannel?,
    exoPlayer: ExoPlayer,
    isLive: Boolean,
    scope: CoroutineScope,
    context: Context,
    channelName: String,
    isControlsLocked: MutableState<Boolean>,
    handleBack: () -> Unit,
    t: (String) -> String,
    showSideMenu: MutableState<Boolean>,
    showEpgOverlay: MutableState<Boolean>,
    showVideoSettingsDialog: MutableState<Boolean>,
    onPrevious: (() -> Unit)?,
    saveProgress: () -> Unit,
    onNext: (() -> Unit)?,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState,
    videoDuration: MutableLongState,
    playerError: MutableState<String?>,
    reconnectAttempts: MutableIntState,
    reconnectMessage: MutableState<String?>,
    retryCount: MutableIntState,
    isPlaying: MutableState<Boolean>,
    isScrubbing: MutableState<Boolean>,
    scrubPosition: MutableFloatState,
    currentPosition: MutableLongState,
    languageCode: String,
    onToggleFavorite: ((TVChannel) -> Unit)?,
    activity: Activity,
    isFullscreenMode: MutableState<Boolean>,
    currentAspectRatioOption: MutableState<AspectRatioOption>,
    showSettings: MutableState<Boolean>,
    preferredAudioLanguage: MutableState<String>,
    playerPreferences: SharedPreferences,
    audioOptions: List<PlayerTrackOption>,
    preferredSubtitleLanguage: MutableState<String>,
    subtitleOptions: List<PlayerTrackOption>,
    subtitleTextSize: MutableFloatState,
    subtitleBackgroundAlpha: MutableFloatState,
    subtitlePosition: MutableFloatState,
    videoOptions: List<PlayerTrackOption>,
    tracksRevision: MutableIntState,
    playbackSpeed: MutableFloatState,
    aspectRatioMode: MutableIntState,
    sleepTimerMinutes: MutableIntState
) {
    // Scrim over the whole video, with every control in this Box aligned to its edges or centre.
    // The side menu, EPG overlay, dialogs and error panel are emitted after this Box, so they draw
    // on top of it.
    Box(modifier = Modifier.fillMaxSize().background(Color(0x55000000))) {
        // ── Top Bar (hidden when locked) ────────────────────────────────────
        if (isControlsLocked.value) {
            // Centered lock button when locked
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 20.dp),
                shape = CircleShape,
                color = PlayerBlue
            ) {
                // Unlocking only clears the flag. The next recomposition takes the else branch and
                // brings back the top bar, transport row and bottom panel.
                IconButton(onClick = { isControlsLocked.value = false }) {
                    Icon(
                        Icons.Default.Lock,
                        contentDescription = "Unlock",
                        tint = Color.White
                    )
                }
            }
        } else {
            // statusBarsPadding keeps the back button and title below the status bar when the
            // system bars are visible.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(shape = CircleShape, color = PlayerBackground) {
                    // Back is delegated to the caller's handleBack; the error panel reuses the
                    // same callback.
                    IconButton(onClick = handleBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t("player_back"), tint = Color.White)
                    }
                }
                // weight(1f) gives the title column the space left after the fixed-size buttons.
                // Together with maxLines = 1, this stops a long channel name from pushing the
                // buttons off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = channelName,
                        color = PlayerWhite,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Keyed on currentChannel and its cached schedule, so the repository is queried
                    // again only when the channel changes or its guide has been fetched.
                    val nowPlaying: EpgProgram? = remember(currentChannel, EpgRepository.getCachedSchedule(currentChannel?.tvgId)) {
                        EpgRepository.getCurrentProgram(currentChannel?.tvgId)
                    }
                    // When no current programme is found, the NOW line is simply left out.
                    if (nowPlaying != null) {
                        Text(
                            text = "NOW: ${nowPlaying.title}",
                            color = PlayerBlueLight,
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                    }
                }

                // Live TV buttons
                if (isLive) {
                    // These shortcuts exist only when isLive is true. Each one just raises the
                    // flag that SideChannelMenu or EpgOverlayScreen reads further down.
                    IconButton(onClick = { showSideMenu.value = true }) {
                        Icon(Icons.Default.List, contentDescription = "Channels", tint = Color.White)
                    }
                    IconButton(onClick = { showEpgOverlay.value = true }) {
                        Icon(Icons.Default.Tv, contentDescription = "EPG Guide", tint = Color.White)
                    }
                }

                // Settings / tracks
                IconButton(onClick = { showVideoSettingsDialog.value = true }) {
                    // This opens VideoSettingsDialog, not the AlertDialog guarded by showSettings.
                    Icon(Icons.Default.Settings, contentDescription = "Settings", tint = Color.White)
                }

                // Lock button
                IconButton(onClick = { isControlsLocked.value = true }) {
                    // Locking swaps the whole control set for the single centred unlock button on
                    // the next recomposition.
                    Icon(Icons.Default.LockOpen, contentDescription = "Lock", tint = Color.White)
                }
            }

            // Transport controls in the center of the screen
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Previous and next appear only when the caller supplies a callback. Progress is
                // saved before switching so the outgoing item's position is recorded first. The
                // press then sets showControls and increments interactionKey, giving observers a
                // new key value on every press.
                if (onPrevious != null) {
                    IconButton(
                        onClick = {
                            saveProgress()
                            onPrevious()
                            showControls.value = true
                            interactionKey.intValue++
                        },
                        modifier = Modifier.size(52.dp)
                    ) {
                        Icon(Icons.Default.SkipPrevious, contentDescription = "Previous", tint = Color.White)
                    }
                }
                if (!isLive) {
                    IconButton(
                        onClick = {
                            if (!isLive) {
                                // Rewinds ten seconds, clamped at zero. For example, at 4,000 ms
                                // the target is max(-6,000, 0) = 0, so the seek goes to the start
                                // rather than to a negative position.
                                exoPlayer.seekTo(max(exoPlayer.currentPosition - 10_000L, 0L))
                            }
                            showControls.value = true
                            interactionKey.intValue++
                        },
                        modifier = Modifier.size(54.dp)
                    ) {
                        Icon(Icons.Default.Replay10, contentDescription = "Rewind", tint = Color.White)
                    }
                }
                // The branch taken follows exoPlayer.isPlaying at click time, while the icon and
                // its description follow isPlaying.value, the caller's mirrored copy.
                FilledIconButton(
                    onClick = {
                        if (exoPlayer.isPlaying) {
                            // Progress is saved right after pausing, so the stored point matches
                            // where playback actually stopped.
                            exoPlayer.pause()
                            saveProgress()
                        } else {
                            // Pressing play while an error is set also counts as a retry. It
                            // clears the error, resets the reconnect counter and message, and
                            // increments retryCount, the same steps the Retry button takes plus
                            // clearing playerError.
                            if (playerError.value != null) {
                                playerError.value = null
                                reconnectAttempts.intValue = 0
                                reconnectMessage.value = null
                                retryCount.intValue++
                            }
                            // play() runs in both cases, after any retry state has been reset.
                            exoPlayer.play()
                        }
                        showControls.value = true
                        interactionKey.intValue++
                    },
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = PlayerBlue,
                        contentColor = Color.White
                    )
                ) {
                    Icon(
                        if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (isPlaying.value) t("pause") else t("play")
                    )
                }
                if (!isLive) {
                    IconButton(
                        onClick = {
                            if (!isLive) {
                                // The forward seek is clamped to the duration only when the
                                // duration is known (positive). At 95,000 ms of a 100,000 ms
                                // video, the target 105,000 becomes 100,000. With a duration of 0,
                                // the unclamped target goes straight to seekTo.
                                val target = exoPlayer.currentPosition + 10_000L
                                exoPlayer.seekTo(
                                    if (videoDuration.longValue > 0L) target.coerceAtMost(videoDuration.longValue) else target
                                )
                            }
                            showControls.value = true
                            interactionKey.intValue++
                        },
                        modifier = Modifier.size(54.dp)
                    ) {
                        Icon(Icons.Default.Forward10, contentDescription = "Forward", tint = Color.White)
                    }
                }
                if (onNext != null) {
                    IconButton(
                        onClick = {
                            saveProgress()
                            onNext()
                            showControls.value = true
                            interactionKey.intValue++
                        },
                        modifier = Modifier.size(52.dp)
                    ) {
                        Icon(Icons.Default.SkipNext, contentDescription = "Next", tint = Color.White)
                    }
                }
            }

            // Bottom panel holding the seek bar and the action row. navigationBarsPadding keeps it
            // clear of the navigation bar, and the backdrop sits inside that padding.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .background(PlayerBackground)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Time labels and the slider appear only for on-demand content with a positive
                // duration. This also keeps the slider's range from collapsing to 0f..0f.
                if (!isLive && videoDuration.longValue > 0L) {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // While dragging, the label shows scrubPosition instead of the player
                        // position, previewing the target time before any seek happens.
                        val displayPosition = if (isScrubbing.value) scrubPosition.floatValue.toLong() else currentPosition.longValue
                        Text(text = "${formatPlayerTime(displayPosition)} / ${formatPlayerTime(videoDuration.longValue)}", color = PlayerWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // Remaining time is floored at zero. A position of 61,000 ms in a 60,000
                        // ms video yields 0 rather than -1,000.
                        val remaining = max(videoDuration.longValue - currentPosition.longValue, 0L)
                        Text(text = "-${formatPlayerTime(remaining)}", color = PlayerGray, fontSize = 11.sp)
                    }
                    Spacer(modifier = Modifier.height(2.dp))
                    // Uses the same scrub-or-player choice as the label. coerceIn then keeps the
                    // value inside valueRange even if the position read from the player falls
                    // outside 0..duration.
                    val sliderValue = if (isScrubbing.value) scrubPosition.floatValue else currentPosition.longValue.toFloat()
                    // Dragging only updates scrubPosition and sets isScrubbing; the player is
                    // sought once, in onValueChangeFinished. That callback also copies the target
                    // into currentPosition, so the thumb does not fall back to the old position
                    // before the next update arrives. It then clears isScrubbing and saves
                    // progress.
                    Slider(
                        value = sliderValue.coerceIn(0f, videoDuration.longValue.toFloat()),
                        onValueChange = { scrubPosition.floatValue = it; isScrubbing.value = true },
                        valueRange = 0f..videoDuration.longValue.toFloat(),
                        onValueChangeFinished = {
                            exoPlayer.seekTo(scrubPosition.floatValue.toLong())
                            currentPosition.longValue = scrubPosition.floatValue.toLong()
                            isScrubbing.value = false
                            saveProgress()
                        },
                        colors = SliderDefaults.colors(thumbColor = PlayerBlueLight, activeTrackColor = PlayerBlue, inactiveTrackColor = Color.Gray)
                    )
                }
                // Lower action row, split into a left group of text buttons and a right group with
                // the favourite toggle, channel chip and fullscreen toggle.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // Live TV specific bottom row buttons: Channel List / EPG
                        if (isLive) {
                            // For live streams, the bottom row repeats the top bar's channel-list
                            // and EPG shortcuts, setting the same two flags.
                            TextButton(onClick = { showSideMenu.value = true }) {
                                ChannelsLabel(languageCode)
                            }
                            TextButton(onClick = { showEpgOverlay.value = true }) {
                                Text(text = "EPG")
                            }
                        }
                        // Shown for every stream type; raises the same flag as the top bar's
                        // settings icon.
                        TextButton(onClick = { showVideoSettingsDialog.value = true }) {
                            SubtitlesAndTracksLabel(languageCode, this)
                        }
                        settingsButton(showSettings, t)
                    }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The favourite toggle needs both a channel and a callback. Its icon is
                        // filled when the channel's url is in favoriteUrls, so it changes after a
                        // click only once the caller updates that set.
                        if (currentChannel != null && onToggleFavorite != null) {
                            IconButton(onClick = { onToggleFavorite(currentChannel) }) {
                                Icon(
                                    if (currentChannel.url in favoriteUrls) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                    contentDescription = "Favorite",
                                    tint = PlayerBlueLight
                                )
                            }
                        }
                        Surface(shape = RoundedCornerShape(4.dp), color = PlayerBlue) {
                            // Falls back to an empty label when there is no current channel.
                            Text(text = currentChannel?.name ?: "", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = PlayerWhite, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
                        }
                        Spacer(modifier = Modifier.width(6.dp))
                        // Flips the caller's flag first, then hides or shows the system bars
                        // through the window's insets controller to match the new value. This
                        // keeps the flag and the bars in step on every click.
                        IconButton(onClick = {
                            isFullscreenMode.value = !isFullscreenMode.value
                            val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                            if (isFullscreenMode.value) {
                                controller.hide(WindowInsetsCompat.Type.systemBars())
                            } else {
                                controller.show(WindowInsetsCompat.Type.systemBars())
                            }
                        }) {
                            Icon(if (isFullscreenMode.value) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, contentDescription = "Fullscreen", tint = Color.White)
                        }
                    }
                }
            }
        }
    }

    // The side menu is always composed and gets the visibility flag as its first argument. Picking
    // a channel forwards it to onSelectChannel and then closes the menu. Dismissing closes it
    // without a selection.
    SideChannelMenu(
        showSideMenu.value,
        allChannels,
        streamUrl,
        favoriteUrls,
        recentChannels,
        { channel ->
            onSelectChannel(channel)
            showSideMenu.value = false
        },
        { showSideMenu.value = false }
    )

    // Choosing a channel from the EPG overlay forwards it but leaves showEpgOverlay unchanged;
    // only the dismiss callback clears that flag.
    EpgOverlayScreen(
        showEpgOverlay.value,
        currentChannel,
        allChannels,
        { channel -> onSelectChannel(channel) },
        { showEpgOverlay.value = false }
    )

    // The external subtitle search and language choice are only offered for on-demand content
    val onSearchSubtitles: (() -> Unit)? = if (!isLive) {
        { applyPreferredSubtitle(scope, context, streamUrl, channelName, exoPlayer) }
    } else null
    // Both lambdas capture the current scope, context, stream URL, channel name and player when
    // the overlay composes. They are passed to VideoSettingsDialog as nullable callbacks.
    val onSubtitleSelected: ((SubtitleLanguage) -> Unit)? = if (!isLive) {
        { language -> saveAndApplySubtitleLanguage(context, scope, streamUrl, channelName, exoPlayer, language) }
    } else null

    // Picking an aspect-ratio option only stores it in currentAspectRatioOption. Applying it to
    // the video is left to whoever reads that state.
    VideoSettingsDialog(
        showVideoSettingsDialog.value,
        exoPlayer,
        isLive,
        currentAspectRatioOption.value,
        { option -> currentAspectRatioOption.value = option },
        onSearchSubtitles,
        onSubtitleSelected,
        { showVideoSettingsDialog.value = false }
    )

    // A second settings dialog, separate from VideoSettingsDialog and governed by showSettings.
    // Both the close button and an outside dismiss only clear the flag. No values are read back
    // here, because PlayerSettingsContent is handed the state holders and preferences directly.
    if (showSettings.value) {
        AlertDialog(
            onDismissRequest = { showSettings.value = false },
            confirmButton = {
                TextButton(onClick = { showSettings.value = false }) {
                    Text(text = t("close"))
                }
            },
            title = { Text(text = t("player_settings")) },
            text = {
                PlayerSettingsContent(
                    isLive,
                    t,
                    exoPlayer,
                    preferredAudioLanguage,
                    playerPreferences,
                    audioOptions,
                    preferredSubtitleLanguage,
                    subtitleOptions,
                    subtitleTextSize,
                    subtitleBackgroundAlpha,
                    subtitlePosition,
                    videoOptions,
                    tracksRevision,
                    playbackSpeed,
                    aspectRatioMode,
                    sleepTimerMinutes
                )
            },
            containerColor = PlayerBackground,
            titleContentColor = PlayerWhite,
            textContentColor = PlayerWhite
        )
    }

    // The error panel is composed last and fills the screen, so it covers the controls and dialogs
    // emitted before it whenever playerError holds a message.
    if (playerError.value != null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF080808))
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = t("playback_error"),
                color = PlayerWhite,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Shows the stored error message itself, with unable_to_play as the fallback text.
            Text(
                text = playerError.value ?: t("unable_to_play"),
                color = PlayerGray
            )
            Spacer(modifier = Modifier.height(20.dp))
            // Retry resets the reconnect counter and message and increments retryCount. It leaves
            // playerError as it is, so the panel stays until something else clears that value.
            Button(
                onClick = {
                    reconnectAttempts.intValue = 0
                    reconnectMessage.value = null
                    retryCount.intValue++
                },
                colors = ButtonDefaults.buttonColors(containerColor = PlayerBlue, contentColor = Color.White)
            ) {
                Text(text = t("retry"))
            }
            // Leaves the player through the same handleBack used by the top bar's back button.
            TextButton(onClick = handleBack) {
                Text(text = t("back"))
            }
        }
    }
}


/*
 * Builds the small pieces of the TV player's controls: a banner that unlocks locked controls, back
 * and play/pause icons with translated descriptions, and a channels label. The click handlers own
 * no state; they take Compose state holders from the caller and write into them. The previous and
 * next handlers show the controls and bump an interaction counter before acting. Scrubbing takes
 * two calls: onScrubChange records the slider value, and onScrubFinished later seeks the ExoPlayer
 * to it.
 */

@Composable
private fun ControlsLockedBanner(isControlsLocked: MutableState<Boolean>) {
    // Clicking the banner unlocks the controls
    Row(
        modifier =
            Modifier
                .clickable { isControlsLocked.value = false }
                .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the text beside it already says what the banner does.
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = PlayerWhite,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Controls Locked - Click to unlock",
            color = PlayerWhite,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun BackButton(
    handleBack: () -> Unit,
    t: (String) -> String,
) {
    // The screen's back handler runs directly on click, with no other steps first.
    IconButton(onClick = handleBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = t("back"),
            tint = PlayerWhite,
        )
    }
}

@Composable
private fun PlayPauseIcon(
    t: (String) -> String,
    isPlaying: MutableState<Boolean>,
) {
    // The icon shows the action a tap would take: Pause while playing, PlayArrow otherwise.
    val vector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow
    // The translation key follows the same choice as the icon, so the spoken description matches
    // what is drawn.
    val s = if (isPlaying.value) "pause" else "play"
    Icon(
        imageVector = vector,
        contentDescription = t(s),
        modifier = Modifier.size(42.dp),
    )
}

@Composable
internal fun RowScope.ChannelsLabel(languageCode: String) {
    Icon(
        imageVector = Icons.Filled.Menu,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = PlayerBlueLight,
    )
    Spacer(modifier = Modifier.width(4.dp))
    // Only the exact code "ar" gives the Arabic label; any other code gives "Channels".
    Text(
        text = if (languageCode == "ar") "القنوات" else "Channels",
        color = PlayerWhite,
        fontSize = 12.sp,
    )
}

/**
 * Each of these helpers only sets its flag to true and never clears it, so calling one on a flag
 * that is already true changes nothing.
 */
private fun MutableState<Boolean>.openSideMenuFromMenu() {
    value = true
}

private fun MutableState<Boolean>.openEpgOverlayFromMenu() {
    value = true
}

private fun MutableState<Boolean>.openVideoSettingsFromMenu() {
    value = true
}

private fun MutableState<Boolean>.openSideMenu() {
    value = true
}

private fun MutableState<Boolean>.openEpgOverlay() {
    value = true
}

private fun MutableState<Boolean>.openVideoSettings() {
    value = true
}

private fun MutableState<Boolean>.lockControls() {
    value = true
}

private fun onPreviousClicked(
    saveProgress: () -> Unit,
    onPrevious: () -> Unit,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState,
) {
    // Showing the controls before switching keeps them visible through the change of item.
    showControls.value = true
    // Incrementing always yields a new value, so anything keyed on it sees a change even when
    // showControls was already true.
    interactionKey.intValue++
    saveProgress()
    // Progress is saved first, so it is recorded while the current item is still the one loaded.
    onPrevious()
}

private fun onNextClicked(
    saveProgress: () -> Unit,
    onNext: () -> Unit,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState,
) {
    showControls.value = true
    interactionKey.intValue++
    saveProgress()
    onNext()
}

private fun seekBackwardClicked(
    isLive: Boolean,
    exoPlayer: ExoPlayer,
    videoDuration: MutableLongState,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState,
) {
    // Passes every argument through unchanged and in the same order.
    seekBackward(isLive, exoPlayer, videoDuration, showControls, interactionKey)
}

private fun seekForwardClicked(
    isLive: Boolean,
    exoPlayer: ExoPlayer,
    videoDuration: MutableLongState,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState,
) {
    seekForward(isLive, exoPlayer, videoDuration, showControls, interactionKey)
}

private fun togglePlaybackClicked(
    exoPlayer: ExoPlayer,
    saveProgress: () -> Unit,
    playerError: MutableState<String?>,
    reconnectAttempts: MutableIntState,
    reconnectMessage: MutableState<String?>,
    retryCount: MutableIntState,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState,
) {
    // Passes all eight arguments through unchanged and in the same order.
    togglePlayback(
        exoPlayer,
        saveProgress,
        playerError,
        reconnectAttempts,
        reconnectMessage,
        retryCount,
        showControls,
        interactionKey,
    )
}

private fun onScrubChange(
    scrubPosition: MutableFloatState,
    isScrubbing: MutableState<Boolean>,
    it: Float,
) {
    // The raw float is kept; it is only turned into a position when the user releases the slider.
    scrubPosition.floatValue = it
    isScrubbing.value = true
}

// Seeks to the scrubbed position once the user releases the slider
private fun onScrubFinished(
    exoPlayer: ExoPlayer,
    saveProgress: () -> Unit,
    scrubPosition: MutableFloatState,
    currentPosition: MutableLongState,
    isScrubbing: MutableState<Boolean>,
) {
    // toLong truncates toward zero, so a scrub value of 90500.7 seeks to 90500 milliseconds.
    exoPlayer.seekTo(scrubPosition.floatValue.toLong())
    // Sets the shown position at once instead of waiting for the player to report it after the
    // seek.
    currentPosition.longValue = scrubPosition.floatValue.toLong()
    // Cleared only after the new position is stored, so the slider never shows the old position
    // while scrubbing ends.
    isScrubbing.value = false
    // Saving after the seek records the new position.
    saveProgress()
}


// audio group of settings menu
private inline fun autoAudioOnClick(
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    // Hands track choice back to automatic selection for audio; setAutomaticTrack receives the
    // audio language state and the revision counter along with the track type.
    setAutomaticTrack(
        exoPlayer,
        playerPreferences,
        preferredAudioLanguage,
        tracksRevision,
        C.TRACK_TYPE_AUDIO
    )
}

@Composable
internal inline fun autoAudioLabel(t: (String) -> String) {
    // The key is looked up through the caller's t lookup function, so the visible text depends on
    // whatever t returns for it.
    Text(
        text = t("auto_audio"),
        color = PlayerWhite
    )
}

internal inline fun audioTrackOnClick(
    option: PlayerTrackOption,
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    preferredSubtitleLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    // Picks one specific audio option; both language states go to selectTrack together with the
    // TRACK_TYPE_AUDIO constant.
    selectTrack(
        exoPlayer,
        playerPreferences,
        preferredAudioLanguage,
        preferredSubtitleLanguage,
        tracksRevision,
        C.TRACK_TYPE_AUDIO,
        option
    )
}

@Composable
internal inline fun audioTrackLabel(option: PlayerTrackOption) {
    // Title and subtitle are joined with a single space, so a title "English" and subtitle "5.1"
    // show as "English 5.1".
    Text(
        text = "${option.title} ${option.subtitle}",
        color = PlayerWhite
    )
}

// subtitle group of settings menu
private inline fun subtitlesOffOnClick(
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredSubtitleLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    // Turns text tracks off through disableSubtitles, which needs only the subtitle language
    // state, not the audio one.
    disableSubtitles(
        exoPlayer,
        playerPreferences,
        preferredSubtitleLanguage,
        tracksRevision
    )
}

@Composable
internal inline fun subtitlesOffLabel(t: (String) -> String) {
    Text(
        text = t("subtitles_off"),
        color = PlayerWhite
    )
}

internal inline fun subtitleTrackOnClick(
    option: PlayerTrackOption,
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    preferredSubtitleLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    // Same call as the audio handler except for TRACK_TYPE_TEXT, which tells selectTrack which
    // group the option belongs to.
    selectTrack(
        exoPlayer,
        playerPreferences,
        preferredAudioLanguage,
        preferredSubtitleLanguage,
        tracksRevision,
        C.TRACK_TYPE_TEXT,
        option
    )
}

@Composable
internal inline fun subtitleTrackLabel(option: PlayerTrackOption) {
    Text(
        text = "${option.title} ${option.subtitle}",
        color = PlayerWhite
    )
}

private inline fun subtitleTextSizeChanged(
    subtitleTextSize: MutableFloatState,
    playerPreferences: SharedPreferences,
    subtitleBackgroundAlpha: MutableFloatState,
    subtitlePosition: MutableFloatState,
    value: Float
) {
    // The new size must be written to the state before saving, because saveSubtitleAppearance
    // reads all three states and would otherwise store the old size.
    subtitleTextSize.floatValue = value
    // All three appearance values are saved together on every change, so changing one slider
    // rewrites the stored size, background alpha and position as a set.
    saveSubtitleAppearance(
        playerPreferences,
        subtitleTextSize,
        subtitleBackgroundAlpha,
        subtitlePosition
    )
}

private inline fun subtitleBackgroundAlphaChanged(
    subtitleBackgroundAlpha: MutableFloatState,
    playerPreferences: SharedPreferences,
    subtitleTextSize: MutableFloatState,
    subtitlePosition: MutableFloatState,
    value: Float
) {
    // Assigned first for the same reason as the size handler: the save call reads this state.
    subtitleBackgroundAlpha.floatValue = value
    saveSubtitleAppearance(
        playerPreferences,
        subtitleTextSize,
        subtitleBackgroundAlpha,
        subtitlePosition
    )
}

private inline fun subtitlePositionChanged(
    subtitlePosition: MutableFloatState,
    playerPreferences: SharedPreferences,
    subtitleTextSize: MutableFloatState,
    subtitleBackgroundAlpha: MutableFloatState,
    value: Float
) {
    // Assigned before the save so the persisted position is the new one.
    subtitlePosition.floatValue = value
    saveSubtitleAppearance(
        playerPreferences,
        subtitleTextSize,
        subtitleBackgroundAlpha,
        subtitlePosition
    )
}

// quality group of settings menu
private inline fun autoQualityOnClick(
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    // Calls setAutomaticTrack with TRACK_TYPE_VIDEO; the audio language state is passed through as
    // the language parameter.
    setAutomaticTrack(
        exoPlayer,
        playerPreferences,
        preferredAudioLanguage,
        tracksRevision,
        C.TRACK_TYPE_VIDEO
    )
}

@Composable
internal inline fun autoQualityLabel(t: (String) -> String) {
    Text(
        text = t("auto_quality"),
        color = PlayerWhite
    )
}

internal inline fun qualityTrackOnClick(
    option: PlayerTrackOption,
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    preferredSubtitleLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    // Chooses a fixed video option through the shared selectTrack path, using TRACK_TYPE_VIDEO.
    selectTrack(
        exoPlayer,
        playerPreferences,
        preferredAudioLanguage,
        preferredSubtitleLanguage,
        tracksRevision,
        C.TRACK_TYPE_VIDEO,
        option
    )
}

@Composable
internal inline fun qualityTrackLabel(option: PlayerTrackOption) {
    Text(
        text = "${option.title} ${option.subtitle}",
        color = PlayerWhite
    )
}

// playback speed group of settings menu
internal inline fun playbackSpeedOnClick(
    speed: Float,
    exoPlayer: ExoPlayer,
    playbackSpeed: MutableFloatState
) {
    // The state is set first so the speed label recomposes with the new highlight, and then the
    // player itself is told the new rate; both are needed to keep the menu and playback in step.
    playbackSpeed.floatValue = speed
    exoPlayer.setPlaybackSpeed(speed)
}

@Composable
internal inline fun playbackSpeedLabel(
    speed: Float,
    playbackSpeed: MutableFloatState
) {
    // The Float is printed as is, so 1f shows as "1.0x" and 1.25f as "1.25x". The exact equality
    // check works because the click handler stores the same Float value the label compares
    // against.
    Text(
        text = "${speed}x",
        color = if (playbackSpeed.floatValue == speed) PlayerBlueLight else PlayerWhite
    )
}

// aspect ratio group of settings menu
internal inline fun aspectRatioOnClick(
    mode: Int,
    aspectRatioMode: MutableIntState
) {
    // Only the state changes here; the player is not called, so whatever reads aspectRatioMode
    // must apply the mode.
    aspectRatioMode.intValue = mode
}

@Composable
internal inline fun aspectRatioLabel(
    label: String,
    mode: Int,
    aspectRatioMode: MutableIntState
) {
    Text(
        text = label,
        color = if (aspectRatioMode.intValue == mode) PlayerBlueLight else PlayerWhite
    )
}

// sleep timer group of settings menu
internal inline fun sleepTimerOnClick(
    minutes: Int,
    sleepTimerMinutes: MutableIntState
) {
    // Only stores the chosen minutes; starting or cancelling a countdown is left to whatever
    // observes this state.
    sleepTimerMinutes.intValue = minutes
}

@Composable
internal inline fun sleepTimerLabel(
    minutes: Int,
    t: (String) -> String,
    sleepTimerMinutes: MutableIntState
) {
    // Zero is treated as "off" and shown through t, and any other value becomes a minutes string,
    // so 30 shows as "30m" and is highlighted when the stored value is also 30.
    Text(
        text = if (minutes == 0) t("off") else "${minutes}m",
        color = if (sleepTimerMinutes.intValue == minutes) PlayerBlueLight else PlayerWhite
    )
}

// settings menu
@Composable
internal fun settingsButton(
    showSettings: MutableState<Boolean>,
    t: (String) -> String
) {
    // Clicking sets showSettings to true, which opens the settings menu.
    TextButton(
        onClick = {
            showSettings.value = true
        }
    ) {
        settingsButtonLabel(t)
    }
}

@Composable
private inline fun settingsButtonLabel(t: (String) -> String) {
    Text(
        text = t("settings"),
        color = PlayerWhite
    )
}
