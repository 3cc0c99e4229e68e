/*
 * Checks the report screens reached from a sub-user row, and the clipboard confirmation screen.
 * Every test starts with one sub-user and two vouchers for today: #1 holds 12=1000 and 34=500, and
 * #2 holds 12=200. Screens are opened by clicking the row's button and building whatever activity
 * the started intent names. Their rows are read as strings from the adapter of lvItems.
 */
package com.synerel.two_d_online

import android.content.Context
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_online.keypad.KeypadActivity
import com.synerel.two_d_online.utils.ParseResult
import com.synerel.two_d_online.utils.ParsedItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ReportScreensTest {
    private val backend = startBackend()
    private val subUserId = addSubUser(backend, "aung")

    init {
        addVoucher(backend, subUserId, """[{"number":"12","amount":1000},{"number":"34","amount":500}]""")
        addVoucher(backend, subUserId, """[{"number":"12","amount":200}]""")
    }

    @After
    fun stop() = backend.stop()

    // Opens the report screen that the row's button starts, as the app does.
    private fun openFromRow(button: Int): ReportActivity = controllerFromRow(button).get()

    /**
     * The intent names the concrete class, which is cast to ReportActivity, so every button passed
     * in must start a subclass of it. The controller is returned so a test can pause and resume
     * the screen.
     */
    private fun controllerFromRow(button: Int): org.robolectric.android.controller.ActivityController<ReportActivity> {
        val list = Robolectric.buildActivity(SubUserListActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rvSubUsers)
        waitFor { rv.adapter?.itemCount == 1 }
        // Layout creates the row views that getChildAt needs.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        rv.getChildAt(0).findViewById<TextView>(button).performClick()
        val intent = shadowOf(list).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<ReportActivity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    private fun ReportActivity.rows(): List<String> {
        val lv = findViewById<ListView>(R.id.lvItems)
        // Waits for the adapter to be set before counting rows.
        waitFor { lv.adapter != null }
        return (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() }
    }

    private fun ReportActivity.total() = findViewById<TextView>(R.id.tvTotal).text.toString()

    @Test
    fun combinedNumbersSumEachNumber() {
        // 12 is summed over both vouchers, 1000 + 200 = 1200, and the total is 1200 + 500 = 1700.
        val screen = openFromRow(R.id.btnGanan)
        assertTrue(screen is CombinedNumbersActivity)
        assertEquals(listOf("12  1200", "34  500"), screen.rows())
        assertEquals("Total: 1700", screen.total())
    }

    @Test
    fun aChosenVoucherTakesAddedItems() {
        val controller = controllerFromRow(R.id.btnBaungcha)
        val screen = controller.get()
        // Each row gives the voucher number and its total, then its items.
        assertEquals(listOf("#1  1500\n12=1000, 34=500", "#2  200\n12=200"), screen.rows())
        val lv = screen.findViewById<ListView>(R.id.lvItems)
        lv.performItemClick(lv, 0, 0)
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(KeypadActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("voucher_id", 0))
        assertTrue(intent.getBooleanExtra("is_add_to_voucher", false))

        val keypad = Robolectric.buildActivity(KeypadActivity::class.java, intent).setup().get()
        // Skips the keypad's UI: addItemsToVoucher sends 56 at 300 straight to voucher 1.
        keypad.addItemsToVoucher(intent.getIntExtra("voucher_id", 0), listOf("56" to 300), 300)
        waitFor { keypad.isFinishing }
        // Pausing and resuming reloads the list, so voucher 1 shows 1500 + 300 = 1800 with the new
        // item.
        controller.pause().resume()
        waitFor { screen.rows()[0] == "#1  1800\n12=1000, 34=500, 56=300" }
    }

    @Test
    fun rangeSummaryTotalsTheWeekEndingOnTheBaseDate() {
        // The range ends on SELECTED_DATE, which is set here to today.
        app().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("SELECTED_DATE", today()).commit()
        val screen = openFromRow(R.id.btnAkway)
        val rows = screen.rows()
        // Seven days, from six days back to today. Only today has vouchers, 1500 + 200 = 1700.
        assertEquals(7, rows.size)
        assertEquals("${LocalDate.now().minusDays(6)}  0", rows[0])
        assertEquals("${today()}  1700", rows[6])
        assertEquals("Total: 1700", screen.total())
    }

    @Test
    fun confirmationSavesTheImportedBetsAsAVoucher() {
        val items = arrayListOf(ParsedItem("45", 300, "45-300"), ParsedItem("54", 300, "45R300"))
        // successfulItems is left empty, and the screen still lists the two rawItems.
        val intent = Intent(app(), ClipboardConfirmationActivity::class.java)
            .putExtra("parse_result", ParseResult(mutableListOf(), items, emptyList(), emptyList(), 600))
            .putExtra("sub_user_id", subUserId).putExtra("sub_user_name", "aung").putExtra("parent_user_id", AGENT_ID)
            .putExtra("session_id", 1).putExtra("session_name", "Morning")
        val screen = Robolectric.buildActivity(ClipboardConfirmationActivity::class.java, intent).setup().get()
        assertEquals(listOf("45  300", "54  300"), screen.rows())
        assertEquals("Total: 600", screen.total())
        screen.findViewById<android.widget.Button>(R.id.btnConfirm).performClick()
        waitFor { screen.isFinishing }
        // Two vouchers already exist, so this one is #3 and sits at index 2.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Voucher #3"))
        val saved = call(backend, "get_vouchers.php?sub_user_id=$subUserId&date=${today()}").getJSONArray("data").getJSONObject(2)
        assertEquals(600, saved.getInt("total_amount"))
    }
}
