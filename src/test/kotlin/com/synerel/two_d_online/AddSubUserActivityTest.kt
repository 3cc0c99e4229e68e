package com.synerel.two_d_online

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddSubUserActivityTest {
    private val backend = startBackend("agent_brake" to "3000")

    @After
    fun stop() = backend.stop()

    private fun launch(intent: Intent): AddSubUserActivity = Robolectric.buildActivity(AddSubUserActivity::class.java, intent).setup().get()

    private fun AddSubUserActivity.type(id: Int, text: String) = findViewById<TextInputEditText>(id).setText(text)

    private fun AddSubUserActivity.save() = findViewById<FloatingActionButton>(R.id.btnSave).performClick()

    private fun subUsers() = call(backend, "get_sub_users.php?parent_user_id=$AGENT_ID&date=${today()}").getJSONArray("data")

    @Test
    fun addsASubUserAfterItsChecks() {
        addSubUser(backend, "first")
        val activity = launch(Intent(app(), AddSubUserActivity::class.java).putExtra("parent_user_id", AGENT_ID))
        // agentMaxBrake is private, so reflection reads it. The wait holds until the backend's
        // agent_brake of 3000 has loaded, because the brake check at the third save compares
        // against it.
        val agentMaxBrake = AddSubUserActivity::class.java.getDeclaredField("agentMaxBrake").apply { isAccessible = true }
        // With "first" already stored, the next display id shown is 2.
        waitFor { activity.findViewById<TextView>(R.id.tvNextId).text.toString() == "2" && agentMaxBrake.get(activity) == 3000 }

        // Saving with every field empty shows a validation toast and does not finish the screen.
        activity.save()
        assertEquals("\u1011\u102d\u102f\u1038\u101e\u102c\u1038\u1021\u1019\u100a\u103a \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b", ShadowToast.getTextOfLatestToast())

        activity.type(R.id.etUsername, "second")
        activity.type(R.id.etPassword, "secret")
        // Username and password are filled here, so the commission of 150 is the check that
        // refuses this save.
        activity.type(R.id.etCommission, "150")
        activity.save()
        assertEquals("\u1000\u1031\u102c\u103a\u1019\u101b\u103e\u1004\u103a 0-100 \u1021\u1010\u103d\u1004\u103a\u1038 \u1016\u103c\u1005\u103a\u101b\u1019\u100a\u103a", ShadowToast.getTextOfLatestToast())

        activity.type(R.id.etCommission, "12")
        // A number brake of 4000 exceeds the agent's 3000, and the refusal toast starts with that
        // 3000 limit.
        activity.type(R.id.etNumberBrake, "4000")
        activity.save()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("3000 "))

        activity.type(R.id.etNumberBrake, "2000")
        activity.save()
        // Only a save that passes every check finishes the activity. The new sub-user comes second
        // in the list, at index 1 after "first".
        waitFor { activity.isFinishing }
        val added = subUsers().getJSONObject(1)
        assertEquals("second", added.getString("username"))
        assertEquals(2, added.getInt("display_id"))
        assertEquals(12, added.getInt("commission_rate"))
        assertEquals(2000, added.getInt("number_brake"))
    }

    @Test
    fun editModeFillsTheFieldsAndUpdates() {
        val id = addSubUser(backend, "aung", commission = 10)
        // The id extra puts the screen in edit mode: the fields are filled from the extras, and
        // save updates the record instead of adding one, so the backend still holds a single
        // sub-user.
        val intent = Intent(app(), AddSubUserActivity::class.java).putExtra("id", id).putExtra("display_id", 1).putExtra("username", "aung")
            .putExtra("password", "pw").putExtra("commission_rate", 10).putExtra("compensation", 80).putExtra("number_brake", 500)
            .putExtra("is_active", 1).putExtra("parent_user_id", AGENT_ID)
        val activity = launch(intent)
        // In edit mode the id label shows the display_id extra rather than a computed next id.
        assertEquals("1", activity.findViewById<TextView>(R.id.tvNextId).text.toString())
        assertEquals("aung", activity.findViewById<TextInputEditText>(R.id.etUsername).text.toString())
        assertEquals("80", activity.findViewById<TextInputEditText>(R.id.etCompensation).text.toString())
        assertEquals("500", activity.findViewById<TextInputEditText>(R.id.etNumberBrake).text.toString())

        activity.type(R.id.etCommission, "15")
        activity.save()
        waitFor { activity.isFinishing }
        assertEquals(15, subUsers().getJSONObject(0).getInt("commission_rate"))
        assertEquals(1, subUsers().length())
    }

    @Test
    fun statusSwitchShowsAndSendsTheState() {
        val activity = launch(Intent(app(), AddSubUserActivity::class.java).putExtra("parent_user_id", AGENT_ID))
        val switch = activity.findViewById<SwitchCompat>(R.id.switchAccountStatus)
        val label = activity.findViewById<TextView>(R.id.tvStatusLabel)
        // Unchecking updates the label text and its colour at once, without any save.
        switch.isChecked = false
        assertEquals("OFF", label.text.toString())
        assertEquals(activity.getColor(android.R.color.holo_red_dark), label.currentTextColor)
        activity.type(R.id.etUsername, "off")
        activity.type(R.id.etPassword, "pw")
        activity.type(R.id.etCommission, "5")
        activity.save()
        waitFor { activity.isFinishing }
        // The unchecked switch is sent as is_active 0.
        assertEquals(0, subUsers().getJSONObject(0).getInt("is_active"))
        switch.isChecked = true
        assertEquals("ON", label.text.toString())
        assertFalse(label.currentTextColor == activity.getColor(android.R.color.holo_red_dark))
    }

    @Test
    fun aTakenUsernameIsRefusedByTheBackend() {
        addSubUser(backend, "taken")
        val activity = launch(Intent(app(), AddSubUserActivity::class.java).putExtra("parent_user_id", AGENT_ID))
        activity.type(R.id.etUsername, "taken")
        activity.type(R.id.etPassword, "pw")
        activity.type(R.id.etCommission, "5")
        activity.save()
        // The refusal comes from the backend's reply, so the toast shows its message and the
        // screen stays open for another name.
        waitFor { ShadowToast.getTextOfLatestToast() == "Username already exists" }
        assertFalse(activity.isFinishing)
    }
}
