/*
 * Plays a timed splash animation and then reports that it is done through a callback. One
 * coroutine launched on first composition drives four Animatable values one after another, and the
 * layout reads each value to set its scale, alpha or gradient strength, so every frame of an
 * animation recomposes or redraws the parts that read it. The layers stack in Box order: a radial
 * background, fixed light dots, a circular glow, then the centred icon and wordmark, with a footer
 * line pinned to the bottom.
 */
package com.example.playertv.ui.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.R
import com.example.playertv.ui.theme.PLAYERTVTheme
import kotlinx.coroutines.delay

// --- OCEAN & ELECTRIC THEME COLORS ---
private val DeepBlackBackground = Color(0xFF05070D) // Deep center background
private val DeepOceanSurface = Color(0xFF0E1424) // Surface color of the logo box
private val ElectricBlue = Color(0xFF1677FF) // Primary electric blue highlight
private val DeepViolet = Color(0xFF713BFF) // Technological electric purple accent
private val PureWhite = Color(0xFFFFFFFF) // Pure white
private val TextMuted = Color(0xFF8C9BAE) // Muted cool gray text

/**
 * The caller chooses what happens after the splash, usually navigation, through onSplashFinished;
 * it defaults to a no-op so the preview can compose it without wiring.
 */
@Composable
fun CinematicSplashScreen(
    onSplashFinished: () -> Unit = {}
) {
    // 1. Core entry logic settings
    val bgGlowScale = remember { Animatable(0.3f) }
    // Starts at 0 and drives the alpha of the dots, the circular glow and the whole branding
    // column, so all three fade in together.
    val contentAlpha = remember { Animatable(0f) }
    // Starts at 0.15 rather than 0, so the blue tint of the background is already faint on the
    // first frame (0.58 × 0.15 ≈ 0.087 alpha).
    val ambientGlow = remember { Animatable(0.15f) }
    // Sets only the strength of the icon's sweep gradient; the gradient itself never moves.
    val iconLightSweep = remember { Animatable(0f) }

    // Keyed on Unit, so the sequence starts once when the screen enters composition; if the screen
    // leaves composition first, the coroutine is cancelled and onSplashFinished is never called.
    // Each animateTo suspends until it ends, so the phases run in order rather than overlapping.
    LaunchedEffect(Unit) {
        // Zoom in smoothly and beautifully
        bgGlowScale.animateTo(
            targetValue = 1f,
            animationSpec = tween(1600, easing = FastOutSlowInEasing)
        )
        // Starts only after the 1600 ms zoom has fully finished.
        contentAlpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(1300)
        )
        ambientGlow.animateTo(
            targetValue = 1f,
            animationSpec = tween(1400, easing = FastOutSlowInEasing)
        )
        // Logo inner sweep shimmer
        iconLightSweep.animateTo(
            targetValue = 1f,
            animationSpec = tween(1200, easing = LinearEasing)
        )
        // Wait for aesthetic screening time
        delay(2200)
        // Reached about 7700 ms after start: 1600 + 1300 + 1400 + 1200 of animation plus the 2200
        // ms hold.
        onSplashFinished()
    }

    // The radial gradient uses its default centre, the middle of the box, with a radius of 1750
    // pixels, so the colour fades to the black edge colour at that distance.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        ElectricBlue.copy(alpha = 0.58f * ambientGlow.value), // Neon accent
                        DeepViolet.copy(alpha = 0.32f * ambientGlow.value), // Technological purple reflection
                        DeepBlackBackground
                    ),
                    radius = 1750f
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // --- 2. BACKGROUND LIGHT PARTICLES ---
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Dot centres are fractions of the canvas size, so they keep their layout on any
            // screen; on a 1920 × 1080 canvas the first dot sits at (422.4, 345.6).
            val w = size.width
            val h = size.height
            
            // Dots peak at 0.55 alpha when contentAlpha reaches 1.
            val particleAlpha = contentAlpha.value * 0.55f
            
            // Draw fixed light dots that fade in with the content
            drawCircle(color = ElectricBlue.copy(alpha = particleAlpha), radius = 7f, center = Offset(w * 0.22f, h * 0.32f))
            // Radii are raw pixels, not dp, so the dots look smaller on denser screens.
            drawCircle(color = PureWhite.copy(alpha = particleAlpha * 0.9f), radius = 5f, center = Offset(w * 0.78f, h * 0.25f))
            drawCircle(color = DeepViolet.copy(alpha = 0.95f * particleAlpha), radius = 9f, center = Offset(w * 0.84f, h * 0.68f))
            drawCircle(color = PureWhite.copy(alpha = 0.8f * particleAlpha), radius = 6f, center = Offset(w * 0.16f, h * 0.75f))
            drawCircle(color = ElectricBlue.copy(alpha = particleAlpha * 0.9f), radius = 8f, center = Offset(w * 0.52f, h * 0.18f))
        }

        // Intense central glowing effect directly behind the logo box
        Box(
            modifier = Modifier
                .size(280.dp)
                .scale(bgGlowScale.value * 1.3f)
                .alpha(contentAlpha.value * 0.48f)
                .clip(CircleShape)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(ElectricBlue.copy(alpha = 0.88f), DeepViolet.copy(alpha = 0.48f), Color.Transparent)
                    )
                )
        )

        // --- 3. CENTERED BRANDING VIEW ---
        Column(
            modifier = Modifier
                .scale(bgGlowScale.value)
                .alpha(contentAlpha.value),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // --- ICON CONTAINER WITH SHIMMER EDGE ---
            Surface(
                modifier = Modifier
                    .size(118.dp), // Sublime app icon container size
                shape = RoundedCornerShape(28.dp),
                color = DeepOceanSurface,
                shadowElevation = 22.dp,
                border = BorderStroke(
                    width = 2.dp,
                    brush = Brush.linearGradient(
                        colors = listOf(ElectricBlue, DeepViolet, PureWhite.copy(alpha = 0.85f), ElectricBlue)
                    )
                )
            ) {
                // The sweep box comes first and the Image second, so the logo is drawn over the
                // shimmer.
                Box(contentAlignment = Alignment.Center) {
                    // Shimmering light beam that flashes across the icon
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                brush = Brush.horizontalGradient(
                                    colors = listOf(
                                        Color.Transparent,
                                        ElectricBlue.copy(alpha = iconLightSweep.value * 0.45f),
                                        PureWhite.copy(alpha = iconLightSweep.value * 0.75f),
                                        Color.Transparent
                                    )
                                )
                            )
                    )
                    
                    // App logo on top of the shimmer
                    Image(
                        painter = painterResource(id = R.drawable.alin_icon_foreground),
                        contentDescription = "ALIN TV Logo",
                        modifier = Modifier.size(82.dp)
                    )
                }
            }

            // Separates the icon container from the wordmark row.
            Spacer(modifier = Modifier.height(26.dp))

            // --- FUTURISTIC TEXT BRANDING ---
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The two halves of the wordmark share size, weight and spacing and differ only in
                // colour, white here and blue for the second word.
                Text(
                    text = "ALIN",
                    color = PureWhite,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 2.sp
                )
                // Fixed gap between the two words of the wordmark.
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "TV",
                    color = ElectricBlue,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 2.sp
                )
            }

            // Keeps the tagline close under the wordmark.
            Spacer(modifier = Modifier.height(8.dp))

            // Being inside the column, the tagline scales and fades with the icon and wordmark.
            Text(
                text = "GLOBAL STREAMING PLATFORM",
                color = TextMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp
            )
        }

        // --- 4. FOOTER: Powered By Text ---
        Text(
            text = "Powered by Media3",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 32.dp),
            color = TextMuted.copy(alpha = 0.6f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Renders the splash screen in the IDE with the default no-op callback.
 */
@androidx.compose.ui.tooling.preview.Preview
@Composable
private fun CinematicSplashScreenPreview() {
    // Supplies the app theme around the preview; the splash screen sets its own colours on every
    // visible element.
    PLAYERTVTheme {
        CinematicSplashScreen()
    }
}
