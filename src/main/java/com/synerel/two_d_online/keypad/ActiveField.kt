package com.synerel.two_d_online.keypad

// The keypad field that takes the typed digits.
enum class ActiveField { Number, Amount }
