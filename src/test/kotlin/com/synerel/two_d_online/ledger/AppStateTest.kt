/*
 * Runs AppState under Robolectric against a LedgerPrefs store written by hand before each test.
 * The store holds two customers' submissions, sales times, the selected date and time id, and
 * results. The tests check how lists, customers, today's totals, results and rates are read from
 * that store. They also check the fallback rates when no sales time matches, and that a call fails
 * while appContext is null.
 */
package com.synerel.two_d_online.ledger

import android.content.Context
import com.synerel.two_d_online.CommissionActivity
import com.synerel.two_d_online.app
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    /**
     * JUnit builds a new instance for each test, so only the preferences and the static list that
     * save() rewrites carry over.
     */
    private val state = AppState()

    @Before
    fun save() {
        AppState.appContext = app()
        // The list is static, so it is cleared first to stop earlier entries piling up.
        CommissionActivity.staticCommissionList.clear()
        CommissionActivity.staticCommissionList.addAll(listOf(CommissionActivity.Commission("c1", "Ko Ko"), CommissionActivity.Commission("c2", "Ma Ma")))
        // commit() writes synchronously, so the values are stored before the test reads them. One
        // c1 submission has another date and one c2 submission is under time 2, so today's totals
        // must leave both out.
        app().getSharedPreferences("LedgerPrefs", Context.MODE_PRIVATE).edit()
            .putString("submissions_c1", """[{"date":"2026-12-18","time_of_day":"1","items":[{"number":"12","amount":500},{"number":"34","amount":200}]},
                {"date":"2026-12-17","time_of_day":"1","items":[{"number":"12","amount":900}]}]""")
            .putString("submissions_c2", """[{"date":"2026-12-18","time_of_day":"1","items":[{"number":"12","amount":300}]},
                {"date":"2026-12-18","time_of_day":"2","items":[{"number":"56","amount":700}]}]""")
            .putString("sales_times", """[{"id":"1","commission":12.7,"multiplier":85},{"id":"2","commission":8,"multiplier":90}]""")
            .putString("selected_date", "2026-12-18").putString("current_sales_time_id", "1")
            .putString("results", """{"morning":"47","evening":"03"}""").commit()
    }

    @Test
    fun ledgerReadsTheSavedData() {
        // All four submissions count, whatever their date or time. c1's first totals 500 + 200 =
        // 700.
        val lists = state.getAllLists()
        assertEquals(4, lists.size)
        assertEquals(ListEntry("c1", "Ko Ko", "2026-12-18", "1", 700, listOf("12" to 500, "34" to 200)), lists[0])
        assertEquals(listOf(Customer("c1", "Ko Ko", 0f), Customer("c2", "Ma Ma", 0f)), state.getCustomers())
        assertEquals("2026-12-18", state.getCurrentDateString())
        assertEquals("1", state.getCurrentTime())
        // 12 is c1's 500 plus c2's 300, which makes 800. The 900 from another date and the 56
        // under time 2 stay out.
        assertEquals(mapOf("12" to 800, "34" to 200), state.getAggregatedNumbersForToday())
        assertEquals("47", state.winningNumber.getMorning())
        assertEquals("03", state.winningNumber.getEvening())
        // Sales time 1 stores commission 12.7 and multiplier 85, read back as 12 and 85f.
        assertEquals(12, state.settings.getCommissionRate())
        assertEquals(85f, state.settings.getCompensationRate())
    }

    @Test
    fun ratesFallBackWithoutAMatchingSalesTime() {
        app().getSharedPreferences("LedgerPrefs", Context.MODE_PRIVATE).edit().putString("current_sales_time_id", "9").commit()
        // No sales time has id 9, so the rates fall back to 10 and 80. No submission is under time
        // 9, so the totals are empty.
        assertEquals(10, state.settings.getCommissionRate())
        assertEquals(80f, state.settings.getCompensationRate())
        assertEquals(emptyMap<String, Int>(), state.getAggregatedNumbersForToday())
    }

    @Test(expected = IllegalStateException::class)
    fun callsNeedTheAppContext() {
        AppState.appContext = null
        state.getCurrentTime()
    }
}
