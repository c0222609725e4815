/*
 * Guesses a stream's quality tier from keywords in its name and URL, falling back to SD.
 */
package com.example.playertv.data.iptv

enum class StreamQuality(val label: String) {
    UHD_4K("4K"),
    FHD("FHD"),
    HD("HD"),
    SD("SD");

    companion object {
        fun detect(name: String, url: String = ""): StreamQuality {
            val target = "$name $url".uppercase()
            // Order matters: UHD and FHD both contain HD, so "Sports FHD" must match FHD before
            // the HD check runs.
            return when {
                target.contains("4K") || target.contains("UHD") || target.contains("2160") || target.contains("HEVC") -> UHD_4K
                target.contains("FHD") || target.contains("1080") || target.contains("FULL HD") -> FHD
                target.contains("HD") || target.contains("720") -> HD
                else -> SD
            }
        }
    }
}
