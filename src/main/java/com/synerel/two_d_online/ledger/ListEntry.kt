package com.synerel.two_d_online.ledger

// One submission of a commission, with its number-amount items and their total.
data class ListEntry(
    val commissionId: String,
    val commissionName: String,
    val isoDay: String,
    val slot: String,
    val totalBet: Int,
    val items: List<Pair<String, Int>>
)
