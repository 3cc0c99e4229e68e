/*
 * Hides the brake confirmation dialog without adding any of its held items.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

internal class ShowBrakeDialogDismiss(private val showBrakeDialog: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() { showBrakeDialog.value = false }
}
