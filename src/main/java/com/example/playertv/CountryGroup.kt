/*
 * Pairs one CountryInfo with the TVChannel list grouped under it, as a value the FREE_TV page lists.
 */
package com.example.playertv

import com.example.playertv.data.iptv.TVChannel

internal data class CountryGroup(
    val info: CountryInfo,
    val channels: List<TVChannel>
)
