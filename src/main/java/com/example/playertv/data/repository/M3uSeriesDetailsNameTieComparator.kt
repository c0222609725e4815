/*
 * Wraps a base comparator and breaks its ties by case-insensitive name, so equally ranked items
 * still get a deterministic order.
 */
package com.example.playertv.data.repository

import com.example.playertv.data.iptv.IptvItem

private class M3uSeriesDetailsNameTieComparator(
    private val baseComparator: Comparator<IptvItem>,
) : Comparator<IptvItem> {
    override fun compare(a: IptvItem, b: IptvItem): Int {
        val baseCompare = baseComparator.compare(a, b)
        // For example, two episodes both without a number tie in the base comparator, so they fall
        // back to alphabetical name order.
        return if (baseCompare != 0) baseCompare else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
