/*
 * Drives the Compose keypad of KeypadActivity by pressing its buttons through semantics nodes,
 * then reads the entry rows and totals it renders. Each test opens the activity against a fresh
 * backend that closes 44, caps 12 at 1000 and sets a global brake of 100000. Each test waits until
 * those settings have loaded, because the closed-number and brake dialogs depend on them. The save
 * tests then read the vouchers stored on the backend.
 */
package com.synerel.two_d_online

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.synerel.two_d_online.keypad.KeypadActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class KeypadActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val backend: StubBackend = startBackend("closed_numbers" to "44", "global_brake" to "100000", "brake_limit.12" to "1000")
    /**
     * Property initialisers run in order, so the sub-user is added to the backend that was just
     * started.
     */
    private val subUserId = addSubUser(backend, "aung")
    private lateinit var activity: KeypadActivity

    @After
    fun stop() = backend.stop()

    private fun open(extras: Intent.() -> Unit = {}) {
        val intent = Intent(app(), KeypadActivity::class.java).putExtra("sub_user_id", subUserId).putExtra("sub_user_name", "aung")
            .putExtra("parent_user_id", AGENT_ID).putExtra("session_id", 1).putExtra("session_name", "Morning").apply(extras)
        ActivityScenario.launch<KeypadActivity>(intent).onActivity { activity = it }
        // closedNumbers is private and read by reflection. Until both it and globalBrake are
        // loaded, entries would not be checked against these settings.
        val closed = KeypadActivity::class.java.getDeclaredField("closedNumbers").apply { isAccessible = true }
        waitFor { activity.globalBrake.value == 100000 && (closed.get(activity) as List<*>).isNotEmpty() }
    }

    /**
     * Matching the Button role keeps key presses off entry rows and labels that show the same
     * text.
     */
    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    private fun press(vararg keys: String) = keys.forEach { rule.onNode(hasText(it) and isButton).performClick() }

    private fun pressInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /**
     * Entry rows are the children of the scrollable list. Each row's first text is dropped and the
     * rest are joined with spaces, giving strings such as "12 500".
     */
    private fun entries() = rule.onAllNodes(hasParent(hasScrollToIndexAction())).fetchSemanticsNodes()
        .map { node -> node.config[SemanticsProperties.Text].drop(1).joinToString(" ") { it.text } }

    @Test
    fun digitsKeywordsAndReverseAddEntries() {
        open()
        // On OK, the first two digits form the number and the rest form the amount.
        press("1", "2", "5", "0", "0", "OK")
        assertEquals(listOf("12 500"), entries())
        // R adds the reversed number, and the amount after the slash goes to it: 34 at 200 and 43
        // at 100.
        press("3", "4", "R", "2", "0", "0", "/", "1", "0", "0", "OK")
        assertEquals(listOf("12 500", "34 200", "43 100"), entries())
        // After the toggle, the keyword key used next can be pressed.
        rule.onNode(hasContentDescription("toggle")).performClick()
        press("ထိပ်", "7", "5", "0", "OK")
        // 3 + 10 entries. The total is 500 + 200 + 100 + 10 × 50 = 1300.
        assertEquals(13, entries().size)
        assertTrue(entries().containsAll((0..9).map { "7$it 50" }))
        rule.onNodeWithText("Total: 1300").assertExists()

        // A long press on the first row removes it: 1300 − 500 = 800.
        rule.onAllNodes(hasParent(hasScrollToIndexAction()))[0].performTouchInput { longClick() }
        assertEquals("34 200", entries()[0])
        rule.onNodeWithText("Total: 800").assertExists()
        // DELETE and DELETE_ALL clear the typed input, so OK adds nothing and 12 rows remain.
        press("5", "DELETE", "6", "DELETE_ALL", "OK")
        assertEquals(12, entries().size)
    }

    @Test
    fun closedNumbersOpenTheClosedDialog() {
        open()
        press("4", "4", "1", "0", "0", "OK")
        // 44 is closed, so a dialog lists it instead of adding it.
        rule.onNode(hasText("44 = 100") and hasAnyAncestor(isDialog())).assertExists()
        // COPY puts the dialog's text on the clipboard and closes the dialog, adding no entry.
        pressInDialog("COPY")
        val clipboard = app().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("44 = 100", clipboard.primaryClip!!.getItemAt(0).text.toString())
        rule.onNode(isDialog()).assertDoesNotExist()
        assertEquals(emptyList<String>(), entries())

        rule.onNode(hasContentDescription("toggle")).performClick()
        press("ထိပ်", "4", "1", "0", "0", "OK")
        // This choice keeps the nine open numbers of 40–49 at 100 each, for a total of 900.
        pressInDialog("ယူမယ်")
        assertEquals((0..9).filter { it != 4 }.map { "4$it 100" }, entries())
        rule.onNodeWithText("Total: 900").assertExists()
    }

    @Test
    fun brakeLimitsWarnThenFill() {
        open()
        press("1", "2", "1", "5", "0", "0", "OK")
        // Above the 1000 limit for 12, the dialog shows the asked and capped amounts. Accepting
        // adds 12 at 1000.
        rule.onNode(hasText("12  1500 → 1000") and hasAnyAncestor(isDialog())).assertExists()
        pressInDialog("ယူမယ်")
        assertEquals(listOf("12 1000"), entries())
        press("1", "2", "1", "0", "0", "OK")
        // With 12 already at its limit, a further 100 only raises a notice naming 12, and OK adds
        // nothing.
        rule.onNode(hasText("12") and hasAnyAncestor(isDialog())).assertExists()
        pressInDialog("OK")
        rule.onNode(isDialog()).assertDoesNotExist()
        assertEquals(listOf("12 1000"), entries())
    }

    @Test
    fun saveStoresAVoucherUnlessTheAccountIsOff() {
        open()
        val prefs = app().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // The account flag is read from preferences at save time, so setting it after open still
        // blocks the save.
        prefs.edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).commit()
        press("5", "6", "3", "0", "0", "OK", "SAVE")
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())

        prefs.edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", true).commit()
        // The pending entry of 56 at 300 stays, so the saved voucher totals 300.
        press("SAVE")
        waitFor { activity.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Voucher #1"))
        val voucher = call(backend, "get_vouchers.php?sub_user_id=$subUserId&date=${today()}").getJSONArray("data").getJSONObject(0)
        assertEquals(300, voucher.getInt("total_amount"))
    }

    @Test
    fun itemsGoToTheChosenVoucher() {
        val voucherId = addVoucher(backend, subUserId, """[{"number":"12","amount":100}]""").getInt("voucher_id")
        // These extras make SAVE add to voucher voucherId instead of creating one: 100 + 300 =
        // 400, still in a single voucher.
        open { putExtra("voucher_id", voucherId); putExtra("is_add_to_voucher", true) }
        press("5", "6", "3", "0", "0", "OK", "SAVE")
        waitFor { activity.isFinishing }
        val vouchers = call(backend, "get_vouchers.php?sub_user_id=$subUserId&date=${today()}").getJSONArray("data")
        assertEquals(1, vouchers.length())
        assertEquals(400, vouchers.getJSONObject(0).getInt("total_amount"))
    }
}
