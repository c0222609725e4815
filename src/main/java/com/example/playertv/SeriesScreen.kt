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

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MovieFilter
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SentimentVerySatisfied
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material.icons.filled.TheaterComedy
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.ExperimentalTvMaterial3Api
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import com.example.playertv.data.iptv.IptvEpisode
import com.example.playertv.data.iptv.IptvSeason
import com.example.playertv.data.iptv.IptvSeriesDetails
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.util.ImageUrlSanitizer
import com.example.playertv.util.dpadClickable
import java.util.Locale

/**
 * Palette values are Compose ARGB longs in 0xAARRGGBB form. Every colour here except SeriesBorder
 * has alpha FF and is fully opaque. All of them except SeriesBackground, SeriesWhite and SeriesGray
 * are private, so only this file can use them.
 */
internal val SeriesBackground = Color(0xFF070E1B)
private val SeriesCard = Color(0xFF0E1A2E)
private val SeriesElevated = Color(0xFF13233D)
private val SeriesBlue = Color(0xFF1B60F5)
private val SeriesBlueLight = Color(0xFF00A8FF)
/**
 * This one is internal rather than private, so other files in the same module can share this
 * colour, and changing it affects them as well.
 */
internal val SeriesWhite = Color(0xFFF0F4F8)
internal val SeriesGray = Color(0xFF94A3B8)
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
            "play_first" to "PLAY FIRST EPISODE",
            "play" to "PLAY"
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
            "play_first" to "LIRE LE PREMIER ÉPISODE",
            "play" to "LIRE"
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
            "play_first" to "VER PRIMER EPISODIO",
            "play" to "REPRODUCIR"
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
            "play_first" to "تشغيل الحلقة الأولى",
            "play" to "تشغيل"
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

/*
 * Classifies a series by joining its genres, category name and title into one lowercased text,
 * then testing each standard series category's keyword list against it by substring search.
 */
// Matches a series' genres, category name and title against the standard series keywords and
// returns the categories that match, or "Other" when none do.
fun getMatchingSeriesCategories(genres: List<String>, categoryName: String?, title: String?): List<String> {
    // A set keeps each category once, and mutableSetOf keeps insertion order, so results follow
    // the order of STANDARD_SERIES_CATEGORIES.
    val matched = mutableSetOf<String>()
    // Null category name or title is dropped before joining, e.g. genres ["Drama"], null, "Tokyo"
    // gives "drama tokyo".
    val textToSearch = (genres + listOfNotNull(categoryName, title)).joinToString(" ").lowercase()
    
    for (stdCat in STANDARD_SERIES_CATEGORIES) {
        // "Other" is never matched by keywords; it is only added below as the fallback.
        if (stdCat == "Other") continue
        
        // Several keywords are stems, so "comed" hits both "comedy" and "comedies". A category
        // missing from this list falls back to its own lowercased name, which must appear whole in
        // the text.
        val keywords = when (stdCat) {
            "Action Series" -> listOf("action", "أكشن", "اكشن", "حركة", "قتال")
            "Adventure Series" -> listOf("adventure", "adventur", "مغامرة", "مغامرات", "رحلة")
            "Animation Series" -> listOf("animat", "anime", "انمي", "أنيمي", "كرتون", "رسوم متحركة", "manga", "ديزني")
            "Comedy Series" -> listOf("comedy", "comed", "كوميديا", "كوميدي", "ضحك", "سيتكوم", "sitcom")
            "Crime Series" -> listOf("crime", "جريمة", "عصابات", "مافيا", "شرطة")
            "Drama Series" -> listOf("drama", "dram", "دراما", "اجتماعي")
            "Family Series" -> listOf("family", "famil", "عائلة", "عائلي", "أطفال", "اطفال")
            "Fantasy Series" -> listOf("fantasy", "fantas", "فانتازيا", "خيالي", "سحر")
            "Historical Series" -> listOf("history", "histor", "تاريخي", "تاريخية")
            "Horror Series" -> listOf("horror", "رعب", "مخيف", "زومبي")
            "Mystery Series" -> listOf("mystery", "myster", "غموض", "لغز", "تحقيق")
            "Romance Series" -> listOf("romance", "roman", "رومانسية", "رومانسي", "حب", "غرام")
            "Sci-Fi Series" -> listOf("sci-fi", "science fiction", "خيال علمي", "فضاء")
            "Thriller Series" -> listOf("thriller", "thrill", "إثارة", "اثارة", "تشويق")
            "Documentary Series" -> listOf("documentary", "docu", "وثائقي", "وثائقية", "حقائق")
            "Reality Shows" -> listOf("reality", "reality show", "برامج", "تلفزيون الواقع", "برنامج")
            "Indian Series" -> listOf("indian", "bollywood", "هندي", "هندية")
            "Turkish Series" -> listOf("turkish", "تركي", "تركية")
            "Ramadan Series" -> listOf("ramadan", "رمضان", "رمضاني", "رمضانية")
            "Arabic Series" -> listOf("arabic", "عربي", "عربية", "مصري", "مصرية", "خليجي", "شامي", "سوري", "مغربي")
            "Korean & Asian Series" -> listOf("korean", "asian", "كوري", "كورية", "آسيوي", "اسيوية", "ياباني", "صيني", "kdrama")
            else -> listOf(stdCat.lowercase())
        }
        
        // Plain substring test with no word boundaries; any stops at the first keyword found.
        if (keywords.any { textToSearch.contains(it) }) {
            matched.add(stdCat)
        }
    }
    // This guarantees the returned list is never empty.
    if (matched.isEmpty()) {
        matched.add("Other")
    }
    return matched.toList()
}

/*
 * Maps series category names to what the series screen shows: a Material icon chosen by keyword
 * search, and a display label that carries the item count and, when the language is Arabic, a
 * fixed Arabic title. Both helpers depend only on their arguments and share no state, so they can
 * be called in any order. A small normalizer trims and lowercases free text so names can be
 * compared.
 */
// Picks a genre icon by matching English and Arabic keywords in the category name; the first match wins.
internal fun getSeriesGenreVectorIcon(categoryName: String): ImageVector {
    // Lowercasing lets the English keywords match whatever the case of the name. Arabic script has
    // no case, so the Arabic keywords are unaffected. Matching is by substring, so a keyword also
    // matches inside longer words.
    val norm = categoryName.lowercase()
    // Branch order settles names that hold several keywords. "Sci-Fi Action" hits the action
    // branch first and gets LocalFireDepartment. "KDrama" is caught by the drama branch before the
    // Korean branch is ever checked.
    return when {
        norm.contains("action") || norm.contains("أكشن") || norm.contains("اكشن") || norm.contains("حركة") -> Icons.Default.LocalFireDepartment
        norm.contains("horror") || norm.contains("رعب") || norm.contains("مخيف") || norm.contains("زومبي") -> Icons.Default.Visibility
        norm.contains("anim") || norm.contains("أنيم") || norm.contains("انمي") || norm.contains("كرتون") || norm.contains("manga") -> Icons.Default.Palette
        norm.contains("comed") || norm.contains("كوميد") || norm.contains("مضحك") || norm.contains("سيتكوم") -> Icons.Default.SentimentVerySatisfied
        norm.contains("dram") || norm.contains("درام") -> Icons.Default.TheaterComedy
        norm.contains("roman") || norm.contains("رومانس") || norm.contains("حب") -> Icons.Default.Favorite
        norm.contains("thrill") || norm.contains("إثار") || norm.contains("اثار") || norm.contains("تشويق") -> Icons.Default.Search
        norm.contains("crime") || norm.contains("جريمة") || norm.contains("عصابات") || norm.contains("شرطة") -> Icons.Default.LocalPolice
        norm.contains("myster") || norm.contains("غموض") || norm.contains("لغز") -> Icons.Default.Psychology
        // The short "sci" key matches any name containing those three letters. So "Science
        // Documentary" lands here and gets RocketLaunch, not the documentary icon further down.
        norm.contains("sci") || norm.contains("خيال") || norm.contains("فضاء") -> Icons.Default.RocketLaunch
        norm.contains("fantas") || norm.contains("فانتاز") || norm.contains("خيالي") -> Icons.Default.AutoAwesome
        norm.contains("adventur") || norm.contains("مغامر") -> Icons.Default.Explore
        norm.contains("docu") || norm.contains("وثائق") -> Icons.Default.Videocam
        norm.contains("ramadan") || norm.contains("رمضان") -> Icons.Default.Nightlight
        norm.contains("arabic") || norm.contains("عربي") -> Icons.Default.Tv
        norm.contains("turkish") || norm.contains("تركي") -> Icons.Default.MovieFilter
        norm.contains("korean") || norm.contains("asian") || norm.contains("كوري") || norm.contains("آسيوي") || norm.contains("اسيوية") || norm.contains("kdrama") -> Icons.Default.Language
        norm.contains("indian") || norm.contains("bollywood") || norm.contains("هندي") -> Icons.Default.Movie
        norm.contains("histor") || norm.contains("تاريخ") -> Icons.Default.HistoryEdu
        norm.contains("famil") || norm.contains("عائل") || norm.contains("اطفال") || norm.contains("أطفال") -> Icons.Default.FamilyRestroom
        norm.contains("reality") || norm.contains("واقع") || norm.contains("برنامج") -> Icons.Default.Tv
        else -> Icons.Default.Tv
    }
}

