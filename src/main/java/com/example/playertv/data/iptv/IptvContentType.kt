/*
 * The content kinds an IPTV category can hold: live, movie, series.
 */
package com.example.playertv.data.iptv

enum class IptvContentType {
    LIVE,
    MOVIE,
    SERIES
}
