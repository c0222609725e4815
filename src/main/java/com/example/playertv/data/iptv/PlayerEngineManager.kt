/*
 * Stores and reports the player engine choice; reading always returns EXOPLAYER_PRIMARY without
 * touching preferences.
 */
package com.example.playertv.data.iptv

import android.content.Context

object PlayerEngineManager {
    private const val PREFS_NAME = "playertv_engine_prefs"
    private const val KEY_ENGINE_PREF = "selected_player_engine"

    fun getSelectedEngine(context: Context): PlayerEnginePreference {
        // The ExoPlayer engine is always used, whatever is stored
        return PlayerEnginePreference.EXOPLAYER_PRIMARY
    }

    fun setSelectedEngine(context: Context, engine: PlayerEnginePreference) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Writes the EXOPLAYER_PRIMARY key whatever engine argument is passed, and apply() saves
        // it asynchronously.
        prefs.edit().putString(KEY_ENGINE_PREF, PlayerEnginePreference.EXOPLAYER_PRIMARY.key).apply()
    }
}
