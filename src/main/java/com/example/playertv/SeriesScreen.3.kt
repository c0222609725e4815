/*
 * Maps series category names to what the series screen shows: a Material icon chosen by keyword
 * search, and a display label that carries the item count and, when the language is Arabic, a
 * fixed Arabic title. Both helpers depend only on their arguments and share no state, so they can
 * be called in any order. A small normalizer trims and lowercases free text so names can be
 * compared.
 */
package com.example.playertv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.MovieFilter
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SentimentVerySatisfied
import androidx.compose.material.icons.filled.TheaterComedy
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.ui.graphics.vector.ImageVector

// Picks a genre icon by matching English and Arabic keywords in the category name; the first match wins.
private fun getSeriesGenreVectorIcon(categoryName: String): ImageVector {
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
private fun getSeriesCategoryDisplayLabel(catName: String, language: String, count: Int): String {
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
private fun normalizedSeriesText(value: String): String = value.trim().lowercase()
