/*
 * Rebuilds the movie screen's derived lists from the full movie list and the current selections
 * held in Compose state. Each movie is first mapped to its matched standard categories, and those
 * matches are counted to build the genre entries. The tab, the search text and the selected genre
 * then narrow the list, and the result is sorted. All three output states are written only after
 * all computation finishes.
 */
package com.example.playertv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector

import com.example.playertv.data.iptv.SourcedIptvItem

internal fun updateMovieLists(
    movies: List<SourcedIptvItem>,
    recentlyWatchedMovies: List<SourcedIptvItem>,
    language: String,
    searchQueryState: MutableState<String>,
    selectedTabState: MutableState<MovieTab>,
    favoriteKeys: Set<String>,
    selectedGenreState: MutableState<String?>,
    selectedSortState: MutableState<String>,
    movieCategoryCacheState: MutableState<Map<SourcedIptvItem, List<String>>>,
    availableGenresState: MutableState<List<GenreDisplayItem>>,
    filteredMoviesState: MutableState<List<SourcedIptvItem>>
) {
    // The cache is keyed by the item itself. A recently watched item that is not equal to an entry
    // in movies gets an empty category list, so it passes only when no genre is selected.
    val movieCategoryCache = movies.associateWith { movie ->
        getMatchingMovieCategories(
            movie.item.genres,
            movie.item.categoryName,
            movie.item.name
        )
    }
    // Genres keep the order of STANDARD_MOVIE_CATEGORIES and skip categories that no movie
    // matched; a category matched by 3 movies gets a label built with count 3.
    val availableGenres = STANDARD_MOVIE_CATEGORIES
        .mapNotNull { category ->
            val count = movieCategoryCache.values.count { it.contains(category) }
            if (count > 0) {
                GenreDisplayItem(
                    category,
                    getMovieCategoryDisplayLabel(category, language, count),
                    getGenreIcon(category)
                )
            } else {
                null
            }
        }

    val query = searchQueryState.value.trim()

    val baseList = when (selectedTabState.value) {
        MovieTab.ALL -> movies
        MovieTab.RECENTLY_ADDED -> {
            // Zuerst Filme aus 2026, danach die letzten 100 Filme der Liste (neueste zuerst), ohne Duplikate
            val moviesFrom2026 = movies.filter { it.item.releaseYear == 2026 }
            // This treats the end of movies as newest and takes all of them when fewer than 100
            // exist. distinctBy keeps first occurrences, so year matches stay in front.
            val recent100 = movies.takeLast(100).reversed()
            (moviesFrom2026 + recent100).distinctBy { it.uniqueKey }
        }
        MovieTab.RECENTLY_WATCHED -> recentlyWatchedMovies
        MovieTab.FAVORITES -> movies.filter { "${it.sourceId}:${it.item.contentType.name}:${it.item.id}" in favoriteKeys }
        // A missing rating counts as 0.0, so unrated movies never appear here.
        MovieTab.TOP_RATED -> movies.filter { (it.item.rating ?: 0.0) >= 7.0 }
    }

    val selectedGenre = selectedGenreState.value

    // The year is matched as a substring, so the query "20" matches both 2015 and 2020.
    val searchedList = baseList.filter { m ->
        val matchesQuery = query.isEmpty() || 
            m.item.name.contains(query, ignoreCase = true) ||
            listOf(
                m.item.originalTitle,
                m.item.categoryName,
                m.item.groupTitle,
                m.item.language,
                m.item.country,
                m.item.productionCountry,
                m.item.plot
            ).any { it?.contains(query, ignoreCase = true) == true } ||
            m.item.releaseYear?.toString()?.contains(query) == true ||
            m.item.genres.any { it.contains(query, ignoreCase = true) }

        val categories = movieCategoryCache[m].orEmpty()
        val matchesGenre = selectedGenre == null || categories.contains(selectedGenre)
        matchesQuery && matchesGenre
    }

    // Missing ratings and years sort last, and ties fall back to the lowercase name. Any other
    // sort value keeps the tab's order.
    val sortedList = when (selectedSortState.value) {
        "Rating" -> searchedList.sortedWith(
            compareByDescending<SourcedIptvItem> { it.item.rating ?: -1.0 }
                .thenBy { it.item.name.lowercase() }
        )
        "A-Z" -> searchedList.sortedBy { it.item.name.lowercase() }
        "Z-A" -> searchedList.sortedByDescending { it.item.name.lowercase() }
        "Year" -> searchedList.sortedWith(
            compareByDescending<SourcedIptvItem> { it.item.releaseYear ?: Int.MIN_VALUE }
                .thenBy { it.item.name.lowercase() }
        )
        else -> searchedList
    }
    
    movieCategoryCacheState.value = movieCategoryCache
    availableGenresState.value = availableGenres
    filteredMoviesState.value = sortedList
}

/** The MOVIES page's tabs, with their titles. */
internal enum class MovieTab(val title: String) {
    ALL("All"),
    RECENTLY_ADDED("Recently added"),
    RECENTLY_WATCHED("Recently watched"),
    FAVORITES("Favorites"),
    TOP_RATED("Top rated")
}

/** A genre chip: the same key, label and icon as a series genre. */
internal typealias GenreDisplayItem = SeriesGenreItem

/*
 * Movies are classified by the series keyword rule: each standard series category stands for the
 * movie genre of its name without " Series" ("Drama Series" is "Drama"); "Reality Shows" and
 * "Other" keep their names.
 */
internal val STANDARD_MOVIE_CATEGORIES = STANDARD_SERIES_CATEGORIES.map { it.removeSuffix(" Series") }

internal fun getMatchingMovieCategories(genres: List<String>, categoryName: String?, title: String?): List<String> =
    getMatchingSeriesCategories(genres, categoryName, title).map { it.removeSuffix(" Series") }

/** The genre's name with its count, such as "Drama (12)", in every language. */
internal fun getMovieCategoryDisplayLabel(category: String, language: String, count: Int): String = "$category ($count)"

internal fun getGenreIcon(category: String): ImageVector = getSeriesGenreVectorIcon(category)
