package com.example.playertv.data.iptv

/**
 * Información sobre un país disponible en el catálogo IPTV.
 * @param code Código del país (ej: "AR", "US", "ES")
 * @param name Nombre del país (ej: "Argentina", "Estados Unidos")
 * @param flagEmoji Emoji de bandera (ej: "🇦🇷", "🇺🇸")
 * @param channelCount Número de canales disponibles
 */
data class CountryInfo(
    val code: String,
    val name: String,
    val flagEmoji: String,
    val channelCount: Int
)
