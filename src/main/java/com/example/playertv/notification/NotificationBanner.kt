/*
 * Shows the payload that AlinTvNotificationManager holds for in-app display: its title and body on
 * a card at the bottom of the screen, with a Dismiss button that records the id.
 */
package com.example.playertv.notification

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.ui.theme.DeepOceanCard
import com.example.playertv.ui.theme.ElectricBlueGlow
import com.example.playertv.ui.theme.TextGray
import com.example.playertv.ui.theme.TextWhite

/**
 * Holds no state and never hides itself; after onDismiss runs, the caller decides whether to stop
 * composing the banner.
 */
@Composable
fun NotificationBanner(payload: AlinTvNotificationPayload, onDismiss: () -> Unit) {
    // The box fills the screen inside a 24 dp margin only to place the card in its bottom end
    // corner, which is bottom right in a left-to-right layout.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomEnd) {
        // The card is fixed at 420 dp wide, so a long title or body wraps onto more lines instead
        // of widening it.
        Card(
            modifier = Modifier.width(420.dp),
            colors = CardDefaults.cardColors(containerColor = DeepOceanCard)
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(payload.title, color = TextWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(payload.body, color = TextGray, fontSize = 13.sp)
                // Aligned to the end of the column; a click calls onDismiss and does nothing else.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("DISMISS", color = ElectricBlueGlow)
                }
            }
        }
    }
}
