/*
 * Holds one channel's program list and answers which program is on air and which comes next,
 * judged against the system clock at each call.
 */
package com.example.playertv.data.epg

/**
 * Grille EPG d'une chaîne.
 * Contient la liste des programmes retournée par le serveur Xtream, sans persistance locale.
 */
data class EpgChannelSchedule(
    val tvgId: String,
    val channelName: String,
    val programs: List<EpgProgram> = emptyList()
) {
    /**
     * Retourne le programme actuellement en diffusion (live)
     */
    fun currentProgram(): EpgProgram? {
        // Takes the first live match in list order, so if entries overlap, the earliest-listed one
        // wins.
        return programs.firstOrNull { it.isLiveNow }
    }

    /**
     * Retourne le programme suivant (juste après le programme live)
     */
    fun nextProgram(): EpgProgram? {
        val now = System.currentTimeMillis()
        // Picks the first program starting when the live one ends or later, or after now if
        // nothing is live; this relies on the list being sorted by start.
        val live = currentProgram()
        return programs.firstOrNull { if (live != null) it !== live && it.startTimeMs >= live.endTimeMs else it.startTimeMs > now }
    }
}
