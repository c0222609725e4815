/*
 * Draws one side tab chip inside a lazy list, highlighting the tab held in selectedTab. A D-pad
 * click makes that tab current and clears selectedSubFilter, so the sub filter resets on every tab
 * click.
 */
package com.example.playertv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.playertv.ui.theme.NetflixRed
import com.example.playertv.ui.theme.SurfaceElevated
import com.example.playertv.ui.theme.TextWhite
import com.example.playertv.util.dpadClickable

internal class SideTabItemContent(
    private val items: List<SideTab>,
    private val selectedTab: MutableState<SideTab>,
    private val selectedSubFilter: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from the same items list the lazy list was built from, or this
        // lookup throws.
        val tab = items[index]
        // This one equality check picks both the background color and the bold weight. Reading the
        // state here recomposes the chip when the selection changes.
        val isSelected = tab == selectedTab.value
        Box(
            Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(if (isSelected) NetflixRed else SurfaceElevated)
                .dpadClickable {
                    selectedTab.value = tab
                    // Resetting after the tab switch stops a sub filter picked under the previous
                    // tab from carrying over.
                    selectedSubFilter.value = null
                }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                tab.labelEn,
                color = TextWhite,
                fontSize = 11.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
