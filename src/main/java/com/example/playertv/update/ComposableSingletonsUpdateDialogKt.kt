/*
 * Holds one shared composable for the update dialog's headline badge: fixed text in
 * DialogLightRed, 12 sp extra-bold lettering with 1 sp spacing, padded 14 dp horizontally and 6 dp
 * vertically.
 */
package com.example.playertv.update

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeping the lambda in an object field means every use shares one instance.
 */
internal object ComposableSingletonsUpdateDialogKt {

    // Headline badge shown at the top of the update dialog
    internal val updateAvailableBadge: @Composable () -> Unit = {
        Text(
            "New Nimbus Player Update Available",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            color = DialogLightRed,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.sp
        )
    }
}
