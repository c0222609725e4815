/*
 * Supplies the shared look and wording for the series screens: a fixed colour palette, the
 * standard genre labels, and localized interface strings. Callers pass a string key and a language
 * tag to seriesText, which reduces the tag to its primary subtag and looks the key up in
 * per-language tables for English, French, Spanish and Arabic. seriesCountText builds a count
 * phrase, either seasons or episodes, from the same normalized tag, using inline strings instead
 * of the tables. Neither function keeps state between calls, so they can be called from anywhere,
 * in any order.
 */
package com.example.playertv

import androidx.compose.ui.graphics.Color
import java.util.Locale

/**
 * Palette values are Compose ARGB longs in 0xAARRGGBB form. Every colour here except SeriesBorder
 * has alpha FF and is fully opaque. All of them except SeriesWhite are private, so only this file
 * can use them.
 */
private val SeriesBackground = Color(0xFF070E1B)
private val SeriesCard = Color(0xFF0E1A2E)
private val SeriesElevated = Color(0xFF13233D)
private val SeriesRed = Color(0xFF1B60F5)
private val SeriesRedLight = Color(0xFF00A8FF)
/**
 * This one is internal rather than private, so other files in the same module can share this
 * colour, and changing it affects them as well.
 */
internal val SeriesWhite = Color(0xFFF0F4F8)
private val SeriesGray = Color(0xFF94A3B8)
private val SeriesMuted = Color(0xFF64748B)
/**
 * The alpha byte 0x33 is 51 of 255, about 20% opacity, so whatever is underneath shows through
 * anything drawn with this colour.
 */
private val SeriesBorder = Color(0x3300A8FF)

/**
 * A fixed list of 22 genre labels in display order, ending with "Other". The labels are plain
 * English strings and are not run through seriesText, so they read the same in every language
 * unless a caller translates them itself.
 */
internal val STANDARD_SERIES_CATEGORIES = listOf(
    "Action Series", "Horror Series", "Animation Series", "Comedy Series", "Drama Series",
    "Romance Series", "Thriller Series", "Crime Series", "Mystery Series", "Sci-Fi Series",
    "Fantasy Series", "Adventure Series", "Documentary Series", "Ramadan Series", "Arabic Series",
    "Turkish Series", "Korean & Asian Series", "Indian Series", "Historical Series", "Family Series",
    "Reality Shows", "Other"
)

/**
 * Returns the interface string for key in the requested language. Each language map is a separate
 * literal, so a key added only to "en" still resolves in every language through the English
 * fallback. A key that is missing from every map is shown to the user as the raw key text.
 */
