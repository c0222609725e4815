/*
 * Enumerates the three watchlist filter choices: all entries, movies only, series only.
 */
package com.example.playertv.ui.watchlist

enum class WatchlistFilter {
    ALL, MOVIES, SERIES
}