/**
 * Builds a label with the count in parentheses. Any language value other than exactly "ar" keeps
 * the category name as given, so ("Drama Series", "en", 12) gives "Drama Series (12)".
 */
internal fun getSeriesCategoryDisplayLabel(catName: String, language: String, count: Int): String {
    val countStr = " ($count)"
    if (language != "ar") return "$catName$countStr"

    // Arabic labels come only from an exact, case-sensitive match on the English category name.
    // Any other name, such as "drama series" in lower case or an unlisted genre, falls to the else
    // label.
    val arName = when (catName) {
        "Family Series" -> "👨‍👩‍👧‍👦 مسلسلات عائلية"
        "Drama Series" -> "🎭 مسلسلات دراما"
        "Sci-Fi Series" -> "🚀 خيال علمي"
        "Indian Series" -> "💃 مسلسلات هندية"
        "Comedy Series" -> "😄 مسلسلات كوميديا"
        "Animation Series" -> "🎨 أنيمي وكرتون"
        "Crime Series" -> "👮 مسلسلات جريمة"
        "Ramadan Series" -> "🌙 مسلسلات رمضان"
        "Romance Series" -> "❤️ مسلسلات رومانسية"
        "Turkish Series" -> "🕌 مسلسلات تركية"
        "Reality Shows" -> "📺 برامج واقعية"
        "Arabic Series" -> "📺 مسلسلات عربية"
        "Adventure Series" -> "🧭 مسلسلات مغامرات"
        "Horror Series" -> "👁️ مسلسلات رعب"
        "Mystery Series" -> "🧠 مسلسلات غموض"
        "Action Series" -> "🔥 مسلسلات أكشن"
        "Fantasy Series" -> "✨ مسلسلات فانتازيا"
        "Korean & Asian Series" -> "🌏 مسلسلات كورية وآسيوية"
        "Documentary Series" -> "🎥 مسلسلات وثائقية"
        "Thriller Series" -> "🔍 إثارة وتشويق"
        "Historical Series" -> "📜 مسلسلات تاريخية"
        else -> "🍿 مسلسلات متنوعة"
    }
    // The count suffix follows the Arabic text, so a count of 12 yields the mapped label followed
    // by " (12)".
    return "$arName$countStr"
}

/**
 * Trims surrounding whitespace before lowercasing, so "  Drama " becomes "drama".
 */
internal fun String.normalizedSeriesText(): String = trim().lowercase()

/*
 * Builds the lazy grid for the series screen and wraps each piece of its Compose state in small
 * create, get and set helpers. The state holders are made by the create functions and passed into
 * buildSeriesGrid. It reads them as it emits items and writes them when the user edits the search,
 * taps a sort or genre chip, or scrolls near the end of the cards. Every item except the series
 * cards spans the full grid width, so headers and chip rows sit on their own lines. Paging needs
 * no button: a card near the end of the visible list raises the display limit, but never above the
 * filtered count.
 */
/**
 * Takes an item, ignores it and returns Unit; the same shape repeats for the other parameter types
 * below.
 */
private fun ignoreSourcedItem(it: SourcedIptvItem) = Unit
private fun ignoreEpisode(it: IptvEpisode) = Unit
private fun ignoreUnit() = Unit

private fun ignoreStringAndList(s: String, list: List<Any?>) = Unit
private fun ignoreSelectedItem(it: SourcedIptvItem) = Unit

/**
 * The query starts empty, so the featured row can show on first composition.
 */
private fun createSearchQueryState(): MutableState<String> =
    mutableStateOf("")

private fun getSearchQuery(searchQueryState: MutableState<String>): String {
    return searchQueryState.value
}

private fun setSearchQuery(searchQueryState: MutableState<String>, value: String) {
    searchQueryState.value = value
}

/**
 * Null means no genre filter; the "All Series" chip both checks for and restores this null.
 */
private fun createSelectedCategoryState(): MutableState<String?> =
    mutableStateOf(null)

private fun getSelectedCategory(selectedCategoryState: MutableState<String?>): String? {
    return selectedCategoryState.value
}

private fun setSelectedCategory(selectedCategoryState: MutableState<String?>, value: String?) {
    selectedCategoryState.value = value
}

/**
 * The initial value must match a chip label exactly, because chip selection is decided by string
 * equality.
 */
private fun createSelectedSortState(): MutableState<String> =
    mutableStateOf("Default")

private fun getSelectedSort(selectedSortState: MutableState<String>): String {
    return selectedSortState.value
}

private fun setSelectedSort(selectedSortState: MutableState<String>, value: String) {
    selectedSortState.value = value
}

private fun getGroupedSeries(groupedSeriesState: MutableState<List<SeriesGroup>>): List<SeriesGroup> {
    return groupedSeriesState.value
}

private fun setGroupedSeries(groupedSeriesState: MutableState<List<SeriesGroup>>, value: List<SeriesGroup>) {
    groupedSeriesState.value = value
}

private fun getAvailableGenres(availableGenresState: MutableState<List<SeriesGenreItem>>): List<SeriesGenreItem> {
    return availableGenresState.value
}

private fun setAvailableGenres(availableGenresState: MutableState<List<SeriesGenreItem>>, value: List<SeriesGenreItem>) {
    availableGenresState.value = value
}

private fun getFilteredSeries(filteredSeriesState: MutableState<List<SeriesGroup>>): List<SeriesGroup> {
    return filteredSeriesState.value
}

private fun setFilteredSeries(filteredSeriesState: MutableState<List<SeriesGroup>>, value: List<SeriesGroup>) {
    filteredSeriesState.value = value
}

/**
 * Reads intValue directly, so the limit is never boxed.
 */
private fun getDisplayLimit(displayLimitState: MutableIntState): Int {
    return displayLimitState.intValue
}

private fun setDisplayLimit(displayLimitState: MutableIntState, value: Int) {
    displayLimitState.intValue = value
}

// How many more cards the grid shows each time it nears the end of the shown ones.
internal const val SeriesPageSize = 60

