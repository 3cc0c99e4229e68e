/*
 * Hides the brake-full dialog by clearing its shared visibility flag; nothing else changes.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

internal class ShowBrakeFullDialogDismiss(private val showBrakeFullDialog: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() { showBrakeFullDialog.value = false }
}
