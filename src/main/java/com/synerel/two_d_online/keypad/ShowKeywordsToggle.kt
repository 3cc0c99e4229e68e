/*
 * Callable that flips the shared showKeywords flag each time it is invoked.
 */
package com.synerel.two_d_online.keypad

internal class ShowKeywordsToggle(private val showKeywords: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showKeywords.value = !showKeywords.value }
}
