/*
 * Checks the clipboard import path end to end, and CopyLogic.parse on its own. The first test
 * pastes four lines from a sub-user row and corrects the one unreadable line in the preview
 * editor. It then passes the closed-number and brake-limit dialogs and inspects the ParseResult
 * handed to ClipboardConfirmationActivity. The other tests feed strings straight to the parser and
 * compare the bets it yields.
 */
package com.synerel.two_d_online

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_online.utils.CopyLogic
import com.synerel.two_d_online.utils.ParseResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ClipboardImportTest {

    /**
     * Keeps only the number and amount of each bet. fullR is passed through and defaults to true.
     */
    private fun parse(text: String, fullR: Boolean = true) = CopyLogic.parse(text, false, fullR).rawItems.map { it.number to it.amount }

    @Test
    fun importGoesThroughCorrectionClosedNumbersAndBrakeToConfirmation() {
        val backend = startBackend("closed_numbers" to "44", "brake_limit.12" to "1000")
        addSubUser(backend, "aung")
        val list = Robolectric.buildActivity(SubUserListActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rvSubUsers)
        waitFor { rv.adapter?.itemCount == 1 }
        // Measuring and laying out makes the RecyclerView create its row views; without this,
        // getChildAt(0) returns null.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        val clipboard = list.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("bets", "12-1500\n45R300\nထိပ် 4 100\n67 is two hundred"))

        rv.getChildAt(0).findViewById<android.view.View>(R.id.btnClipboard).performClick()
        val preview = ShadowDialog.getLatestDialog() as AlertDialog
        val root = preview.window!!.decorView
        root.withText("PAST").performClick()
        val editor = root.allOf(EditText::class.java).first()
        assertTrue(editor.text.startsWith("12-1500"))
        // The readable lines are taken, and only the unreadable one is left in the editor for
        // correction.
        root.withText("ထည့်မယ်").performClick()
        assertEquals("67 is two hundred", editor.text.toString())

        editor.setText("67=200")
        root.withText("ထည့်မယ်").performClick()
        waitFor { ShadowDialog.getLatestDialog() !== preview }
        // The keyword line with 4 and 100 puts 100 on each of 40 to 49, including the closed 44,
        // which this dialog lists. Confirming drops 44.
        val closed = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(closed.findViewById<android.widget.TextView>(android.R.id.message)!!.text.contains("44 = 100"))
        closed.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowDialog.getLatestDialog() !== closed }
        // 12 at 1500 is over its 1000 limit, and confirming this warning keeps 12 at 1000.
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(warning.findViewById<android.widget.TextView>(android.R.id.message)!!.text.contains("12"))
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(list).peekNextStartedActivity() != null }

        val intent = shadowOf(list).nextStartedActivity
        assertEquals(ClipboardConfirmationActivity::class.java.name, intent.component!!.className)
        val result = intent.getSerializableExtra("parse_result") as ParseResult
        val items = result.rawItems.map { it.number to it.amount }
        assertTrue(("12" to 1000) in items && ("54" to 300) in items && ("67" to 200) in items && ("43" to 100) in items)
        assertTrue(items.none { it.first == "44" })
        // 2700 = 1000 for 12, plus 300 each for 45 and 54, plus 900 for the nine open numbers of
        // 40–49, plus 200 for 67.
        assertEquals(2700, result.totalAmount)
        backend.stop()
    }

    @Test
    fun separatorsAndReverseMarkers() {
        // Each separator splits the number from the amount in the same way.
        for (line in listOf("12-500", "12=500", "12x500", "12X500", "12 500")) assertEquals(listOf("12" to 500), parse(line))
        // With fullR true, each reverse marker adds the reversed number at the full amount.
        for (line in listOf("12R500", "12r-500", "12®500", "12(r)500", "12အာ500", "12@500")) assertEquals(listOf("12" to 500, "21" to 500), parse(line))
        // The amount after the slash goes to the reversed number.
        assertEquals(listOf("12" to 500, "21" to 300), parse("12-500/300"))
        // With fullR false, the amount is split in half between the pair: 500 becomes 250 and 250.
        assertEquals(listOf("12" to 250, "21" to 250), parse("12R500", fullR = false))
    }

    @Test
    fun keywordLinesAndLinesItCannotRead() {
        // This keyword turns one amount into ten bets.
        assertEquals(10, parse("ပါဝါ 100").size)
        // Gives every ordered pair of distinct digits taken from 1, 2 and 3, which is six in all.
        assertEquals(listOf("12", "13", "21", "23", "31", "32"), parse("ခွေ 123-100").map { it.first })
        assertEquals(listOf("12" to 50, "34" to 50), parse("အကပ် 12/34-50"))
        // The blank line is skipped without being counted as invalid. 123-500 has three digits,
        // and 12- has no amount.
        val result = CopyLogic.parse("12-100\n\nhello\n123-500\n12-\nနောက် 5 200", false, true)
        assertEquals(listOf("12-100", "နောက် 5 200"), result.successfulItems)
        assertEquals(listOf("hello", "123-500", "12-"), result.invalidLines)
        // 11 bets = 1 from 12-100 plus 10 from the last line. The total is 100 + 10 × 200 = 2100.
        assertEquals(11, result.rawItems.size)
        assertTrue(result.rawItems.all { it.originalText in result.successfulItems })
        assertEquals(2100, result.totalAmount)
    }
}
