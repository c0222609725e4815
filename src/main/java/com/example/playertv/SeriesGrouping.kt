/*
 * Turns a flat list of sourced IPTV episodes into series groups, then derives the genre chips and
 * the filtered, sorted list the screen shows. Episodes are bucketed by source id and normalized
 * series name, and each bucket becomes one SeriesGroup built from the first non-blank values found
 * among its episodes. Each group is matched once against the standard categories, and those cached
 * matches feed both the genre counts and the category filter. The three output states are written
 * only at the end, after all the work is done.
 */
package com.example.playertv

import androidx.compose.runtime.MutableState
import com.example.playertv.data.iptv.SourcedIptvItem

/**
 * Reads the search, category and sort states once per call and overwrites all three output states;
 * favoriteKeys is only consulted when the selected category is FAVORITES.
 */
fun groupSeries(
    series: List<SourcedIptvItem>,
    languageCode: String,
    searchQuery: MutableState<String>,
    selectedCategory: MutableState<String?>,
    favoriteKeys: Set<String>,
    selectedSort: MutableState<String>,
    groupedSeries: MutableState<List<SeriesGroup>>,
    availableGenres: MutableState<List<SeriesGenreItem>>,
    filteredSeries: MutableState<List<SeriesGroup>>
) {
    // Episodes are grouped per source and normalized series name
    val seriesMap = linkedMapOf<String, MutableList<SourcedIptvItem>>()

    for (it in series) {
        // A blank or null seriesName falls back to the episode's own name, so each episode still
        // lands in some bucket.
        val seriesName = it.item.seriesName
            ?.takeIf { name -> name.isNotBlank() }
            ?: it.item.name

        // The source id keeps same-named series from different sources apart, for example "1_x"
        // and "2_x" become two groups.
        val key = "${it.sourceId}_${seriesName.normalizedSeriesText()}"

        seriesMap.getOrPut(key) {
            mutableListOf()
        }.add(it)
    }

    // Every bucket holds at least one episode because it is created just before an add, so first()
    // cannot fail.
    val mappedSeries = seriesMap.map { (_, episodes) ->
        val first = episodes.first()

        val title = first.item.seriesName
            ?.takeIf { it.isNotBlank() }
            ?: first.item.name

        // Genres are deduplicated by normalized form, which keeps the first spelling seen, and are
        // then sorted by their raw text.
        val sourceGenres =
            episodes
                .flatMap {
                    it.item.genres
                }
                .filter {
                    it.isNotBlank()
                }
                .distinctBy { genre ->
                    genre.normalizedSeriesText()
                }
                .sorted()

        // The poster falls back to the logo, while the backdrop below falls back to the poster and
        // never to the logo.
        val posterUrl = episodes.firstNotNullOfOrNull {
            it.item.posterUrl?.takeIf { url -> url.isNotBlank() }
        } ?: episodes.firstNotNullOfOrNull {
            it.item.logo?.takeIf { url -> url.isNotBlank() }
        }

        val backdropUrl = episodes.firstNotNullOfOrNull {
            it.item.backdropUrl?.takeIf { url -> url.isNotBlank() }
        } ?: episodes.firstNotNullOfOrNull {
            it.item.posterUrl?.takeIf { url -> url.isNotBlank() }
        }

        // A blank categoryName falls back to groupTitle, which is used even if it is blank; only a
        // null groupTitle gives "".
        val category =
            first.item.categoryName
                ?.takeIf { it.isNotBlank() }
                ?: first.item.groupTitle
                ?: ""

        SeriesGroup(
            title = title,
            poster = posterUrl,
            backdrop = backdropUrl,
            category = category,
            genres = sourceGenres,
            year = episodes.firstNotNullOfOrNull {
                it.item.releaseYear
            },
            rating = episodes.firstNotNullOfOrNull {
                // A rating outside 0 to 10 is skipped, and the next episode's rating is tried
                // instead.
                it.item.rating?.takeIf { rating ->
                    rating in 0.0..10.0
                }
            },
            country = episodes.firstNotNullOfOrNull {
                it.item.productionCountry?.takeIf { c -> c.isNotBlank() }
            } ?: episodes.firstNotNullOfOrNull {
                it.item.country?.takeIf { c -> c.isNotBlank() }
            },
            plot = episodes.firstNotNullOfOrNull { ep ->
                ep.item.plot?.takeIf { p -> p.isNotBlank() }
            },
            episodes = episodes,
            sourceId = first.sourceId
        )
    }.sortedBy { group ->
        group.title.normalizedSeriesText()
    }

    // Matching is done once per group so the genre counts and the filter below do not repeat it.
    val categoryCache = mappedSeries.associateWith { group ->
        getMatchingSeriesCategories(
            genres = group.genres,
            categoryName = group.category,
            title = group.title
        )
    }

    // Counts run over all groups, not just the filtered ones, and keep the order of
    // STANDARD_SERIES_CATEGORIES; a category no group matches gets no chip.
    val displayGenres =
        STANDARD_SERIES_CATEGORIES
            .mapNotNull { category ->
                val count = categoryCache.values.count { matches ->
                    matches.contains(category)
                }

                if (count <= 0) {
                    null
                } else {
                    // The language is cut at its first dash, so "pt-BR" becomes "pt".
                    SeriesGenreItem(
                        key = category,
                        label = getSeriesCategoryDisplayLabel(
                            catName = category,
                            language = languageCode.lowercase()
                                .substringBefore("-"),
                            count = count
                        ),
                        icon = getSeriesGenreVectorIcon(category)
                    )
                }
            }

    val query =
        searchQuery.value
            .trim()

    val catKey =
        selectedCategory.value

    // Every field is matched as a substring, and the year is matched as text, so the query "201"
    // matches 2015.
    val filtered = mappedSeries.filter { group ->
        val matchesSearch =
            query.isBlank() ||
                    group.title.contains(
                        query,
                        ignoreCase = true
                    ) ||
                    group.category.contains(
                        query,
                        ignoreCase = true
                    ) ||
                    group.genres.any { genre ->
                        genre.contains(
                            query,
                            ignoreCase = true
                        )
                    } ||
                    group.plot.orEmpty().contains(
                        query,
                        ignoreCase = true
                    ) ||
                    group.year?.toString()?.contains(query) == true ||
                    group.country.orEmpty().contains(
                        query,
                        ignoreCase = true
                    )

        val matchesCategory =
            if (catKey == null) {
                true
            } else if (catKey == "FAVORITES") {
                // A group counts as a favorite when any one of its episodes is in favoriteKeys.
                group.episodes.any { episode ->
                    favoriteKeys.contains(
                        episode.uniqueKey
                    )
                }
            } else {
                val groupCats =
                    categoryCache[group] ?: emptyList()

                groupCats.contains(catKey)
            }

        matchesSearch && matchesCategory
    }

    // With descending order, a null year or rating sorts last, and ties fall back to the
    // normalized title; an unknown sort value keeps the title order of mappedSeries.
    val filteredSorted = when (selectedSort.value) {
        "Newest" -> filtered.sortedWith(
            compareByDescending<SeriesGroup> { group ->
                group.year
            }.thenBy { group ->
                group.title.normalizedSeriesText()
            }
        )

        "Rating" -> filtered.sortedWith(
            compareByDescending<SeriesGroup> { group ->
                group.rating
            }.thenBy { group ->
                group.title.normalizedSeriesText()
            }
        )

        "A-Z" -> filtered.sortedBy { group ->
            group.title.normalizedSeriesText()
        }
        "Z-A" -> filtered.sortedByDescending { group ->
            group.title.normalizedSeriesText()
        }

        else -> filtered
    }
    // groupedSeries always receives every group, whatever the search or category.
    groupedSeries.value = mappedSeries
    availableGenres.value = displayGenres
    filteredSeries.value = filteredSorted
}
