/*
 * Lists every screen the app can switch between, from HOME through PLAYER.
 */
package com.example.playertv

enum class AppPage {
    HOME, SEARCH, LIVE, MOVIES, MOVIE_DETAILS, SERIES, SERIES_DETAILS, FAVORITES, FREE_TV, SOURCES, SETTINGS, SUBSCRIPTION, DOWNLOADS, PLAYER
}
