/*
 * Lists the signed-in agent's sub-users with today's totals and lets the agent add or edit one.
 * onCreate reads the agent's id from "UserPrefs" and wires the add button, and onResume reloads so
 * that changes show on return. loadSubUsers fetches on a background thread and posts the raw text
 * to the main thread. There, showSubUsers builds SubUser rows and a SubUserAdapter that gets
 * openEdit plus the session's id, name and state and the account's active flag. openEdit copies a
 * sub-user's fields into extras for the same form used for adding.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

// The agent's main screen: the sub-users with the day's totals.
class SubUserListActivity : AppCompatActivity() {

    private val BASE_URL = System.getProperty("backend.url", "https://server.example/backend/")

    private lateinit var rvSubUsers: RecyclerView
    private var userId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_user_list)
        rvSubUsers = findViewById(R.id.rvSubUsers)
        // 0 when no id has been stored.
        userId = getSharedPreferences("UserPrefs", MODE_PRIVATE).getInt("USER_ID", 0)
        findViewById<FloatingActionButton>(R.id.btnAddSubUser).setOnClickListener {
            // Unlike openEdit, this passes no "id" extra, only the parent id.
            startActivity(Intent(this, AddSubUserActivity::class.java).putExtra("parent_user_id", userId))
        }
    }

    override fun onResume() {
        super.onResume()
        loadSubUsers()
    }

    private fun loadSubUsers() {
        val handler = Handler(Looper.getMainLooper())
        // Taken on each load, so the list follows the current day.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val conn = URL("${BASE_URL}get_sub_users.php?parent_user_id=$userId&date=$date").openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                // The text is parsed and shown on the main thread, where views may be changed.
                handler.post { showSubUsers(JSONObject(response)) }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    private fun showSubUsers(json: JSONObject) {
        // Every field is read with a throwing getter, so a row without one of these keys fails the
        // whole list.
        val data = json.getJSONArray("data")
        val subUsers = (0 until data.length()).map { i ->
            val o = data.getJSONObject(i)
            SubUser(
                o.getInt("id"), o.getInt("display_id"), o.getString("username"), o.getString("password"),
                o.getInt("commission_rate"), o.getDouble("total_sales"), o.getDouble("commission_amount"),
                o.getDouble("net_amount"), o.getInt("parent_user_id"), o.getInt("compensation"),
                o.getInt("number_brake"), o.getInt("is_active")
            )
        }
        val adapter = SubUserAdapter(subUsers, ::openEdit, {})
        val session = json.getJSONObject("session")
        // Defaults to true when the flag was never stored.
        val isAccountActive = getSharedPreferences("UserPrefs", MODE_PRIVATE).getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
        adapter.updateSession(session.getInt("id"), session.getString("name"), session.getBoolean("is_active"), isAccountActive)
        // A new adapter on each load replaces the previous list.
        rvSubUsers.adapter = adapter
    }

    private fun openEdit(subUser: SubUser) {
        startActivity(Intent(this, AddSubUserActivity::class.java).apply {
            putExtra("id", subUser.id)
            putExtra("display_id", subUser.displayId)
            putExtra("username", subUser.username)
            putExtra("password", subUser.password)
            putExtra("commission_rate", subUser.commissionRate)
            putExtra("compensation", subUser.compensation)
            putExtra("number_brake", subUser.numberBrake)
            // is_active is passed on as the Int it arrived as.
            putExtra("is_active", subUser.isActive)
            putExtra("parent_user_id", subUser.parentUserId)
        })
    }
}
