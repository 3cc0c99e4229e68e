/*
 * Collects app-wide reads behind one object. Lists and customers come from CommissionActivity's
 * static commission list and CommissionStore submissions. The selected date and session id come
 * from SellerPrefs, and they feed both the LedgerDataStore aggregation and the rate lookups in
 * SalesTimeStore. Every method that reaches preferences or stores goes through requireCtx, so the
 * companion appContext must be set before those calls. The inner classes use the same context and
 * current session id as the outer object.
 */
package com.synerel.two_d_online.ledger

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.synerel.two_d_online.CommissionActivity
import com.synerel.two_d_online.store.CommissionStore
import com.synerel.two_d_online.store.LedgerDataStore
import com.synerel.two_d_online.store.SalesTimeStore
import com.synerel.two_d_online.store.SellerPrefs
import org.json.JSONException

class AppState {

    companion object {
        @JvmStatic
        var appContext: Context? = null
    }

    /**
     * Compose state, so a composable that reads it re-runs whenever notifyDataChanged increments
     * it; the private setter keeps changes inside this class.
     */
    var refreshKey by mutableStateOf(0)
        private set

    fun notifyDataChanged() { refreshKey++ }

    val winningNumber = WinningNumber()
    val settings = Settings()
    val storage = Storage()

    val brokers: List<Broker> = listOf(
        Broker(id = "A"),
        Broker(id = "B")
    )

    /**
     * Adds one entry per submission, walking commissions in list order, so a commission with no
     * submissions adds nothing. totalBet sums each pair's amount; for example, items ("12",100)
     * and ("34",50) give 150.
     */
    fun getAllLists(): List<ListEntry> {
        val lists = ArrayList<ListEntry>()
        CommissionActivity.staticCommissionList.forEach { commission ->
            val submissions = CommissionStore.getSubmissions(commission.commissionId)
            submissions.forEach { submission ->
                val totalBet = submission.items.sumOf { it.second }
                lists.add(
                    ListEntry(
                        commissionId = commission.commissionId,
                        commissionName = commission.name,
                        isoDay = submission.date,
                        slot = submission.timeOfDay,
                        totalBet = totalBet,
                        items = submission.items
                    )
                )
            }
        }
        return lists
    }

    fun getCustomers(): List<Customer> {
        // Builds one customer per commission, with rate10 always set to 0f.
        return CommissionActivity.staticCommissionList.map { commission ->
            Customer(
                id = commission.commissionId,
                name = commission.name,
                rate10 = 0f
            )
        }
    }

    // Returns the selected date
    fun getCurrentDateString(): String =
        SellerPrefs.getSelectedDate(requireCtx())

    // Returns the currently selected session ID
    fun getCurrentTime(): String =
        SellerPrefs.getCurrentSalesTimeId(requireCtx())

    fun getAggregatedNumbersForToday(): Map<String, Int> {
        val ctx = requireCtx()

        // The session id is stored as a string; a non-numeric id falls back to session 0, so "3"
        // queries session 3.
        val sessionId = getCurrentTime().toIntOrNull() ?: 0

        return LedgerDataStore.fetchAggregatedNumbers(
            ctx = ctx,
            saleDate = getCurrentDateString(),
            saleSessionId = sessionId
        )
    }

    fun getSubmittedTotalsForToday(): Map<String, Int> = emptyMap()

    fun assignToBroker(broker: Broker, data: List<Pair<String, Int>>) {
    }

    /**
     * Throws IllegalStateException when appContext is still null.
     */
    private fun requireCtx(): Context =
        appContext ?: throw IllegalStateException("AppState.appContext not set")

    inner class WinningNumber {
        @Throws(JSONException::class)
        fun getMorning(): String =
            SellerPrefs.getMorningResult(requireCtx())

        @Throws(JSONException::class)
        fun getEvening(): String =
            SellerPrefs.getEveningResult(requireCtx())
    }

    inner class Settings {
        /**
         * Matches the sales time whose id equals the current session id string. A missing match or
         * a null commission yields 10; otherwise the commission is converted with toInt.
         */
        fun getCommissionRate(): Int {
            val defaultRate = 10

            val times = SalesTimeStore.getSalesTimes(requireCtx())
            val current = times.firstOrNull { it.id == getCurrentTime() }

            return current?.commission?.toInt() ?: defaultRate
        }

        fun getCompensationRate(): Float {
            val defaultRate = 80f

            val times = SalesTimeStore.getSalesTimes(requireCtx())
            val current = times.firstOrNull { it.id == getCurrentTime() }

            // Falls back to 80f when no sales time matches the session or its multiplier is null.
            return current?.multiplier ?: defaultRate
        }
    }

    inner class Storage {
        fun loadBreakAmount(): Int = 0
        fun saveBreakAmount(value: Int) {}
    }
}
