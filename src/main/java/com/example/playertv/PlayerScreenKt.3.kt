/*
 * Cancel handlers mark the auto-play prompt's shared MutableState flag as cancelled through
 * setAutoPlayCancelled. Play-next handlers do the same, then call saveProgress and onNext in that
 * order. Labels show Arabic text only for the exact code "ar".
 */
package com.example.playertv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Click handlers and labels for the auto-play prompt's Cancel and Play Now buttons.
fun cancelAutoPlayFirst(isAutoPlayCancelled: MutableState<Boolean>) { setAutoPlayCancelled(isAutoPlayCancelled, true) }

/**
 * Same body as cancelAutoPlayFirst, so either button only sets the flag.
 */
fun cancelAutoPlaySecond(isAutoPlayCancelled: MutableState<Boolean>) { setAutoPlayCancelled(isAutoPlayCancelled, true) }

@Composable fun RowScope.CancelLabel(languageCode: String) { Text(if (languageCode == "ar") "إلغاء" else "Cancel", fontSize = 11.sp) }

/**
 * The flag is set before onNext, and saveProgress runs before onNext switches items.
 */
fun cancelAndPlayNext(saveProgress: () -> Unit, onNext: () -> Unit, isAutoPlayCancelled: MutableState<Boolean>) { setAutoPlayCancelled(isAutoPlayCancelled, true); saveProgress(); onNext() }

fun playNextAfterCancel(saveProgress: () -> Unit, onNext: () -> Unit, isAutoPlayCancelled: MutableState<Boolean>) { setAutoPlayCancelled(isAutoPlayCancelled, true); saveProgress(); onNext() }

/**
 * Any other code, including an empty one, gets the English label.
 */
@Composable fun RowScope.PlayNowLabel(languageCode: String) { Text(if (languageCode == "ar") "تشغيل الآن" else "Play Now", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
