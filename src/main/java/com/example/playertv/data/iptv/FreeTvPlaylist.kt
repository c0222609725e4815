package com.example.playertv.data.iptv

/**
 * Representa una lista de reproducción M3U.
 * 
 * @param id Identificador de la lista
 * @param name Nombre descriptivo de la lista
 * @param icon Emoji o icono representativo
 * @param url URL del archivo M3U
 * @param country Códigos de país (ej: "US", "AR,ES")
 * @param language Códigos de idioma (ej: "spa", "eng")
 * @param section Sección a la que pertenece (ej: popular, sports)
 */
data class FreeTvPlaylist(
    val id: String,           // "es", "animation", "sports"
    val name: String,         // "España", "Cartoons", "Deportes"
    val icon: String,         // "🇪🇸", "🎬", "⚽"
    val url: String,          // URL completa del M3U
    val country: String? = null,
    val language: String? = null,
    val section: String       // ej: "popular", "sports"
)
