package com.synerel.two_d_online.store

import android.content.Context
import org.json.JSONArray

// The sales times, kept in "LedgerPrefs" under "sales_times" as a JSON array of {"id", "commission", "multiplier"}.
object SalesTimeStore {

    data class SalesTime(val id: String, val commission: Double, val multiplier: Float)

    fun getSalesTimes(ctx: Context): List<SalesTime> {
        val array = JSONArray(ctx.getSharedPreferences(CommissionStore.PREFS, Context.MODE_PRIVATE).getString("sales_times", null) ?: "[]")
        return (0 until array.length()).map { i ->
            array.getJSONObject(i).run { SalesTime(getString("id"), getDouble("commission"), getDouble("multiplier").toFloat()) }
        }
    }
}
