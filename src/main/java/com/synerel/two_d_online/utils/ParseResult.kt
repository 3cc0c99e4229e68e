package com.synerel.two_d_online.utils

import java.io.Serializable

// What CopyLogic.parse read: the lines it read, their bets, the lines it could not read (with a note each) and the total.
data class ParseResult(
    val successfulItems: MutableList<String>,
    val rawItems: ArrayList<ParsedItem>,
    val invalidLines: List<String>,
    val errors: List<String>,
    val totalAmount: Int
) : Serializable
