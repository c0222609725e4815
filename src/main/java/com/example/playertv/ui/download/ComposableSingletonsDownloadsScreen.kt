/*
 * Holds fixed composable lambdas for the downloads screen's icons, created once at file level and
 * reused instead of rebuilt at each call site. Each draws one Material icon with a content
 * description, and all but the delete icon take the shared textWhite tint.
 */
package com.example.playertv.ui.download

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.example.playertv.ui.theme.TextWhite as textWhite

internal val backIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back", tint = textWhite)
}

internal val pauseIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Pause, contentDescription = "Pause", tint = textWhite)
}

/**
 * The resume action draws the Download glyph, while its content description reads "Resume".
 */
internal val resumeIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Download, contentDescription = "Resume", tint = textWhite)
}

/**
 * Gets its own fixed ARGB colour instead of textWhite, so delete stands apart from the other
 * actions.
 */
internal val deleteIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete", tint = Color(4294916933L))
}
