/*
 * Builds the submit handler, which passes the entries as label-amount pairs, in list order, plus
 * the running total to the commit callback. It does nothing when the list is empty.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun SubmitAction(
    displayEntries: SnapshotStateList<UiEntry>,
    onCommitSubmission: (List<Pair<String, Int>>, Int) -> Unit,
    totalAmount: MutableState<Int>
): () -> Unit = {
    if (displayEntries.isNotEmpty()) {
        val items = displayEntries.map { it.numLabel to it.amount }
        onCommitSubmission(items, totalAmount.value)
    }
}
