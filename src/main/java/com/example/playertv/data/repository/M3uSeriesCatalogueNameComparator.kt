/*
 * Orders series catalogue items alphabetically by name, ignoring case, by comparing lowercased
 * names.
 */
package com.example.playertv.data.repository

import com.example.playertv.data.iptv.IptvItem

private class M3uSeriesCatalogueNameComparator : Comparator<IptvItem> {
    override fun compare(a: IptvItem, b: IptvItem): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
