/*
 * Classifies a series by joining its genres, category name and title into one lowercased text,
 * then testing each standard series category's keyword list against it by substring search.
 */
package com.example.playertv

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
