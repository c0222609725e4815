/*
 * Search filter choices: content kind, release year, rating or genre.
 */
package com.example.playertv.ui.search

enum class SearchFilterType {
    ALL,
    MOVIES,
    SERIES,
    CHANNELS,
    RELEASE_2026,
    TOP_RATED,
    ACTION,
    COMEDY,
    DRAMA,
    HORROR,
    SCI_FI
}