// Lays out the series grid: header, search, optional featured row, sort and genre chips,
// then either a status message or the paged series cards.
internal fun LazyGridScope.buildSeriesGrid(
    featured: SeriesGroup?,
    isLoading: Boolean,
    series: List<SourcedIptvItem>,
    error: String,
    visibleSeries: List<SeriesGroup>,
    languageCode: String,
    groupedSeriesState: MutableState<List<SeriesGroup>>,
    searchQueryState: MutableState<String>,
    selectedCategoryState: MutableState<String?>,
    onSelectSeries: (SourcedIptvItem) -> Unit,
    onOpenSeries: (String, List<SourcedIptvItem>) -> Unit,
    selectedSortState: MutableState<String>,
    availableGenresState: MutableState<List<SeriesGenreItem>>,
    favoriteKeys: Set<String>,
    filteredSeriesState: MutableState<List<SeriesGroup>>,
    displayLimitState: MutableIntState,
    onToggleFavorite: (SourcedIptvItem) -> Unit,
) {
    // The count shows the grouped list, so it stays the same while search or genre filters narrow
    // the cards.
    item(span = { GridItemSpan(maxLineSpan) }) {
        Column {
            Text("Series", color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("Polished TV grid with richer posters and quick playback preview.", color = Color.LightGray)
            Text("${getGroupedSeries(groupedSeriesState).size} unique series", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
    }
    item(span = { GridItemSpan(maxLineSpan) }) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the search box all the row width left over.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Each keystroke writes the query state, which recomposes the grid and can hide
                // the featured row on the next pass.
                SeriesSearchField(
                    value = getSearchQuery(searchQueryState),
                    onValueChange = { setSearchQuery(searchQueryState, it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = seriesText("search", languageCode),
                )
            }
        }
    }
    // The featured row needs a featured group, a blank query and no genre; a query of only spaces
    // counts as blank, so the row stays.
    if (featured != null && getSearchQuery(searchQueryState).isBlank() && getSelectedCategory(selectedCategoryState) == null) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            SeriesFeaturedItem(featured, languageCode, onSelectSeries, onOpenSeries)
        }
    }
    item(span = { GridItemSpan(maxLineSpan) }) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each label is also the value stored in the sort state, so renaming a label changes
            // what the sort state must match.
            listOf("Default", "Rating", "A-Z").forEach { sort ->
                SeriesFilterChip(
                    text = sort,
                    selected = getSelectedSort(selectedSortState) == sort,
                    onClick = { setSelectedSort(selectedSortState, sort) },
                )
            }
        }
    }
    // With no genres the whole chip row is left out, including "All Series".
    if (getAvailableGenres(availableGenresState).isNotEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            // "All" clears the genre filter by setting null, which also lets the featured row
            // return if the query is blank. A genre chip shows its localized label but stores and
            // compares the raw key, so the selection keeps working whatever the language.
            SeriesGenreSelector(
                Modifier, getGroupedSeries(groupedSeriesState), getAvailableGenres(availableGenresState),
                favoriteKeys, getSelectedCategory(selectedCategoryState), languageCode,
            ) { setSelectedCategory(selectedCategoryState, it) }
        }
    }
    // The order of these checks matters: the loading and error messages appear only while no
    // series have loaded. Once any series exist, an empty filtered list means "no results" and not
    // an ongoing load or a failure.
    if (isLoading && series.isEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(seriesText("loading", languageCode), color = Color.LightGray)
        }
    } else if (error.isNotBlank() && series.isEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(error, color = Color.Red)
        }
    } else if (getFilteredSeries(filteredSeriesState).isEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(seriesText("empty", languageCode), color = Color.Gray)
        }
    } else {
        // Cards are drawn from visibleSeries, but "no results" is decided by the filtered list, so
        // the two lists must agree for this branch to make sense.
        itemsIndexed(visibleSeries, key = { index, group -> groupKey(index, group) }) { index, group ->
            // A group is a favorite when any of its episodes is; the heart toggles its first one,
            // and the card opens the series as the featured banner does.
            SeriesPosterCard(
                title = group.title,
                imageUrl = group.poster,
                category = group.category,
                year = group.year,
                rating = group.rating,
                episodeCount = group.episodes.size,
                isFavorite = group.episodes.any { it.uniqueKey in favoriteKeys },
                languageCode = languageCode,
                onFavorite = { group.episodes.firstOrNull()?.let(onToggleFavorite) },
                onClick = { group.episodes.firstOrNull()?.let { onSelectSeries(it); onOpenSeries(group.title, group.episodes) } },
            )
            // Raise the display limit by one page once the grid nears the end of the shown items.
            LaunchedEffect(index, getFilteredSeries(filteredSeriesState).size, visibleSeries.size) {
                // The effect runs again when this card's index or either list size changes, so a
                // card that is already composed re-checks the limit after a filter change.
                val currentDisplayLimit = getDisplayLimit(displayLimitState)
                // Triggers once the index is within 8 of the limit, and only while more filtered
                // series remain. For example, with a limit of 40 and 45 filtered series, the card
                // at index 32 meets both conditions.
                if (index >= currentDisplayLimit - 8 && currentDisplayLimit < getFilteredSeries(filteredSeriesState).size) {
                    // coerceAtMost caps the limit at the filtered count. In the example above, the
                    // limit becomes min(40 + SeriesPageSize, 45). After that the limit equals the
                    // size, so the second condition fails and no further raise happens.
                    setDisplayLimit(displayLimitState, (currentDisplayLimit + SeriesPageSize).coerceAtMost(getFilteredSeries(filteredSeriesState).size))
                }
            }
        }
    }
}

/*
 * Builds parts of the series screen: a header with title, tagline and a series-count badge, a
 * search field tied to shared query state, and a featured banner that opens a series. The header
 * reads groupedSeries.value.size, so the badge updates when the grouped list changes, while the
 * search item writes each edit into searchQuery. All visible text comes from seriesText, keyed by
 * the given language code.
 */

