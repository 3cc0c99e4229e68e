package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

/**
 * Function object that routes every focus change through setActiveField instead of writing the
 * state directly.
 */
internal class ActiveFieldSetter(private val activeField: MutableState<ActiveField>) :
    (ActiveField) -> Unit {
    override fun invoke(it: ActiveField) { setActiveField(activeField, it) }
}
