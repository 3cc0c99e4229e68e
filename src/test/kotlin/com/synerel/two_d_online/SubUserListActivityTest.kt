/*
 * Checks SubUserListActivity: the figures in a sub-user row, and where each row control leads.
 * Each test gets a backend with one sub-user, aung, at 10% commission. launch waits for that row
 * and lays out the list so the row views exist. Buttons are checked through the intents they
 * start, or through a toast and no intent when the account or the session is off.
 */
package com.synerel.two_d_online

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_online.keypad.KeypadActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubUserListActivityTest {
    private val backend = startBackend()
    private val subUserId = addSubUser(backend, "aung", commission = 10)

    @After
    fun stop() = backend.stop()

    private fun launch(): Pair<SubUserListActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(SubUserListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvSubUsers)
        waitFor { list.adapter?.itemCount == 1 }
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return activity to list
    }

    /**
     * Looks only at the first row; the tests that use it have a single row.
     */
    private fun RecyclerView.row(id: Int) = getChildAt(0).findViewById<android.view.View>(id)

    @Test
    fun listsSubUsersWithTheDaysTotals() {
        // 1500 in bets: the 10% commission is 150 and the net is 1500 − 150 = 1350, shown with
        // thousands separators.
        addVoucher(backend, subUserId, """[{"number":"12","amount":1000},{"number":"34","amount":500}]""")
        val (_, list) = launch()
        assertEquals("aung", (list.row(R.id.tvName) as TextView).text.toString())
        assertEquals("10%", (list.row(R.id.tvCommissionRate) as TextView).text.toString())
        assertEquals("1,500", (list.row(R.id.tvTotal) as TextView).text.toString())
        assertEquals("150", (list.row(R.id.tvCommissionAmt) as TextView).text.toString())
        assertEquals("1,350", (list.row(R.id.tvNet) as TextView).text.toString())
    }

    @Test
    fun addButtonOpensTheAddScreenAndTheListReloads() {
        val controller = Robolectric.buildActivity(SubUserListActivity::class.java).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.rvSubUsers)
        waitFor { list.adapter?.itemCount == 1 }
        controller.get().findViewById<android.view.View>(R.id.btnAddSubUser).performClick()
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(AddSubUserActivity::class.java.name, intent.component!!.className)
        assertEquals(AGENT_ID, intent.getIntExtra("parent_user_id", 0))
        addSubUser(backend, "thida")
        // The list reloads on resume, so the sub-user added meanwhile appears as a second row.
        controller.pause().resume()
        waitFor { list.adapter?.itemCount == 2 }
    }

    @Test
    fun rowMenuOpensEditModeWithEveryExtra() {
        val (activity, list) = launch()
        list.row(R.id.btnEdit).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The shadow calls the popup's listener with the first menu item, the one that opens edit
        // mode.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AddSubUserActivity::class.java.name, intent.component!!.className)
        assertEquals(subUserId, intent.getIntExtra("id", 0))
        assertEquals("aung", intent.getStringExtra("username"))
        assertEquals(10, intent.getIntExtra("commission_rate", 0))
        // addSubUser sends no compensation, yet the extra carries 85.
        assertEquals(85, intent.getIntExtra("compensation", 0))
        assertEquals(AGENT_ID, intent.getIntExtra("parent_user_id", 0))
    }

    @Test
    fun longPressCopiesTheAccount() {
        val (_, list) = launch()
        // A long press copies the agent id, username and password, and confirms with a toast.
        list.getChildAt(0).performLongClick()
        val clipboard = app().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(text.contains("AGENT ID : $AGENT_ID") && text.contains("USERNAME : aung") && text.contains("PASSWORD : pw"))
        assertEquals("ကော်ပီယူပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun plusOpensTheKeypadUnlessTheAccountIsOff() {
        val (activity, list) = launch()
        list.row(R.id.btnAdd).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(KeypadActivity::class.java.name, intent.component!!.className)
        assertEquals(subUserId, intent.getIntExtra("sub_user_id", 0))
        assertEquals(AGENT_ID, intent.getIntExtra("parent_user_id", 0))
        // The session id and name are the defaults that startBackend sets.
        assertEquals(1, intent.getIntExtra("session_id", 0))
        assertEquals("Morning", intent.getStringExtra("session_name"))

        // The account flag is read when + is clicked, so a fresh list with it set to false starts
        // nothing.
        app().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).commit()
        val (offActivity, offList) = launch()
        offList.row(R.id.btnAdd).performClick()
        assertNull(shadowOf(offActivity).nextStartedActivity)
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aClosedSessionBlocksTheKeypad() {
        // The per-test backend is replaced by one whose session is closed. startBackend points
        // backend.url at the new one, so the sub-user has to be added again.
        backend.stop()
        val closed = startBackend("session_open" to "false")
        addSubUser(closed, "aung")
        val (activity, list) = launch()
        list.row(R.id.btnAdd).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", ShadowToast.getTextOfLatestToast())
        closed.stop()
    }
}