@Composable
private fun SeriesHeader(languageCode: String, groupedSeries: MutableState<List<SeriesGroup>>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight of 1 lets the title column take all width left over after the badge, which
        // pushes the badge to the right end of the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = seriesText("title", languageCode),
                color = SeriesWhite,
                fontSize = 27.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp
            )
            Text(
                text = seriesText("tagline", languageCode),
                color = SeriesGray,
                fontSize = 12.sp
            )
        }
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = SeriesBlue.copy(alpha = 0.15f),
            border = BorderStroke(1.dp, SeriesBlue.copy(alpha = 0.35f))
        ) {
            // Counts groups, not episodes: with three grouped series this shows "3" followed by
            // the localized series_count label.
            Text(
                text = "${groupedSeries.value.size} ${seriesText("series_count", languageCode)}",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                color = SeriesBlueLight,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Lets a grid item take up the whole row.
private fun LazyGridItemSpanScope.seriesFullLineSpan(): GridItemSpan = GridItemSpan(maxLineSpan)

@Composable
private fun SeriesSearchItem(searchQuery: MutableState<String>, languageCode: String) {
    // Every edit replaces searchQuery.value, so any composable reading that state recomposes with
    // the new query.
    SeriesSearchField(
        value = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        placeholder = seriesText("search", languageCode),
        modifier = Modifier.padding(horizontal = 4.dp)
    )
}

@Composable
private fun SeriesFeaturedItem(
    featured: SeriesGroup,
    languageCode: String,
    onSelectSeries: (SourcedIptvItem) -> Unit,
    onOpenSeries: (String, List<SourcedIptvItem>) -> Unit
) {
    SeriesFeaturedBanner(
        group = featured,
        languageCode = languageCode,
        onClick = {
            // Only open a series that has at least one episode
            val first = featured.episodes.firstOrNull()
            if (first != null) {
                // The selection callback gets the first episode before onOpenSeries receives the
                // title and the full episode list.
                onSelectSeries(first)
                onOpenSeries(featured.title, featured.episodes)
            }
        }
    )
}

/*
 * Builds parts of a TV series browsing screen in Compose: a horizontal chip row for choosing all
 * series, favorites or one genre, full-width grid items for loading, error and empty states, and a
 * key builder for series groups. The caller owns the selected category and receives changes
 * through a callback, where null means all, "FAVORITES" means favorites, and any other value is a
 * genre key.
 */
/**
 * Each chip is selected by comparing selectedCategory with the value it sends back, so exactly one
 * chip highlights as long as no genre key equals "FAVORITES".
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun SeriesGenreSelector(
    modifier: Modifier,
    groupedSeries: List<SeriesGroup>,
    genres: List<SeriesGenreItem>,
    favoriteKeys: Set<String>,
    selectedCategory: String?,
    languageCode: String,
    onCategorySelected: (String?) -> Unit
) {
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            SeriesFilterChip(
                text = seriesText("all", languageCode),
                icon = Icons.Default.Tv,
                selected = selectedCategory == null,
                onClick = { onCategorySelected(null) }
            )
        }

        item {
            // Number of series with at least one favorite episode
            val favCount = remember(groupedSeries, favoriteKeys) {
                groupedSeries.count { series -> series.episodes.any { favoriteKeys.contains(it.uniqueKey) } }
            }
            SeriesFilterChip(
                text = "${seriesText("favorites", languageCode)} ($favCount)",
                icon = Icons.Default.Favorite,
                selected = selectedCategory == "FAVORITES",
                onClick = { onCategorySelected("FAVORITES") }
            )
        }

        // Genre keys serve as lazy item keys, so they must be unique within the row.
        items(items = genres, key = { it.key }) { genre ->
            SeriesFilterChip(
                text = genre.label,
                icon = Icons.Default.Tv,
                selected = selectedCategory == genre.key,
                onClick = { onCategorySelected(genre.key) }
            )
        }
    }
}

private fun LazyGridScope.seriesLoadingItem(languageCode: String) {
    // maxLineSpan stretches the message across every column, whatever the grid's column count.
    item(span = { GridItemSpan(maxLineSpan) }) {
        SeriesMessage(
            title = seriesText("loading", languageCode),
            message = seriesText("loading_message", languageCode),
            showProgress = true
        )
    }
}

private fun LazyGridScope.seriesErrorItem(languageCode: String, error: String) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        SeriesMessage(
            title = seriesText("load_error", languageCode),
            message = error
        )
    }
}

private fun LazyGridScope.seriesEmptyItem(languageCode: String, series: List<SourcedIptvItem>) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        SeriesMessage(
            title = seriesText("empty", languageCode),
            message = if (series.isEmpty()) seriesText("add_source", languageCode)
            else seriesText("try_search", languageCode)
        )
    }
}

private fun groupKey(index: Int, series: SeriesGroup): String {
    // The index keeps keys distinct when two groups share source and title, e.g. sourceId 5, title
    // "Lost", index 2 gives "5_Lost_2".
    return "${series.sourceId}_${series.title}_$index"
}

/*
 * Renders a TV series detail screen driven by D-pad focus: a header with a back button and the
 * series name, then either a status message or the series hero, a season picker and that season's
 * episodes. SeriesDetailsContent holds the only local state, the selected season number, and picks
 * what to show from the loading flag, the error text and the details in a fixed priority. Each
 * episode is drawn by SeriesEpisodeRow, and every status case (loading, error, empty season, no
 * details) goes through SeriesMessage. Navigation and playback leave the screen only through the
 * onBack and onPlayEpisode callbacks, and all visible strings come from seriesText keyed by
 * languageCode.
 */

/**
 * Lays out the whole screen; the caller owns the loading flag, the error and the details, while
 * the season choice is kept here.
 */
@Composable
internal fun SeriesDetailsContent(
    details: IptvSeriesDetails?,
    isLoading: Boolean,
    error: String,
    onBack: () -> Unit,
    onPlayEpisode: (IptvEpisode) -> Unit,
    favoriteKeys: Set<String> = emptySet(),
    onToggleFavorite: (SourcedIptvItem) -> Unit = {},
    languageCode: String,
    selectedSeries: SourcedIptvItem? = null
) {
    // Keyed on seriesId, so opening another series discards the old choice, and details arriving
    // after loading change the key from null to the id, recomputing the start value from the
    // loaded seasons: the seasonNumber of the first season in the list as given, not sorted, or 1
    // when there is none.
    val selectedSeason = remember(details?.seriesId) {
        mutableIntStateOf(details?.seasons?.firstOrNull()?.seasonNumber ?: 1)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SeriesBackground)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same interaction source goes to dpadClickable and to collectIsFocusedAsState, so
            // D-pad focus drives the color, border and scale below; remember keeps it across
            // recompositions.
            val backInteraction = remember { MutableInteractionSource() }
            val backFocused by backInteraction.collectIsFocusedAsState()
            Surface(
                color = if (backFocused) SeriesElevated else SeriesCard,
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(
                    if (backFocused) 2.dp else 1.dp,
                    if (backFocused) SeriesBlue else SeriesBorder
                ),
                modifier = Modifier
                    .graphicsLayer {
                        // Slightly enlarge the back button while it has focus
                        val scale = if (backFocused) 1.06f else 1f
                        scaleX = scale
                        scaleY = scale
                    }
                    .dpadClickable(
                        interactionSource = backInteraction,
                        onClick = onBack
                    )
            ) {
                Icon(
                    Icons.Default.ArrowBack,
                    contentDescription = seriesText("back", languageCode),
                    tint = SeriesWhite,
                    modifier = Modifier
                        .padding(10.dp)
                        .size(20.dp)
                )
            }
            Spacer(Modifier.width(14.dp))
            // While details is null, for example during loading, the generic details label is
            // shown; long names are cut to one line with an ellipsis.
            Text(
                text = details?.name ?: seriesText("details", languageCode),
                color = SeriesWhite,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // The star adds the opened series to the favourites or takes it off; it is filled
            // while favoriteKeys holds the series.
            if (selectedSeries != null) {
                val isFavorite = selectedSeries.uniqueKey in favoriteKeys
                IconButton(onClick = { onToggleFavorite(selectedSeries) }) {
                    Icon(
                        if (isFavorite) Icons.Default.Star else Icons.Default.StarOutline,
                        contentDescription = seriesText("favorites", languageCode),
                        tint = if (isFavorite) Color(0xFFFFD54F) else SeriesWhite
                    )
                }
            }
        }

        // Branches are checked in order: loading wins over an error and an error wins over
        // details, so with isLoading true and a non-blank error the spinner still shows.
        // weight(1f) gives the message the height left under the header.
        if (isLoading) {
            SeriesMessage(seriesText("loading_episodes", languageCode), seriesText("fetching", languageCode), showProgress = true, modifier = Modifier.weight(1f).fillMaxWidth())
        } else if (error.isNotBlank()) {
            SeriesMessage(seriesText("episodes_error", languageCode), error, modifier = Modifier.weight(1f).fillMaxWidth())
        } else if (details != null) {
            // Seasons are sorted by number for both the picker and the lookup; if selectedSeason
            // matches none of them, for example after the seasons change under the same seriesId,
            // the first sorted season is shown instead.
            val seasons = details.seasons.sortedBy { it.seasonNumber }
            val season = seasons.find { it.seasonNumber == selectedSeason.intValue } ?: seasons.firstOrNull()
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize(),
                contentPadding = PaddingValues(bottom = 30.dp)
            ) {
                // Series info header
                item {
                    // This flattens every season in list order and picks the first episode whose
                    // stream URL is not blank. If there is none, the hero gets null. The lambda is
                    // remembered on the callback and the episode, so its identity stays the same
                    // across recompositions.
                    SeriesDetailsHero(
                        details = details,
                        languageCode = languageCode,
                        onPlayFirstEpisode = seasons.flatMap { it.episodes }
                            .firstOrNull { it.streamUrl.isNotBlank() }
                            ?.let { firstPlayableEpisode ->
                                remember(onPlayEpisode, firstPlayableEpisode) {
                                    { onPlayEpisode(firstPlayableEpisode) }
                                }
                            }
                    )
                }

                // Season info row
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 18.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = seriesText("seasons", languageCode),
                            color = SeriesWhite,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.2.sp
                        )
                        Spacer(Modifier.weight(1f))
                        // The count comes from seasons.size, so it still shows when the list is
                        // empty and the tabs are hidden.
                        Text(
                            text = seriesCountText(seasons.size, languageCode, "seasons"),
                            color = SeriesGray,
                            fontSize = 11.sp
                        )
                    }
                }

                // Season selector (tabs)
                if (seasons.isNotEmpty()) {
                    // The tab row is added only when there is at least one season. Clicking a tab
                    // only sets selectedSeason; the recomposition then recomputes season and swaps
                    // the episode items below.
                    item {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            seasonItems(seasons, season, selectedSeason, languageCode)
                        }
                    }
                }
                item { episodesHeader(languageCode) }
                // season is null only when the series has no seasons at all, because the lookup
                // falls back to the first one.
                if (season != null && season.episodes.isNotEmpty()) {
                    // Episodes follow their numbers, and the key joins season and id, so it stays
                    // unique within the season.
                    items(
                        items = season.episodes.sortedBy { it.episodeNumber },
                        key = { it.stableKey() }
                    ) { episode ->
                        // onPlay captures this episode, so onPlayEpisode receives exactly the
                        // item that was clicked.
                        SeriesEpisodeRow(
                            episode = episode,
                            languageCode = languageCode,
                            onPlay = { onPlayEpisode(episode) }
                        )
                    }
                } else {
                    item { noEpisodesMessage(languageCode) }
                }
            }
        } else {
            // Reached only when not loading, the error is blank and details is null.
            SeriesMessage(seriesText("no_details", languageCode), seriesText("no_details_message", languageCode), modifier = Modifier.weight(1f).fillMaxWidth())
        }
    }
}

/*
 * Provides the building blocks of a series screen's lazy list: a row of season tabs, a localized
 * episodes header, an empty-episodes message and a key for episode items. Season tabs share one
 * MutableIntState owned by the caller, and clicking a tab writes that season's number into it.
 */

/**
 * A tab is selected when its id equals currentSeason's id, so a null currentSeason leaves every
 * tab unselected.
 */
private fun LazyListScope.seasonItems(
    seasons: List<IptvSeason>,
    currentSeason: IptvSeason?,
    selectedSeason: MutableIntState,
    languageCode: String
) {
    // Items are keyed by season id, so ids must be unique within seasons or the lazy list rejects
    // the duplicate key.
    items(
        items = seasons,
        key = { it.id }
    ) { season ->
        val selected = season.id == currentSeason?.id
        SeriesFilterChip(
            text = season.displayName(languageCode),
            selected = selected,
            onClick = { selectedSeason.intValue = season.seasonNumber }
        )
    }
}

