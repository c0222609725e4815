/*
 * Holds reusable composable lambdas for the side channel menu: a textWhite close icon, plus the
 * placeholder text and leading icon of its channel search field. The search parts use the muted
 * and gray theme colours and small fixed sizes, so they sit below the main text.
 */
package com.example.playertv.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.playertv.ui.theme.TextGray as textGray
import com.example.playertv.ui.theme.TextMuted as textMuted
import com.example.playertv.ui.theme.TextWhite as textWhite

internal val sideMenuCloseIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = textWhite)
}

internal val searchPlaceholder: @Composable () -> Unit = {
  Text(text = "Search channels...", color = textMuted, fontSize = 11.sp)
}

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it and
 * the placeholder carries the meaning.
 */
internal val searchLeadingIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp), tint = textGray)
}
