/*
 * Copies the closed items as text, one "num = amt" line per item, and closes the dialog.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

internal class ClosedDialogCopyAction(
    private val copyToClipboard: ((String) -> Unit)?,
    private val closedDialogItems: MutableState<List<Pair<String, Int>>>,
    private val showClosedDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val items = closedDialogItems.value
        val copyText = items.joinToString("\n", transform = CopyTextFormatter)
        // With no clipboard callback nothing is copied, but the dialog still closes.
        copyToClipboard?.invoke(copyText)
        showClosedDialog.value = false
    }
}
