/*
 * Describes a single guide entry with start and end in epoch milliseconds, and derives from the
 * current clock whether it is live and how far through it is.
 */
package com.example.playertv.data.epg

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Un programme unique inséré dans le guide EPG.
 */
data class EpgProgram(
    val id: String,
    val channelTvgId: String,
    val title: String,
    val description: String = "",
    val startTimeMs: Long,
    val endTimeMs: Long,
    val category: String = "",
    val posterUrl: String? = null
) {
    /**
     * Retourne true si ce programme est actuellement en cours de diffusion (live)
     */
    val isLiveNow: Boolean
        get() {
            val now = System.currentTimeMillis()
            // The range includes both ends, so at the exact end instant the program still counts
            // as live.
            return now in startTimeMs..endTimeMs
        }

    /**
     * Progression de la diffusion du programme (0.0 à 1.0)
     */
    val progressPercent: Float
        get() {
            val now = System.currentTimeMillis()
            if (now < startTimeMs) return 0f
            if (now > endTimeMs) return 1f
            // Avoids dividing by zero when start equals end; e.g. start 0, end 3600000, now 900000
            // gives 0.25.
            val duration = (endTimeMs - startTimeMs).coerceAtLeast(1L)
            val elapsed = now - startTimeMs
            return (elapsed.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
        }
}
