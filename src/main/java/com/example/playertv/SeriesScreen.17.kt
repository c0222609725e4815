/*
 * Supplies the colour palette and small styled pieces for a series screen: a one-line info tag, a
 * section title with an accent bar, and a focusable filter chip. The chip gets its background,
 * border, text weight and scale from two inputs, the caller's selected flag and its own focus
 * state. It reads focus from an interaction source that it remembers and also hands to
 * dpadClickable, so both use the same source.
 */
package com.example.playertv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.util.dpadClickable

/**
 * Colours used only in this file, except SeriesWhite, which is public.
 */
private val SeriesCard = Color(0xFF0E1A2E)
private val SeriesElevated = Color(0xFF13233D)
private val SeriesRed = Color(0xFF1B60F5)
private val SeriesRedLight = Color(0xFF00A8FF)
val SeriesWhite = Color(0xFFF0F4F8)
private val SeriesGray = Color(0xFF94A3B8)
private val SeriesBorder = Color(0x3300A8FF)

@Composable
private fun SeriesInfoTag(text: String) {
    // Wraps to one line with an ellipsis, so a long tag never grows taller than its padding.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
        color = SeriesWhite,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun SeriesSectionTitle(text: String) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 4 by 18 dp rounded bar in SeriesRed, drawn before the title and set apart from it by 9
        // dp.
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(18.dp)
                .background(SeriesRed, RoundedCornerShape(3.dp))
        )
        Spacer(modifier = Modifier.width(9.dp))
        Text(
            text = text,
            color = SeriesWhite,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp
        )
    }
}

/**
 * The caller owns selected and onClick; focus is tracked inside, so the chip looks focused without
 * any state passed in.
 */
@Composable
fun SeriesFilterChip(text: String, icon: ImageVector? = null, selected: Boolean, onClick: () -> Unit) {
    // Remembered so the focus flow survives recomposition; a new source on each pass would reset
    // isFocused to false.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Selected is checked first, so a selected chip keeps SeriesRed even when focused; focus only
    // lightens an unselected chip.
    val bg = when { selected -> SeriesRed; isFocused -> SeriesElevated; else -> SeriesCard }
    val contentColor = if (selected) Color.White else SeriesGray
    val shape = RoundedCornerShape(10.dp)
    // A focused unselected chip gets the thickest border, 2 dp, against 1.5 dp when selected and 1
    // dp at rest.
    val border = when {
        selected -> BorderStroke(1.5.dp, SeriesRedLight)
        isFocused -> BorderStroke(2.dp, SeriesRed)
        else -> BorderStroke(1.dp, SeriesBorder)
    }

    Surface(
        modifier = Modifier
            .height(34.dp)
            .graphicsLayer { scaleX = if (isFocused) 1.05f else 1f; scaleY = if (isFocused) 1.05f else 1f }
            .dpadClickable(interactionSource = interactionSource, onClick = onClick),
        shape = shape,
        color = bg,
        contentColor = contentColor,
        border = border
    ) {
        Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon is tinted the same as contentColor, white when selected and gray otherwise,
            // with a 6 dp gap before the label.
            if (icon != null) { Icon(icon, null, modifier = Modifier.size(14.dp), tint = if (selected) Color.White else SeriesGray); Spacer(modifier = Modifier.width(6.dp)) }
            // Bold when selected or focused, so the label stands out in either state.
            Text(text, fontSize = 11.sp, fontWeight = if (selected || isFocused) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
        }
    }
}
