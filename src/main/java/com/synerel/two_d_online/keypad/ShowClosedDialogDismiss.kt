/*
 * Hides the closed-numbers dialog without copying or checking any of its items.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

internal class ShowClosedDialogDismiss(private val showClosedDialog: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() { showClosedDialog.value = false }
}