/** The season's own name, or "Season n" in the given language when the source gave none. */
private fun IptvSeason.displayName(languageCode: String): String =
    name.ifBlank { "${seriesText("season", languageCode)} $seasonNumber" }

@Composable
private fun LazyItemScope.episodesHeader(languageCode: String) {
    Text(
        text = seriesText("episodes", languageCode),
        modifier = Modifier.padding(start = 18.dp, top = 22.dp, end = 18.dp, bottom = 12.dp),
        color = SeriesWhite,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp
    )
}

@Composable
private fun LazyItemScope.noEpisodesMessage(languageCode: String) {
    SeriesMessage(
        title = seriesText("no_episodes", languageCode),
        message = seriesText("no_episodes_message", languageCode),
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
    )
}

/**
 * Combines season number and episode id, so season 2, id 15 gives "2_15", and equal ids in
 * different seasons still get distinct keys.
 */
private fun IptvEpisode.stableKey(): String = "${seasonNumber}_$id"

/*
 * Builds the top of a series detail screen from one IptvSeriesDetails value. A rounded hero box
 * stacks the chosen artwork, a darkening gradient and then the title, tag row and optional play
 * button. A centered poster follows, then the plot, genres and label/value info rows, each shown
 * only when its data is present. All visible labels come from seriesText or seriesCountText with
 * the caller's languageCode. The year and the range-checked rating feed both the hero tags and the
 * info rows, so they appear or disappear together.
 */

/**
 * Passing no onPlayFirstEpisode (the default null) removes the play button and its spacer
 * entirely, not just disables it.
 */
@Composable
private fun SeriesDetailsHero(
    details: IptvSeriesDetails,
    languageCode: String,
    onPlayFirstEpisode: (() -> Unit)? = null,
) {
    // Backdrop first, then cover, then poster; blank URLs are skipped.
    val artwork =
        listOf(details.backdropUrl, details.cover, details.posterUrl).firstOrNull { !it.isNullOrBlank() }
    // The poster never uses the backdrop, so with no posterUrl and a cover set, the hero and
    // poster can show the same cover image.
    val poster = listOf(details.posterUrl, details.cover).firstOrNull { !it.isNullOrBlank() }
    val year = details.releaseYear
    // Out-of-range values such as 12.0 or -1.0 become null, and NaN fails the range check too,
    // which hides both the rating tag and the rating info row.
    val rating = details.rating?.takeIf { it in 0.0..10.0 }

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
    ) {
        // Clipping before the background keeps the image, gradient and text inside the same 20dp
        // rounded corners.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(SeriesCard),
        ) {
            if (artwork != null) {
                AsyncImage(
                    model = artwork,
                    contentDescription = details.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Used when every artwork URL is null or blank, so the hero never stays empty.
                SeriesPosterFallback(details.name, "", Modifier.fillMaxSize())
            }
            // Box children draw in order, so this gradient must come after the image to cover it,
            // darkening toward the bottom where the text sits.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.08f),
                                SeriesBackground.copy(alpha = 0.98f),
                            ),
                        ),
                    ),
            )
            // Declared last so the title, tags and button draw above both the image and the
            // gradient.
            Column(
                modifier =
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(18.dp),
            ) {
                Text(
                    text = details.name,
                    color = SeriesWhite,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    year?.let { SeriesInfoTag(it.toString()) }
                    // Locale.US fixes the decimal separator as a dot regardless of device locale,
                    // so 7.46 renders as "★ 7.5".
                    rating?.let { SeriesInfoTag("★ ${String.format(Locale.US, "%.1f", it)}") }
                    // Always shown, even with zero seasons, unlike the year and rating tags.
                    SeriesInfoTag(seriesCountText(details.seasons.size, languageCode, "seasons"))
                }
                if (onPlayFirstEpisode != null) {
                    Spacer(Modifier.height(10.dp))
                    // Remembered so the same source survives recomposition; it is passed to
                    // dpadClickable, and its focus interactions drive playFocused.
                    val playSource = remember { MutableInteractionSource() }
                    val playFocused by playSource.collectIsFocusedAsState()
                    val playColors = ButtonDefaults.buttonColors(containerColor = SeriesBlue)
                    Button(
                        onClick = onPlayFirstEpisode,
                        colors = playColors,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier
                            .graphicsLayer {
                                // Scaling in the graphics layer enlarges the focused button
                                // visually without changing layout, so neighbors do not shift.
                                val scale = if (playFocused) 1.05f else 1f
                                scaleX = scale
                                scaleY = scale
                            }
                            .border(
                                if (playFocused) 2.dp else 0.dp,
                                if (playFocused) SeriesWhite else Color.Transparent,
                                RoundedCornerShape(10.dp),
                            )
                            .dpadClickable(interactionSource = playSource, onClick = onPlayFirstEpisode),
                    ) {
                        Text(seriesText("play", languageCode), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Shown only when posterUrl or cover is non-blank; ContentScale.Fit keeps the whole image
        // inside the 140 by 205 dp box.
        if (poster != null) {
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                AsyncImage(
                    model = poster,
                    contentDescription = details.name,
                    contentScale = ContentScale.Fit,
                    modifier =
                        Modifier
                            .width(140.dp)
                            .height(205.dp)
                            .clip(RoundedCornerShape(10.dp)),
                )
            }
        }

        // A null or blank plot skips the heading and spacers as well as the text.
        details.plot?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(18.dp))
            SeriesSectionTitle(seriesText("about", languageCode))
            Spacer(Modifier.height(9.dp))
            Text(it, color = SeriesGray, fontSize = 13.sp, lineHeight = 21.sp)
        }

        if (details.genres.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            SeriesSectionTitle(seriesText("genres", languageCode))
            Spacer(Modifier.height(9.dp))
            // Horizontally scrollable, so a long genre list does not wrap or overflow the column
            // width.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                items(details.genres) { genre -> SeriesInfoTag(genre) }
            }
        }

        // Each entry is a label to value pair; listOfNotNull drops missing fields while keeping
        // the order year, country, rating, e.g. a rating of 8.0 yields "8.0 / 10".
        val info =
            listOfNotNull(
                year?.let { seriesText("year", languageCode) to it.toString() },
                details.productionCountry?.takeIf { it.isNotBlank() }?.let { seriesText("country", languageCode) to it },
                rating?.let { seriesText("rating", languageCode) to "${String.format(Locale.US, "%.1f", it)} / 10" },
            )
        // The whole block, including its top spacer, is skipped when no field is available.
        if (info.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            info.forEach { (label, value) ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(label, color = SeriesGray, fontSize = 12.sp)
                    Text(value, color = SeriesWhite, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                // Drawn after every row, including the last one.
                HorizontalDivider(color = SeriesBorder)
            }
        }
    }
}

/*
 * Builds parts of a series detail screen: a focus-driven scale for the play button, that button's
 * label, and a row of genre chips. The scale is applied inside graphicsLayer, so a change in focus
 * state reaches only the layer and not the caller's composition.
 */
private fun isPlayFocused(state: State<Boolean>) = state.value

// Slightly enlarges the play button while it has focus.
internal fun Modifier.seriesPlayButton(
    isPlayFocusedState: State<Boolean>
): Modifier {
    return this
        .graphicsLayer {
            // Both axes become 1.03 when focused and 1.0 otherwise; the reversed test on the next
            // line gives the same result.
            scaleX = if (isPlayFocused(isPlayFocusedState)) 1.03f else 1.0f
            scaleY = if (!isPlayFocused(isPlayFocusedState)) 1.0f else 1.03f
        }
}

