/*
 * Defines the app palette as top-level Compose Color constants in 0xAARRGGBB form. A few base
 * shades are written out as literals, and the rest are aliases that point back to them. Theme.kt
 * builds its schemes from the alias names, so editing a base value changes every alias and scheme
 * role that uses it.
 */
package com.example.playertv.ui.theme

import androidx.compose.ui.graphics.Color

// ============================================
// CINEMATIC DARK THEME
// Deep navy backgrounds with electric blue accents
// ============================================

// Primary Backgrounds (Deep Ocean Theme)
val MidnightBlue = Color(0xFF070E1B)
val MidnightBlueDark = Color(0xFF040711)
val DeepOceanBlue = Color(0xFF0E1A2E)
val DeepOceanCard = Color(0xFF13233D)
val DeepOceanElevated = Color(0xFF182C4A)

// Electric Blue Accents
val ElectricBlueAccent = Color(0xFF1B60F5)
val ElectricBlueGlow = Color(0xFF00A8FF)
val ElectricBlueDark = Color(0xFF0F4C81)

// Warm Gold Accents
val GoldenAccent = Color(0xFFFFD166)
val GoldenGlow = Color(0xFFFFB300)

// Text Colors
val TextWhite = Color(0xFFF0F4F8)
val TextGray = Color(0xFF94A3B8)
val TextMuted = Color(0xFF64748B)

// Utility Colors
val BorderDark = Color(0x3300A8FF)
/**
 * This has the same RGB as ElectricBlueGlow at full alpha, while BorderDark uses that blue at
 * alpha 0x33, about 20% opacity.
 */
val BorderCyanFocused = Color(0xFF00A8FF)
val SuccessGreen = Color(0xFF4CAF50)

// Legacy aliases (for compatibility)
val NetflixRed = ElectricBlueAccent
/**
 * Despite their names, these aliases resolve to the electric blue and navy values above.
 */
val NetflixRedLight = ElectricBlueGlow
val NetflixRedDark = ElectricBlueDark
val BackgroundDark = MidnightBlue
val SurfaceDark = DeepOceanBlue
val SurfaceElevated = DeepOceanCard

// Default Material colors (keep for compatibility)
val Purple80 = ElectricBlueGlow
/**
 * PurpleGrey80 and PurpleGrey40 are the only literals in this group; the others alias blue shades.
 */
val PurpleGrey80 = Color(0xFFD9D9D9)
val Pink80 = ElectricBlueGlow

val Purple40 = ElectricBlueAccent
val PurpleGrey40 = Color(0xFF737373)
val Pink40 = ElectricBlueDark

// Gold
val Gold = GoldenAccent
val GoldLight = GoldenGlow
/**
 * Gold and GoldDark both resolve to GoldenAccent, so they render identically.
 */
val GoldDark = GoldenAccent
