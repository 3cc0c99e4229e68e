/*
 * Supplies the toggle's icon content: a white collapse arrow while keywords are shown and an
 * expand arrow while they are hidden. The flag is read inside the lambda, so the icon recomposes
 * whenever the flag changes.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun KeywordsToggleIcon(showKeywords: MutableState<Boolean>): @Composable () -> Unit = {
    Icon(
        imageVector = if (showKeywords.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
        contentDescription = "toggle",
        tint = Color.White
    )
}
