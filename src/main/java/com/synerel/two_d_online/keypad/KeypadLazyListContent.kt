/*
 * Builds the lazy-list body that shows each pending entry as a numbered row of label and amount. A
 * long press undoes that entry. The entry list, total and per-label map belong to the caller, so
 * changes made here update the caller's totals and recompose the list.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Returns a LazyListScope lambda rather than emitting items itself, so the caller can pass it as a
 * lazy list's content block. Item keys join the row index and label, such as "0_12", which keeps
 * repeated labels distinct, but removing a row shifts every later index and so changes their keys.
 * On a long press, a label missing from sessionAmounts counts as 0 and ends at minus the entry's
 * amount.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun KeypadLazyListContent(
    displayEntries: SnapshotStateList<UiEntry>,
    totalAmount: MutableState<Int>,
    sessionAmounts: SnapshotStateMap<String, Int>
): LazyListScope.() -> Unit = {
    itemsIndexed(
        items = displayEntries,
        key = { idx, entry -> "${idx}_${entry.numLabel}" }
    ) { idx, entry ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .combinedClickable(
                    onClick = { },
                    // Long press removes the entry and rolls back its amounts
                    onLongClick = {
                        totalAmount.value -= entry.amount
                        val cur = sessionAmounts[entry.numLabel] ?: 0
                        sessionAmounts[entry.numLabel] = (cur - entry.amount)
                        displayEntries.remove(entry)
                    }
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weights 0.6 : 1.4 : 1 split the row into 20%, about 47% and about 33% of its width;
            // the shown position is 1-based.
            Text(text = (idx + 1).toString(), modifier = Modifier.weight(0.6f))
            Text(text = entry.numLabel, modifier = Modifier.weight(1.4f), textAlign = TextAlign.Center)
            Text(text = entry.amount.toString(), modifier = Modifier.weight(1f), textAlign = TextAlign.End)
        }
    }
}
