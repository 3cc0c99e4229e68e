/*
 * Formats a number and amount pair, e.g. ("12", 500) becomes "12 = 500".
 */
package com.synerel.two_d_online.keypad

internal val CopyTextFormatter: (Pair<String, Int>) -> CharSequence = { (num, amt) -> "$num = $amt" }
