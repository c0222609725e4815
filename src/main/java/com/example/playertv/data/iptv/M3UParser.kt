/*
 * Turns M3U playlist text into TVChannel objects in a single pass over its lines. Each #EXTINF
 * line fills a set of pending fields, and an #EXTGRP line may replace the pending group. The next
 * non-comment line holding "://" becomes a channel built from those fields, and the fields are
 * then reset. The helpers findExtinfName and attribute pull the name and key=value pairs out of an
 * #EXTINF line.
 */
package com.example.playertv.data.iptv

object M3UParser {

    fun parse(
        content: String,
        playlistName: String = "Free TV",
        country: String? = null,
        language: String? = null,
        sourceUrl: String? = null
    ): List<TVChannel> {
        // Drops a leading byte order mark so the first line can still match #EXTINF or a URL.
        val cleanContent = content.removePrefix("\uFEFF")
        val channels = mutableListOf<TVChannel>()

        // These fields hold metadata from the latest #EXTINF until a URL line uses it; country and
        // language fall back to the caller's defaults.
        var pendingTitle = "Unknown Channel"
        var pendingLogo: String? = null
        var pendingGroup: String? = null
        var pendingTvgId: String? = null
        var pendingTvgName: String? = null
        var pendingTvgCountry: String? = country
        var pendingTvgLanguage: String? = language

        cleanContent.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isBlank()) return@forEach

            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // For `#EXTINF:-1 group-title="News, Local",News One` the title is "News One",
                    // because the comma inside the quotes is skipped.
                    pendingTitle = findExtinfName(line).ifBlank { "Unknown Channel" }

                    pendingLogo = attribute(line, "tvg-logo")
                        ?: attribute(line, "logo")

                    pendingGroup = attribute(line, "group-title")
                        ?: attribute(line, "group")

                    pendingTvgId = attribute(line, "tvg-id")
                    pendingTvgName = attribute(line, "tvg-name")

                    pendingTvgCountry = attribute(line, "tvg-country") ?: country
                    pendingTvgLanguage = attribute(line, "tvg-language") ?: language
                }
                line.startsWith("#EXTGRP:", ignoreCase = true) -> {
                    // A blank #EXTGRP keeps the group from #EXTINF
                    pendingGroup = line.substringAfter(":").trim().takeIf { it.isNotBlank() } ?: pendingGroup
                }
                // Any other line starting with #, or any line without a scheme separator, is
                // ignored.
                !line.startsWith("#") && (line.contains("://") || line.startsWith("local://") || line.startsWith("asset://")) -> {
                    channels += TVChannel(
                        name = pendingTitle,
                        url = line,
                        logo = pendingLogo,
                        groupTitle = pendingGroup,
                        country = pendingTvgCountry,
                        language = pendingTvgLanguage,
                        categoryName = pendingGroup,
                        tvgId = pendingTvgId,
                        tvgName = pendingTvgName,
                        playlistName = playlistName,
                        streamType = "m3u",
                        sourceUrl = sourceUrl
                    )

                    // Resetting stops one entry's metadata from carrying over to a later URL that
                    // has no #EXTINF of its own; such a URL gets "Unknown Channel" and the default
                    // country and language.
                    pendingTitle = "Unknown Channel"
                    pendingLogo = null
                    pendingGroup = null
                    pendingTvgId = null
                    pendingTvgName = null
                    pendingTvgCountry = country
                    pendingTvgLanguage = language
                }
            }
        }

        // Keeps the first channel seen for each URL.
        return channels.distinctBy { it.url }
    }

    /**
     * Returns the trimmed text after the first comma that is not inside quotes, or an empty string
     * if there is none; inside an open quote, a quote of the other kind counts as plain text.
     */
    private fun findExtinfName(line: String): String {
        var isInsideQuotes = false
        var quoteChar = ' '

        for (i in line.indices) {
            val char = line[i]

            if (char == '"' || char == '\'') {
                if (!isInsideQuotes) {
                    isInsideQuotes = true
                    quoteChar = char
                } else if (char == quoteChar) {
                    isInsideQuotes = false
                }
            }

            if (char == ',' && !isInsideQuotes) {
                return line.substring(i + 1).trim()
            }
        }

        return ""
    }

    /**
     * Takes the first case-insensitive match of key= and reads either up to the matching closing
     * quote or up to the next space or comma, so `tvg-id=abc,Name` yields "abc". Gives null when
     * the key is absent, the quote is unclosed or the value is blank.
     */
    private fun attribute(line: String, key: String): String? {
        val searchKey = "$key="
        val startIndex = line.indexOf(searchKey, ignoreCase = true)
        if (startIndex < 0) return null

        val valueStart = startIndex + searchKey.length
        if (valueStart >= line.length) return null

        val firstChar = line[valueStart]
        if (firstChar == '"' || firstChar == '\'') {
            val valueEnd = line.indexOf(firstChar, valueStart + 1)
            if (valueEnd > valueStart) {
                return line.substring(valueStart + 1, valueEnd).trim().takeIf { it.isNotEmpty() }
            }
            return null
        }

        var valueEnd = valueStart
        while (valueEnd < line.length && line[valueEnd] != ' ' && line[valueEnd] != ',') {
            valueEnd++
        }

        return line.substring(valueStart, valueEnd).trim().takeIf { it.isNotEmpty() }
    }
}
