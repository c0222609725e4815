/*
 * Pairs one CountryInfo with the TVChannel list grouped under it, as a file-private value.
 */
package com.example.playertv

import com.example.playertv.data.iptv.TVChannel

private data class CountryGroup(
    val info: CountryInfo,
    val channels: List<TVChannel>
)
