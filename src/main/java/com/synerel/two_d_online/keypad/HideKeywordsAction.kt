/*
 * Callable that hides the keyword list by setting the shared showKeywords flag to false.
 */
package com.synerel.two_d_online.keypad

internal class HideKeywordsAction(private val showKeywords: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showKeywords.value = false }
}
