/*
 * Describes a country by key, name, flag text and a nullable code; being internal, it is visible
 * across the module.
 */
package com.example.playertv

internal data class CountryInfo(
    val key: String,
    val name: String,
    val code: String?,
    val flag: String
)
