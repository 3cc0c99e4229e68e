package com.synerel.two_d_online

import androidx.appcompat.app.AppCompatActivity

// The seller ledger's commission (customer) screen; it keeps its list here for the other classes.
class CommissionActivity : AppCompatActivity() {

    data class Commission(val commissionId: String, val name: String)

    companion object {
        @JvmStatic
        val staticCommissionList = mutableListOf<Commission>()
    }
}
