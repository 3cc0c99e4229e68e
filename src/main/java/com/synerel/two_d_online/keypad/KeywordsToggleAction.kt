/*
 * Produces a click handler that flips the shared keyword-visibility flag each time it runs.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun KeywordsToggleAction(showKeywords: MutableState<Boolean>): () -> Unit = {
    showKeywords.value = !showKeywords.value
}
