package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

/**
 * Function object that moves the focus to the given field.
 */
internal class ActiveFieldSetter(private val activeField: MutableState<ActiveField>) :
    (ActiveField) -> Unit {
    override fun invoke(field: ActiveField) { activeField.value = field }
}
