/*
 * Pairs a number label and an integer amount with a Long id.
 */
package com.synerel.two_d_online.keypad

data class UiEntry(
    val numLabel: String,
    val amount: Int,
    val id: Long
)
