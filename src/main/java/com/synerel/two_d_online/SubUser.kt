package com.synerel.two_d_online

// One sub-user of the signed-in agent, with the day's totals the list shows.
data class SubUser(
    val id: Int,
    val displayId: Int,
    val username: String,
    val password: String,
    val commissionRate: Int,
    val totalSales: Double,
    val commissionAmount: Double,
    val netAmount: Double,
    val parentUserId: Int,
    val compensation: Int,
    val numberBrake: Int,
    val isActive: Int
)
