/*
 * Groups warning items, adjusted number-amount pairs and full item strings into one result.
 */
package com.synerel.two_d_online.keypad

data class BrakeCheckResult(
    val warnings: MutableList<BrakeWarningItem>,
    val adjustedItems: MutableList<Pair<String, Int>>,
    val fullItems: MutableList<String>
)
