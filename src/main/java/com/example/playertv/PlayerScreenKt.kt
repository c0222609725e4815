/*
 * Holds the player's shared constants and two stateless helpers. subtitleMimeType looks only at
 * the file name at the end of a subtitle URL's path and picks a MIME type from its extension,
 * defaulting to SubRip. playerText reduces a language tag to its primary subtag, picks that
 * language's label table, and falls back first to English and then to the key itself. Neither
 * helper keeps anything between calls, so callers need no setup and no particular call order.
 */
package com.example.playertv

import android.net.Uri
import androidx.compose.ui.graphics.Color
import java.util.Locale

// Top-level declarations for the player: its key/value settings names, its
// colour values, a lookup that returns localised player labels with English
// as the fallback, and a function that maps a subtitle URL to its MIME type.

private const val PLAYER_SETTINGS_PREFS = "alin_tv_settings"

/**
 * These are storage key names, separate from playerText's label keys even where the text is the
 * same, as with "subtitle_language".
 */
private const val KEY_SUBTITLE_LANGUAGE = "subtitle_language"

private const val KEY_AUDIO_LANGUAGE = "audio_language"

private const val KEY_SUBTITLE_SIZE = "subtitle_size"

private const val KEY_SUBTITLE_BACKGROUND = "subtitle_background"

private const val KEY_SUBTITLE_POSITION = "subtitle_position"

/**
 * Cap on automatic reconnect attempts, kept as a plain Int constant.
 */
private const val MAX_AUTO_RECONNECT_ATTEMPTS = 10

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
private val PlayerBlue = Color(0xFF1B60F5)

private val PlayerBlueLight = Color(0xFF00A8FF)

private val PlayerRed = PlayerBlue

private val PlayerRedLight = PlayerBlueLight

/**
 * Its alpha byte is below FF, so unlike the opaque colours here, content behind it partly shows
 * through.
 */
private val PlayerBackground = Color(0xEE080808)

private val PlayerWhite = Color.White

private val PlayerGray = Color(0xFFB3B3B3)

/**
 * The result is never null: it returns the requested language's text, else the English text, else
 * the key string itself.
 */
private fun playerText(key: String, language: String): String {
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
