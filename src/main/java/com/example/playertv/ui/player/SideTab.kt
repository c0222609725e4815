/*
 * Names the side menu tabs, each with an English label.
 */
package com.example.playertv.ui.player

internal enum class SideTab(val labelEn: String) {
    ALL("All"),
    FAVORITES("Favorites"),
    RECENTS("Recent"),
    CATEGORIES("Categories"),
    COUNTRIES("Countries")
}