internal fun seriesText(key: String, language: String): String {
    // Keeps only the primary language subtag, so "FR-ca" becomes "fr" and "es_MX" becomes "es".
    // Locale.ROOT makes the lowercasing independent of the device locale, so a tag like "EN"
    // lowers the same way even when the default locale is Turkish. An empty or unsupported tag
    // such as "de" matches no map and falls through to English.
    val normalizedLanguage = language.lowercase(Locale.ROOT).substringBefore("-").substringBefore("_")
    // The whole nested map is built again on every call. Lookups match exact keys, so they are
    // case sensitive and "Title" would not find "title". Every language should carry the same key
    // set, because a missing entry silently shows English text inside a translated screen.
    val dictionary = mapOf(
        "en" to mapOf(
            "title" to "TV SERIES",
            "tagline" to "Explore stories worth watching",
            "series_count" to "SERIES",
            "search" to "Search series, genres...",
            "discover" to "DISCOVER SERIES",
            "sort" to "Sort:",
            "default" to "Default",
            "all" to "All Series",
            "featured" to "FEATURED SERIES",
            "available_entries" to "available episodes",
            "view_series" to "VIEW SERIES",
            "loading" to "Loading series",
            "loading_message" to "Please wait while your series are loaded.",
            "load_error" to "Unable to load series",
            "empty" to "No series found",
            "add_source" to "Add an IPTV source containing TV series.",
            "try_search" to "Try another search or genre.",
            "back" to "‹  BACK",
            "details" to "Series details",
            "loading_episodes" to "Loading episodes",
            "fetching" to "Fetching seasons and episodes from your IPTV source.",
            "episodes_error" to "Unable to load episodes",
            "no_details" to "No series details",
            "no_details_message" to "The source did not return series information.",
            "seasons" to "SEASONS",
            "season" to "Season",
            "episodes" to "EPISODES",
            "no_episodes" to "No episodes available",
            "no_episodes_message" to "This season does not contain playable episodes.",
            "episode" to "Episode",
            "series" to "SERIES",
            "entries" to "episodes",
            "year" to "Year",
            "rating" to "Rating",
            "country" to "Country",
            "genres" to "GENRES",
            "about" to "ABOUT THIS SERIES",
            "no_plot" to "No series description is available.",
            "name_az" to "A-Z",
            "name_za" to "Z-A",
            "newest" to "Newest",
            "top_rated" to "Top rated",
            "no_poster" to "POSTER UNAVAILABLE",
            "season_count" to "seasons",
            "favorites" to "My List",
            "play_first" to "PLAY FIRST EPISODE"
        ),
        "fr" to mapOf(
            "title" to "SÉRIES TV",
            "tagline" to "Découvrez des histoires à ne pas manquer",
            "series_count" to "SÉRIES",
            "search" to "Rechercher des séries, genres...",
            "discover" to "DÉCOUVRIR LES SÉRIES",
            "sort" to "Trier :",
            "default" to "Par défaut",
            "all" to "Toutes les séries",
            "featured" to "SÉRIE À LA UNE",
            "available_entries" to "épisodes disponibles",
            "view_series" to "VOIR LA SÉRIE",
            "loading" to "Chargement des séries",
            "loading_message" to "Veuillez patienter pendant le chargement des séries.",
            "load_error" to "Impossible de charger les séries",
            "empty" to "Aucune série trouvée",
            "add_source" to "Ajoutez une source IPTV contenant des séries.",
            "try_search" to "Essayez une autre recherche ou catégorie.",
            "back" to "‹  RETOUR",
            "details" to "Détails de la série",
            "loading_episodes" to "Chargement des épisodes",
            "fetching" to "Récupération des saisons et épisodes depuis votre source IPTV.",
            "episodes_error" to "Impossible de charger les épisodes",
            "no_details" to "Aucun détail disponible",
            "no_details_message" to "La source n'a fourni aucune information sur cette série.",
            "seasons" to "SAISONS",
            "season" to "Saison",
            "episodes" to "ÉPISODES",
            "no_episodes" to "Aucun épisode disponible",
            "no_episodes_message" to "Cette saison ne contient aucun épisode lisible.",
            "episode" to "Épisode",
            "series" to "SÉRIE",
            "entries" to "épisodes",
            "year" to "Année",
            "rating" to "Note",
            "country" to "Pays",
            "genres" to "GENRES",
            "about" to "À PROPOS DE LA SÉRIE",
            "no_plot" to "Aucune description disponible.",
            "name_az" to "A-Z",
            "name_za" to "Z-A",
            "newest" to "Récentes",
            "top_rated" to "Mieux notées",
            "no_poster" to "AFFICHE INDISPONIBLE",
            "season_count" to "saisons",
            "favorites" to "Ma liste",
            "play_first" to "LIRE LE PREMIER ÉPISODE"
        ),
        "es" to mapOf(
            "title" to "SERIES",
            "tagline" to "Descubre historias que merecen la pena",
            "series_count" to "SERIES",
            "search" to "Buscar series y géneros...",
            "discover" to "DESCUBRIR SERIES",
            "sort" to "Ordenar:",
            "default" to "Predeterminado",
            "all" to "Todas las series",
            "featured" to "SERIE DESTACADA",
            "available_entries" to "episodios disponibles",
            "view_series" to "VER SERIE",
            "loading" to "Cargando series",
            "loading_message" to "Espera mientras se cargan las series.",
            "load_error" to "No se pueden cargar las series",
            "empty" to "No se encontraron series",
            "add_source" to "Añade una fuente IPTV con series.",
            "try_search" to "Prueba otra búsqueda o género.",
            "back" to "‹  VOLVER",
            "details" to "Detalles de la serie",
            "loading_episodes" to "Cargando episodios",
            "fetching" to "Obteniendo temporadas y episodios de tu fuente IPTV.",
            "episodes_error" to "No se pueden cargar los episodios",
            "no_details" to "Sin detalles de la serie",
            "no_details_message" to "La fuente no devolvió información de la serie.",
            "seasons" to "TEMPORADAS",
            "season" to "Temporada",
            "episodes" to "EPISODIOS",
            "no_episodes" to "No hay episodios disponibles",
            "no_episodes_message" to "Esta temporada no contiene episodios reproducibles.",
            "episode" to "Episodio",
            "series" to "SERIE",
            "entries" to "episodios",
            "year" to "Año",
            "rating" to "Valoración",
            "country" to "País",
            "genres" to "GÉNEROS",
            "about" to "SOBRE ESTA SERIE",
            "no_plot" to "No hay descripción disponible.",
            "name_az" to "A-Z",
            "name_za" to "Z-A",
            "newest" to "Más recientes",
            "top_rated" to "Mejor valoradas",
            "no_poster" to "PÓSTER NO DISPONIBLE",
            "season_count" to "temporadas",
            "favorites" to "Mi lista",
            "play_first" to "VER PRIMER EPISODIO"
        ),
        "ar" to mapOf(
            "title" to "المسلسلات",
            "tagline" to "اكتشف قصصاً تستحق المشاهدة",
            "series_count" to "مسلسل",
            "search" to "ابحث عن مسلسل أو نوع...",
            "discover" to "اكتشف المسلسلات",
            "sort" to "الترتيب:",
            "default" to "الافتراضي",
            "all" to "جميع المسلسلات",
            "featured" to "مسلسل مميز",
            "available_entries" to "حلقة متاحة",
            "view_series" to "عرض المسلسل",
            "loading" to "جارٍ تحميل المسلسلات",
            "loading_message" to "يرجى الانتظار حتى اكتمال التحميل.",
            "load_error" to "تعذر تحميل المسلسلات",
            "empty" to "لم يتم العثور على مسلسلات",
            "add_source" to "أضف مصدراً يحتوي على مسلسلات.",
            "try_search" to "جرّب بحثاً أو نوعاً آخر.",
            "back" to "‹  رجوع",
            "details" to "تفاصيل المسلسل",
            "loading_episodes" to "جارٍ تحميل الحلقات",
            "fetching" to "جارٍ جلب المواسم والحلقات من مصدر IPTV.",
            "episodes_error" to "تعذر تحميل الحلقات",
            "no_details" to "لا توجد تفاصيل",
            "no_details_message" to "لم يُرجع المصدر معلومات عن هذا المسلسل.",
            "seasons" to "المواسم",
            "season" to "الموسم",
            "episodes" to "الحلقات",
            "no_episodes" to "لا توجد حلقات",
            "no_episodes_message" to "لا يحتوي هذا الموسم على حلقات قابلة للتشغيل.",
            "episode" to "الحلقة",
            "series" to "مسلسل",
            "entries" to "حلقة",
            "year" to "السنة",
            "rating" to "التقييم",
            "country" to "البلد",
            "genres" to "الأنواع",
            "about" to "حول المسلسل",
            "no_plot" to "لا يتوفر وصف لهذا المسلسل.",
            "name_az" to "أ - ي",
            "name_za" to "ي - أ",
            "newest" to "الأحدث",
            "top_rated" to "الأعلى تقييماً",
            "no_poster" to "الصورة غير متوفرة",
            "season_count" to "موسم",
            "favorites" to "قائمتي",
            "play_first" to "تشغيل الحلقة الأولى"
        )
    )
    // Falls back to English, then to the key itself
    return dictionary[normalizedLanguage]?.get(key) ?: dictionary["en"]?.get(key) ?: key
}

/**
 * Formats a count together with its unit word. Any type other than "seasons" is treated as
 * episodes, so a misspelled type produces an episode phrase rather than an error. For example,
 * count 4 with language "es-ES" and type "seasons" gives "4 temporadas", while the same count with
 * type "episodes" and language "de" gives "4 episodes".
 */
private fun seriesCountText(count: Int, language: String, type: String): String {
    // This is the same normalization as in seriesText, so a given language tag selects the same
    // language in both functions. If one changes, the other has to change with it.
    val normalizedLanguage = language.lowercase(Locale.ROOT).substringBefore("-").substringBefore("_")
    // The count is interpolated as it is, with no number formatting or plural rules. As a result
    // 0, 1 and negative values all get the same word form as any other count, and the unit words
    // are separate from the "season_count" and "entries" table entries.
    return if (type == "seasons") when (normalizedLanguage) {
        "fr" -> "$count saisons"
        "es" -> "$count temporadas"
        "ar" -> "$count مواسم"
        else -> "$count seasons"
    } else when (normalizedLanguage) {
        "fr" -> "$count épisodes"
        "es" -> "$count episodios"
        "ar" -> "$count حلقة"
        else -> "$count episodes"
    }
}
