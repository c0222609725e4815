/*
 * Wraps composable content in MaterialTheme using one of two color schemes plus the shared
 * Typography. Both schemes assign the same palette aliases to the same roles, so the darkTheme
 * flag picks a different scheme object. Only roles left unset differ, and those fall back to each
 * builder's own defaults.
 */
package com.example.playertv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not listed here, such as error, keep darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    // Primary colors - Electric Blue accent
    primary = NetflixRed,
    onPrimary = TextWhite,

    // Secondary
    secondary = NetflixRedLight,
    onSecondary = TextWhite,

    // Tertiary - Additional accent colors
    tertiary = NetflixRedDark,
    onTertiary = TextWhite,

    // Background
    background = BackgroundDark,
    onBackground = TextWhite,

    // Surface
    surface = SurfaceDark,
    onSurface = TextWhite,
    surfaceVariant = SurfaceElevated,
    onSurfaceVariant = TextGray,

    // Outline - border highlight
    outline = BorderDark
)

/**
 * Unset roles take lightColorScheme defaults, which can clash with these dark backgrounds.
 */
private val LightColorScheme = lightColorScheme(
    // Same colors as the dark scheme
    primary = NetflixRed,
    onPrimary = TextWhite,

    secondary = NetflixRedLight,
    onSecondary = TextWhite,

    tertiary = NetflixRedDark,
    onTertiary = TextWhite,

    background = BackgroundDark,
    onBackground = TextWhite,

    surface = SurfaceDark,
    onSurface = TextWhite,
    surfaceVariant = SurfaceElevated,
    onSurfaceVariant = TextGray,

    outline = BorderDark
)

@Composable
fun PLAYERTVTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Callers that pass no arguments get DarkColorScheme.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Typography overrides only bodyLarge, so every other text style uses Material defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
