/*
 * Orders categories alphabetically by name, ignoring case, by comparing the lowercased names.
 */
package com.example.playertv.data.repository

import com.example.playertv.data.iptv.IptvCategory

private class IptvCategoryNameComparator : Comparator<IptvCategory> {
    override fun compare(
        a: IptvCategory,
        b: IptvCategory,
    ): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
