package com.synerel.two_d_online.utils

import java.io.Serializable

// One bet read from pasted text, with the line it came from.
data class ParsedItem(
    val number: String,
    val amount: Int,
    val originalText: String
) : Serializable