@Composable
internal fun RowScope.seriesPlayButtonContent(
    languageCode: String
): Unit {
    // The label is a play triangle and two spaces, followed by the text seriesText returns for
    // "play_first" in the given language.
    Text(
        text = "\u25b6  " + seriesText("play_first", languageCode),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

internal fun LazyListScope.seriesGenreItems(details: IptvSeriesDetails): Unit {
    // For example, ["Drama", " ", "Drama", "Crime"] becomes ["Drama", "Crime"]. The exact,
    // case-sensitive match keeps first-seen order.
    val genres = details.genres.filter { it.isNotBlank() }.distinct()
    // The count comes from the filtered list, so every index stays in range.
    items(
        count = genres.size,
        itemContent = { index ->
            val genre = genres[index]
            Box(
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .background(
                        Color.White.copy(alpha = 0.05f),
                        RoundedCornerShape(10.dp)
                    )
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(
                    text = genre,
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
            }
        }
    )
}

/*
 * Draws one episode as a focusable TV row with a thumbnail, an episode label, an optional resume
 * chip, the title, the duration and a play marker. Focus comes from one interaction source that is
 * shared with dpadClickable, so a single focus flag drives the row's scale, background and border.
 * A row is playable only when its stream URL is not blank, and that gates the click, the "⋯"
 * button and the marker glyph. Saved watch progress is read from shared preferences under a key
 * built from season and episode id.
 */
// ── Episode row composable ────────────────────────────────────────────────────

/**
 * The row's click goes to onPlay, and it is enabled only when canPlay is true.
 */
@Composable
private fun SeriesEpisodeRow(
    episode: IptvEpisode,
    languageCode: String,
    onPlay: () -> Unit
) {
    val canPlay = episode.streamUrl.isNotBlank()
    // Prefers a non-blank posterUrl, then a non-blank logo, else null. For example, a poster of ""
    // with logo "x" resolves to "x".
    val episodeImage = episode.posterUrl?.takeIf { it.isNotBlank() } ?: episode.logo?.takeIf { it.isNotBlank() }

    // Remembered so the same source, and its focus state, survives recomposition while
    // dpadClickable reports focus into it.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .graphicsLayer { scaleX = if (isFocused) 1.03f else 1f; scaleY = if (isFocused) 1.03f else 1f }
            .clip(RoundedCornerShape(14.dp))
            .background(if (isFocused) SeriesElevated else SeriesCard)
            .border(if (isFocused) 2.dp else 0.dp, if (isFocused) SeriesBlue else Color.Transparent, RoundedCornerShape(14.dp))
            .dpadClickable(enabled = canPlay, interactionSource = interactionSource, onClick = onPlay)
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Episode thumb
        Box(
            modifier = Modifier
                .size(100.dp, 66.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(SeriesElevated),
            contentAlignment = Alignment.Center
        ) {
            // With no usable image, the thumb shows the episode number instead.
            if (episodeImage != null) {
                AsyncImage(
                    model = episodeImage,
                    contentDescription = episode.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Text("${episode.episodeNumber}", color = SeriesBlueLight, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            }
        }

        Spacer(Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            val context = LocalContext.current
            val prefs = remember(context) { context.getSharedPreferences("ALIN_TV_PREFS", Context.MODE_PRIVATE) }
            // Season and id together form the key, so season 2, id 15 reads "watch_progress_2_15".
            val safeId = "${episode.seasonNumber}_${episode.id}"
            // Read once per safeId. A later change to the stored value is not picked up while the
            // row stays composed with the same key. A missing value yields 0, which hides the
            // chip.
            val savedTime = remember(safeId) { prefs.getLong("watch_progress_$safeId", 0L) }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "${seriesText("episode", languageCode)} ${episode.episodeNumber}",
                    color = SeriesBlueLight,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                // Resume chip once more than 10 seconds have been watched
                if (savedTime > 10000L) {
                    // Whole minutes, rounded down but never below 1. For example, 15000 ms gives
                    // 0, raised to 1, and 150000 ms gives 2.
                    val mins = (savedTime / 60000L).coerceAtLeast(1L)
                    Surface(
                        color = SeriesBlue.copy(alpha = 0.2f),
                        shape = RoundedCornerShape(4.dp),
                        border = BorderStroke(1.dp, SeriesBlue.copy(alpha = 0.4f))
                    ) {
                        seriesEpisodeRowResumeLabel(languageCode, mins)
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = episode.title,
                color = SeriesWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The duration line and its spacer appear only for a non-null, non-blank duration,
            // which lets the smart cast pass a non-null String to Text.
            if (!episode.duration.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(episode.duration, color = SeriesGray, fontSize = 10.sp)
            }
        }

        Spacer(Modifier.width(8.dp))

        SeriesEpisodeDownloadButton(episode, episodeImage)

        // The trailing glyph mirrors canPlay with a play arrow or a dash in a muted colour.
        Text(
            text = if (canPlay) "▶" else "—",
            color = if (canPlay) SeriesBlue else SeriesMuted,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/*
 * Provides the building blocks of a series episode list and its search box: a focus-driven scale
 * for episode rows, a localized resume label, and a private rounded search field (the episode
 * download helper is in SeriesEpisodeDownload.kt). The row helpers take
 * the focus state and a graphics-layer scope from their caller, so they hold no state of their
 * own. The search field is fully controlled: it shows only the `value` it is given and reports
 * every edit through `onValueChange`.
 */

internal fun seriesEpisodeRowIsFocused(isFocused: State<Boolean>): Boolean = isFocused.value

// Slightly enlarges the episode row while it has focus.
internal fun seriesEpisodeRowScale(
    isFocused: State<Boolean>,
    graphicsLayer: GraphicsLayerScope,
) {
    // Both axes get the same factor, so the row grows evenly. With the default centre origin, a
    // 500dp-wide row draws at about 510dp, overhanging 5dp on each side.
    graphicsLayer.scaleX = when {
        seriesEpisodeRowIsFocused(isFocused) -> 1.02f
        else -> 1.0f
    }
    graphicsLayer.scaleY = when {
        seriesEpisodeRowIsFocused(isFocused) -> 1.02f
        else -> 1.0f
    }
}

@Composable
internal fun seriesEpisodeRowResumeLabel(languageCode: String, savedMins: Long) {
    // Only the code "ar" picks the Arabic text. Any other code, empty included, falls back to
    // English, so savedMins = 12 shows "RESUME (12m)".
    Text(
        text =
            when (languageCode) {
                "ar" -> "استئناف ($savedMins د)"
                else -> "RESUME (${savedMins}m)"
            },
        modifier =
            Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = SeriesBlueLight,
        fontSize = 8.5.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun SeriesSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before the background so the fill gets rounded corners. Padding comes last so
    // it insets the content inside the filled card.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(SeriesCard)
                .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("⌕", color = SeriesBlue, fontSize = 25.sp)
        Spacer(Modifier.width(10.dp))
        // `weight(1f)` gives the text field all the width left after the icon, the spacer and the
        // optional clear mark.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle =
                TextStyle(color = SeriesWhite, fontSize = 14.sp),
            singleLine = true,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The `Box` draws the placeholder beneath the editable text, and only while
                    // `value` is empty.
                    if (value.isEmpty()) Text(placeholder, color = SeriesGray, fontSize = 13.sp)
                    inner()
                }
            },
        )
        // Tapping the mark sends an empty string through `onValueChange`. The field clears only if
        // the caller stores that value and passes it back.
        if (value.isNotEmpty()) {
            Text("✕", modifier = Modifier.clickable { onValueChange("") }, color = SeriesGray)
        }
    }
}

/*
 * Draws a focusable featured banner for one series group: a card that grows slightly and gets a
 * thicker border when D-pad focus lands on it. It shows the group's backdrop, or its poster, or a
 * title-based fallback when neither exists. A gradient sits over the image, with a text column on
 * the left for labels, year, rating, episode count and a play button. The whole card and the
 * button both call the same onClick.
 */

@Composable
private fun SeriesFeaturedBanner(group: SeriesGroup, languageCode: String, onClick: () -> Unit) {
    // Prefer the backdrop; the poster is only a fallback.
    val backdrop = group.backdrop ?: group.poster
    // Remembered so the same source survives recomposition; dpadClickable reports focus into it,
    // and the focused state read from it drives the scale and border below, so both must share
    // this instance.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(205.dp)
            .padding(horizontal = 18.dp, vertical = 8.dp)
            .graphicsLayer {
                // Scaling happens in the graphics layer, so neighbours are not laid out again; it
                // comes after padding, so the 189dp inner height (205 minus 2×8) draws at about
                // 192.8dp when focused.
                scaleX = if (focused) 1.02f else 1f
                scaleY = if (focused) 1.02f else 1f
            }
            .clip(RoundedCornerShape(20.dp))
            .background(SeriesCard)
            .border(
                width = if (focused) 2.5.dp else 1.dp,
                color = if (focused) SeriesBlue else SeriesBorder,
                shape = RoundedCornerShape(20.dp)
            )
            .dpadClickable(interactionSource = source, onClick = onClick)
    ) {
        // A null here means both backdrop and poster were missing, so the title-based fallback
        // fills the card instead.
        if (backdrop != null) {
            AsyncImage(
                model = backdrop,
                contentDescription = group.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else SeriesPosterFallback(group.title, modifier = Modifier.fillMaxSize())
        // Drawn after the image so it sits on top. It fades from nearly opaque at the left to
        // transparent at the right, which keeps the text column readable over any picture.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(SeriesBackground.copy(alpha = 0.98f), SeriesBackground.copy(alpha = 0.76f), Color.Transparent))))
        // Capping the width at 270dp makes long titles wrap and then ellipsize after two lines
        // instead of covering the picture.
        Column(modifier = Modifier.align(Alignment.CenterStart).padding(18.dp).widthIn(max = 270.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(seriesText("featured", languageCode), color = SeriesBlueLight, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(8.dp))
            Text(group.title, color = SeriesWhite, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Year and rating each appear only when non-null; if both are missing the row is
                // empty but the spacers still keep their gaps.
                group.year?.let { Text(it.toString(), color = SeriesGray, fontSize = 11.sp) }
                // Locale.US forces a dot as decimal separator whatever the device locale; one
                // decimal place, so 7.86 shows as "★ 7.9".
                group.rating?.let { Text("★ " + String.format(Locale.US, "%.1f", it), color = SeriesGray, fontSize = 11.sp) }
            }
            Spacer(Modifier.height(5.dp))
            // Counts the group's episode list as is, so an empty list shows 0.
            Text(group.episodes.size.toString() + " " + seriesText("available_entries", languageCode), color = SeriesGray, fontSize = 11.sp)
            Spacer(Modifier.height(9.dp))
            // Gives the same action as clicking the card itself.
            Button(onClick = onClick, shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = SeriesBlue)) {
                Text(seriesText("play", languageCode), fontWeight = FontWeight.Bold)
            }
        }
    }
}

/*
 * Draws two focus-aware series tiles for a D-pad driven Compose screen: a wide featured banner and
 * a poster card for grids. Each remembers a MutableInteractionSource and hands it to
 * dpadClickable, then reads focus back through collectIsFocusedAsState to scale the tile and
 * change its border width and color. Visible labels come from seriesText and seriesCountText,
 * keyed by the languageCode passed in. The poster card sanitizes its image URL, loads a
 * downsampled Coil request, and switches to SeriesPosterFallback when the URL is blank or the load
 * fails.
 */

@Composable
private fun SeriesFeaturedBanner(
    item: XtreamSearchItem,
    languageCode: String,
    onClick: () -> Unit
) {
    // Remembered so the same source survives recomposition; dpadClickable reports focus into it,
    // and a fresh instance each pass would drop the focused state.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(178.dp)
            .graphicsLayer {
                scaleX = if (isFocused) 1.02f else 1f
                scaleY = if (isFocused) 1.02f else 1f
            }
            .dpadClickable(
                interactionSource = interactionSource,
                onClick = onClick
            ),
        shape = RoundedCornerShape(22.dp),
        elevation = CardDefaults.cardElevation(4.dp),
        border = BorderStroke(if (isFocused) 2.5.dp else 1.dp, if (isFocused) SeriesBlueLight else SeriesBorder)
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The cover string goes to AsyncImage as given; a failed load is only logged, and the
            // gradient placeholder appears only when cover is null or blank.
            if (!item.cover.isNullOrBlank()) {
                AsyncImage(
                    model = item.cover,
                    contentDescription = item.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                    onError = { state ->
                        android.util.Log.e("CoilDebug", "Failed to load image: ${item.cover} - ${state.result.throwable?.message}")
                    }
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.linearGradient(listOf(Color(0xFF542017), Color(0xFF18305C)))),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Theaters, contentDescription = null, tint = Color.White.copy(alpha = .6f), modifier = Modifier.size(48.dp))
                }
            }

            // Dark-to-transparent scrim from the left edge keeps the text column readable over any
            // cover art.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.horizontalGradient(listOf(Color.Black.copy(alpha = .82f), Color.Black.copy(alpha = .28f), Color.Transparent)))
            )
            // Capping the column at 620dp keeps the title and actions on the left, and maxLines 1
            // with ellipsis keeps a long title from wrapping.
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .widthIn(max = 620.dp)
                    .padding(horizontal = 28.dp, vertical = 25.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = seriesText("featured", languageCode),
                    color = SeriesBlueLight,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Spacer(Modifier.height(7.dp))
                Text(
                    text = item.title,
                    color = SeriesWhite,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(13.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shares onClick with the card itself, so choosing the button or the banner
                    // starts the same action.
                    Button(
                        onClick = onClick,
                        modifier = Modifier.height(38.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = SeriesBlue),
                        shape = RoundedCornerShape(999.dp)
                    ) {
                        Text(
                            text = seriesText("view_series", languageCode),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // Rating appears only when non-null; Locale.US forces a dot separator and one
                    // decimal, e.g. 8.27 becomes "★ 8.3" rather than "8,3" in comma locales.
                    item.rating?.let {
                        Text(
                            text = "★ ${String.format(Locale.US, "%.1f", it)}",
                            color = Color(0xFFFFC857),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // This spacer stays when rating is null, so the count then sits 24dp after the
                    // button instead of 12dp.
                    Spacer(Modifier.width(12.dp))
                    // Passes totalItems together with the "tab" key to seriesCountText.
                    Text(
                        text = seriesCountText(item.totalItems, languageCode, "tab"),
                        color = SeriesBlueLight,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Poster tile for a grid; the card and the heart badge are separate click targets, and the image
 * state resets whenever the URL changes.
 */
@Composable
private fun SeriesPosterCard(
    title: String,
    imageUrl: String?,
    category: String,
    year: Int?,
    rating: Double?,
    episodeCount: Int,
    isFavorite: Boolean,
    languageCode: String,
    onFavorite: () -> Unit,
    onClick: () -> Unit
) {
    // Keyed on imageUrl, so sanitizing runs again only when the incoming URL changes.
    val sanitizedImageUrl = remember(imageUrl) {
        com.example.playertv.util.ImageUrlSanitizer.sanitize(imageUrl)
    }
    // Keyed on the sanitized URL, so a new URL clears an earlier failure and gets a fresh load
    // attempt; onError below sets it to true.
    var isImageError by remember(sanitizedImageUrl) { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Modifier order matters: clip comes before background so the fill follows the 14dp corners,
    // the border is drawn on the same shape, and the scale applies to everything, including the
    // border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                scaleX = if (isFocused) 1.031f else 1f
                scaleY = if (isFocused) 1.031f else 1f
            }
            .clip(RoundedCornerShape(14.dp))
            .background(SeriesCard)
            .border(if (isFocused) 2.5.dp else 1.dp, if (isFocused) SeriesBlueLight else SeriesBorder, RoundedCornerShape(14.dp))
            .dpadClickable(
                interactionSource = interactionSource,
                onClick = onClick
            )
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.68f)
                .background(Brush.verticalGradient(listOf(SeriesElevated, SeriesCard)))
        ) {
            // Either a blank URL or a failed load shows the fallback, so the tile never stays as
            // an empty image box.
            if (sanitizedImageUrl.isNullOrBlank() || isImageError) {
                SeriesPosterFallback(title, category, Modifier.fillMaxSize())
            } else {
                val context = LocalContext.current
                // Built once per URL. The 300x450 target (ratio about 0.67) lines up with the 0.68
                // box, so Coil decodes roughly at display size instead of full resolution.
                val imageRequest = remember(sanitizedImageUrl) {
                    ImageRequest.Builder(context)
                        .data(sanitizedImageUrl)
                        .size(300, 450) // Downsample target size
                        .crossfade(true)
                        .build()
                }
                AsyncImage(
                    model = imageRequest,
                    contentDescription = title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                    onError = { 
                        android.util.Log.e("CoilDebug", "Failed to load poster: $sanitizedImageUrl - ${it.result.throwable.message}")
                        isImageError = true
                    }
                )
            }
            // The heart has its own dpadClickable with no shared interaction source, so it is a
            // separate focus target and its focus does not scale the card.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(7.dp)
                    .dpadClickable(onClick = onFavorite),
                shape = RoundedCornerShape(20.dp),
                color = Color.Black.copy(alpha = .78f)
            ) {
                Icon(
                    if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = null,
                    tint = if (isFavorite) Color(0xFFFFC857) else Color.White,
                    modifier = Modifier.padding(5.dp).size(14.dp)
                )
            }
            Surface(
                modifier = Modifier.align(Alignment.BottomStart),
                color = SeriesBlue.copy(alpha = 0.95f),
                shape = RoundedCornerShape(topEnd = 8.dp)
            ) {
                // Shows the language code uppercased, e.g. "en" becomes "EN"; Kotlin's uppercase()
                // ignores the device locale.
                Text(
                    text = languageCode.uppercase(),
                    color = Color.White,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 3.dp)
                )
            }
        }
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp)) {
            // minLines = 2 reserves two lines even for short titles, so cards in a row stay the
            // same height.
            Text(title, color = SeriesWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(5.dp))
            // Joins whichever parts exist: year 2019 and rating 8.27 give "2019  •  ★ 8.3", year
            // alone gives "2019", and both null give "", which the check below skips.
            val meta = listOfNotNull(
                year?.toString(),
                rating?.let { "★ ${String.format(Locale.US, "%.1f", it)}" }
            ).joinToString("  •  ")
            if (meta.isNotBlank()) {
                Text(meta, color = SeriesBlueLight, fontSize = 10.sp, maxLines = 1)
                Spacer(Modifier.height(4.dp))
            }
            // A blank category is skipped together with its spacer, so no empty gap is left.
            if (category.isNotBlank()) {
                Text(category, color = SeriesGray, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(5.dp))
            }
            // The count line is always drawn, even when episodeCount is 0, using the "entries"
            // key.
            Text(
                seriesCountText(episodeCount, languageCode, "entries"),
                color = SeriesBlueLight,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/*
 * Defines small Compose pieces for series poster cards: a focus zoom,
 * handling for failed poster loads, a favorite heart, a language badge, a gradient fallback poster
 * and a bordered info tag. The two plain helpers take a GraphicsLayerScope and an
 * AsyncImagePainter error state, so they fit a graphics-layer block and an image error callback.
 * The error helper sets a MutableState flag owned by its caller, and reading that flag is what
 * lets a card swap to the fallback.
 */

// Slightly enlarges the poster while it has focus.
private fun applyFocusScale(scope: GraphicsLayerScope, isFocused: State<Boolean>) {
    // Reading isFocused.value inside the layer block gives a 1.05 scale while focused, so a 200 dp
    // poster draws at 210 dp without changing layout size or moving its neighbours.
    scope.scaleX = if (isFocused.value) 1.05f else 1f
    scope.scaleY = if (isFocused.value) 1.05f else 1f
}

// Records the failed poster load and logs it.
private fun onImageLoadError(
    sanitizedUrl: String,
    isImageError: MutableState<Boolean>,
    error: AsyncImagePainter.State.Error
) {
    // The flag is set before logging, so the card still switches to its fallback even if logging
    // fails; setting it again to true leaves the state unchanged.
    isImageError.value = true
    ImageUrlSanitizer.logFailure("SeriesPosterCard", sanitizedUrl, error.result.throwable)
}

@Composable
private fun FavoriteHeart(isFavorite: Boolean) {
    // An empty heart in the normal color means not a favorite, and a filled heart in the light
    // accent color means a favorite.
    Text(
        text = if (isFavorite) "♥" else "♡",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = if (isFavorite) SeriesBlueLight else SeriesWhite,
        fontSize = 18.sp
    )
}

@Composable
private fun LanguageBadge(languageCode: String) {
    // The label comes from seriesText with the given language code, so the badge shows whatever
    // text that lookup returns.
    Text(
        text = seriesText("series", languageCode),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
        color = Color.White,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun SeriesPosterFallback(
    title: String,
    category: String = "",
    modifier: Modifier = Modifier
) {
    // The gradient runs top to bottom from the elevated shade to the background shade, and it
    // fills whatever size the caller's modifier sets.
    Box(
        modifier = modifier.background(
            Brush.verticalGradient(
                listOf(
                    SeriesElevated,
                    SeriesCard,
                    SeriesBackground
                )
            )
        ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "NOVA PLAY",
                color = SeriesBlue,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp
            )
            Spacer(Modifier.height(6.dp))
            // The genre icon is chosen from category, which is empty by default, so callers that
            // pass no category get whatever icon the lookup returns for an empty string.
            Icon(
                imageVector = getSeriesGenreVectorIcon(category),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = SeriesBlueLight
            )
            Spacer(Modifier.height(4.dp))
            // The title is limited to two centered lines and ends with an ellipsis, so a long
            // title cannot push past the poster's height.
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 8.dp),
                color = SeriesWhite.copy(alpha = 0.9f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

@Composable
internal fun SeriesInfoTag(text: String) {
    // The fill and border use the same accent at 17% and 35% opacity, so the outline stands out
    // slightly from the tinted background.
    Surface(
        shape = RoundedCornerShape(7.dp),
        color = SeriesBlue.copy(alpha = 0.17f),
        border = BorderStroke(1.dp, SeriesBlue.copy(alpha = 0.35f))
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = SeriesWhite,
            fontSize = 11.sp
        )
    }
}

/*
 * Supplies small styled pieces for a series screen: a section title with an accent bar, and a
 * focusable filter chip. The chip gets its background,
 * border, text weight and scale from two inputs, the caller's selected flag and its own focus
 * state. It reads focus from an interaction source that it remembers and also hands to
 * dpadClickable, so both use the same source.
 */

@Composable
private fun SeriesSectionTitle(text: String) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 4 by 18 dp rounded bar in SeriesBlue, drawn before the title and set apart from it by 9
        // dp.
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(18.dp)
                .background(SeriesBlue, RoundedCornerShape(3.dp))
        )
        Spacer(modifier = Modifier.width(9.dp))
        Text(
            text = text,
            color = SeriesWhite,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp
        )
    }
}

/**
 * The caller owns selected and onClick; focus is tracked inside, so the chip looks focused without
 * any state passed in.
 */
@Composable
fun SeriesFilterChip(text: String, icon: ImageVector? = null, selected: Boolean, onClick: () -> Unit) {
    // Remembered so the focus flow survives recomposition; a new source on each pass would reset
    // isFocused to false.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Selected is checked first, so a selected chip keeps SeriesBlue even when focused; focus only
    // lightens an unselected chip.
    val bg = when { selected -> SeriesBlue; isFocused -> SeriesElevated; else -> SeriesCard }
    val contentColor = if (selected) Color.White else SeriesGray
    val shape = RoundedCornerShape(10.dp)
    // A focused unselected chip gets the thickest border, 2 dp, against 1.5 dp when selected and 1
    // dp at rest.
    val border = when {
        selected -> BorderStroke(1.5.dp, SeriesBlueLight)
        isFocused -> BorderStroke(2.dp, SeriesBlue)
        else -> BorderStroke(1.dp, SeriesBorder)
    }

    Surface(
        modifier = Modifier
            .height(34.dp)
            .graphicsLayer { scaleX = if (isFocused) 1.05f else 1f; scaleY = if (isFocused) 1.05f else 1f }
            .dpadClickable(interactionSource = interactionSource, onClick = onClick),
        shape = shape,
        color = bg,
        contentColor = contentColor,
        border = border
    ) {
        Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon is tinted the same as contentColor, white when selected and gray otherwise,
            // with a 6 dp gap before the label.
            if (icon != null) { Icon(icon, null, modifier = Modifier.size(14.dp), tint = if (selected) Color.White else SeriesGray); Spacer(modifier = Modifier.width(6.dp)) }
            // Bold when selected or focused, so the label stands out in either state.
            Text(text, fontSize = 11.sp, fontWeight = if (selected || isFocused) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
        }
    }
}

/*
 * Renders a full-screen status panel for the series screen, with a spinner or a TV emoji above a
 * bold title and a grey message, all in one centred column.
 */

/**
 * A caller who passes a modifier loses the default fillMaxSize, so the Box then sizes to its
 * content.
 */
@Composable
private fun SeriesMessage(
    title: String,
    message: String,
    showProgress: Boolean = false,
    modifier: Modifier = Modifier
        .fillMaxSize()
) {
    // The padding is chained after the caller's modifier, so it always insets the content within
    // whatever size the caller gives.
    Box(
        modifier = modifier
            .padding(25.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only one icon is drawn in the top slot: the progress ring when showProgress is true,
            // otherwise the emoji.
            if (showProgress) {
                CircularProgressIndicator(
                    color = SeriesBlue,
                    trackColor = SeriesElevated
                )
            } else {
                Text(
                    text = "📺",
                    fontSize = 42.sp
                )
            }

            // Arrangement.Top adds no spacing of its own, so these spacers alone set the 12 dp and
            // 7 dp gaps.
            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = title,
                color = SeriesWhite,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(7.dp))

            Text(
                text = message,
                color = SeriesGray,
                fontSize = 13.sp
            )
        }
    }
}

/** A series found by a search: its cover, title, rating and number of entries. */
data class XtreamSearchItem(val cover: String?, val title: String, val rating: Double?, val totalItems: Int)
