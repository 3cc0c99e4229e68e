/*
 * Records a number with its original amount, adjusted amount and a reason text.
 */
package com.synerel.two_d_online.keypad

data class BrakeWarningItem(
    val number: String,
    val originalAmount: Int,
    val adjustedAmount: Int,
    val reason: String
)
