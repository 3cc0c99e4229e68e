/*
 * Relies on CommissionStore's prefs name, key prefix and parser, so their formats must stay in
 * step.
 */
package com.synerel.two_d_online.store

import android.content.Context

// Sums each number's amount over every commission's submissions of one day and sales time.
object LedgerDataStore {
    fun fetchAggregatedNumbers(ctx: Context, saleDate: String, saleSessionId: Int): Map<String, Int> {
        // Sorted, so numbers come out in string order, e.g. "05" before "12".
        val totals = sortedMapOf<String, Int>()
        // The session id is compared as its decimal string, so 2 matches "2" but not "02".
        ctx.getSharedPreferences(CommissionStore.PREFS, Context.MODE_PRIVATE).all
            .filterKeys { it.startsWith(CommissionStore.PREFIX) }
            .values.flatMap { CommissionStore.parse(it as String) }
            .filter { it.date == saleDate && it.timeOfDay == saleSessionId.toString() }
            .forEach { submission -> submission.items.forEach { (n, a) -> totals[n] = (totals[n] ?: 0) + a } }
        return totals
    }
}
