/*
 * Creates a new sub-user under a parent account, or edits an existing one when the launching
 * intent carries an "id" extra. onCreate binds the views and closes the screen if no parent id
 * arrives. In edit mode it fills the form from intent extras; otherwise it asks the server for the
 * next id. It also starts a background fetch of the agent's brake limit. Saving validates the form
 * on the main thread, posts it form-encoded from a one-off worker thread, and hands the reply to
 * handleResponse on the main looper. The fields parentUserId, isEditMode, editId and agentMaxBrake
 * are set in onCreate or by the fetch and read when saving.
 */
package com.synerel.two_d_online

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class AddSubUserActivity : AppCompatActivity() {

    private lateinit var etUsername: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etCompensation: TextInputEditText
    private lateinit var etNumberBrake: TextInputEditText
    private lateinit var switchAccountStatus: SwitchCompat
    private lateinit var tvStatusLabel: TextView
    private lateinit var btnSave: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var tvNextId: TextView

    /**
     * A value of 0 means the extra was absent. onCreate finishes the activity in that case, so
     * every request below is built with a nonzero parent id.
     */
    private var parentUserId: Int = 0

    // Base URL
    private val BASE_URL = System.getProperty("backend.url", "https://server.example/backend/")

    /**
     * Set only when the intent has an "id" extra. It picks the update or add endpoint and decides
     * whether a password is required.
     */
    private var isEditMode = false
    private var editId = -1
    /**
     * Zero means no limit is known. It stays 0 until fetchAgentMaxBrake succeeds, so a save made
     * before that reply arrives skips the brake check.
     */
    private var agentMaxBrake = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sub_user)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        etCommission = findViewById(R.id.etCommission)
        etCompensation = findViewById(R.id.etCompensation)
        etNumberBrake = findViewById(R.id.etNumberBrake)
        switchAccountStatus = findViewById(R.id.switchAccountStatus)
        tvStatusLabel = findViewById(R.id.tvStatusLabel)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        tvNextId = findViewById(R.id.tvNextId)

        parentUserId = intent.getIntExtra("parent_user_id", 0)

        // The early return stops the listeners and fetches below from being set up for an activity
        // that is already finishing.
        if (parentUserId == 0) {
            Toast.makeText(this, "Parent user ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The listener is registered before edit mode restores is_active. If that restore changes
        // the switch's state, the label and colour follow it too.
        switchAccountStatus.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                tvStatusLabel.text = "ON"
                tvStatusLabel.setTextColor(resources.getColor(android.R.color.holo_green_dark, null))
            } else {
                tvStatusLabel.text = "OFF"
                tvStatusLabel.setTextColor(resources.getColor(android.R.color.holo_red_dark, null))
            }
        }

        if (intent.hasExtra("id")) {
            isEditMode = true
            editId = intent.getIntExtra("id", -1)
            // Falls back to the record id when no display id is sent. For example, id 42 without
            // display_id shows "42".
            val displayId = intent.getIntExtra("display_id", editId)
            tvNextId.text = displayId.toString()

            etUsername.setText(intent.getStringExtra("username") ?: "")
            etPassword.setText(intent.getStringExtra("password") ?: "")
            etCommission.setText(intent.getIntExtra("commission_rate", 0).toString())
            // 85 is the same fallback saveSubUser uses when the compensation field is not a
            // number.
            etCompensation.setText(intent.getIntExtra("compensation", 85).toString())

            // Load Existing Number Brake
            etNumberBrake.setText(intent.getIntExtra("number_brake", 0).toString())

            // A missing is_active counts as active, and any value other than 1 counts as inactive.
            val isActive = intent.getIntExtra("is_active", 1) == 1
            switchAccountStatus.isChecked = isActive
        } else {
            fetchNextId()
        }

        btnBack.setOnClickListener { finish() }

        btnSave.setOnClickListener {
            // The parent's own active flag is read from preferences on every click and defaults to
            // true if never stored. When it is false, only a message is shown and nothing is sent.
            val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
            val parentIsActive = prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)

            if (!parentIsActive) {
                Toast.makeText(this, "\u101e\u1004\u1037\u103a\u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1000\u102d\u102f \u101a\u102c\u101a\u102e\u1015\u102d\u1010\u103a\u1011\u102c\u1038\u1015\u102b\u101e\u100a\u103a", Toast.LENGTH_SHORT).show()
            } else {
                saveSubUser()
            }
        }

        // Fetch Agent Limit on Start
        fetchAgentMaxBrake()
    }

    /**
     * Sends a GET with agent_id. On HTTP 200 with status "success", it stores number_brake, or 0
     * if that key is absent. Parsing and assignment run inside handler.post, so agentMaxBrake is
     * written only on the main thread, where saveSubUser reads it. A non-200 reply or a network
     * failure leaves the value unchanged. Malformed JSON, or a reply without "status", resets it
     * to 0.
     */
    private fun fetchAgentMaxBrake() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}get_agent_brake.php?agent_id=$parentUserId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            if (json.getString("status") == "success") {
                                agentMaxBrake = json.optInt("number_brake", 0)
                            }
                        } catch (e: Exception) { agentMaxBrake = 0 }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // shutdown still lets the already submitted task run to completion. It only stops this
        // single-use executor from taking more work, so its thread can end afterwards.
        executor.shutdown()
    }

    /**
     * Shows the id the server would assign next. Parse errors and network failures put "1" in the
     * label. A non-200 reply, or a status other than "success", leaves the label as it was.
     */
    private fun fetchNextId() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}get_next_sub_user_id.php?parent_user_id=$parentUserId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }

                    handler.post {
                        try {
                            val json = JSONObject(response)
                            if (json.getString("status") == "success") {
                                val nextId = json.getInt("next_id")
                                tvNextId.text = nextId.toString()
                            }
                        } catch (e: Exception) {
                            tvNextId.text = "1"
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { tvNextId.text = "1" }
            }
        }
        executor.shutdown()
    }

    private fun saveSubUser() {
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val commissionStr = etCommission.text.toString().trim()
        val compensationStr = etCompensation.text.toString().trim()
        val numberBrakeStr = etNumberBrake.text.toString().trim()

        val isActive = if (switchAccountStatus.isChecked) 1 else 0

        // Validation
        if (username.isEmpty()) { Toast.makeText(this, "\u1011\u102d\u102f\u1038\u101e\u102c\u1038\u1021\u1019\u100a\u103a \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b", Toast.LENGTH_SHORT).show(); return }
        // A password is required only when adding. In edit mode an empty password is simply left
        // out of the posted data.
        if (password.isEmpty() && !isEditMode) { Toast.makeText(this, "\u1005\u1000\u102c\u1038\u1040\u103e\u1000\u103a \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b", Toast.LENGTH_SHORT).show(); return }
        if (commissionStr.isEmpty()) { Toast.makeText(this, "\u1000\u1031\u102c\u103a\u1019\u101b\u103e\u1004\u103a % \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b", Toast.LENGTH_SHORT).show(); return }

        // The parse fallbacks run after the emptiness checks. Non-numeric commission such as "abc"
        // becomes 0 and passes the range check. An empty compensation becomes 85, and an empty
        // brake becomes 0.
        val commission = commissionStr.toIntOrNull() ?: 0
        val compensation = compensationStr.toIntOrNull() ?: 85
        val numberBrake = numberBrakeStr.toIntOrNull() ?: 0

        // Commission Validation
        if (commission < 0 || commission > 100) {
            Toast.makeText(this, "\u1000\u1031\u102c\u103a\u1019\u101b\u103e\u1004\u103a 0-100 \u1021\u1010\u103d\u1004\u103a\u1038 \u1016\u103c\u1005\u103a\u101b\u1019\u100a\u103a", Toast.LENGTH_SHORT).show()
            return
        }

        // Compensation Validation
        if (compensation < 0 || compensation > 100) {
            Toast.makeText(this, "\u1021\u101b\u1031\u102c\u103a\u1006 0-100 \u1021\u1010\u103d\u1004\u103a\u1038 \u1016\u103c\u1005\u103a\u101b\u1019\u100a\u103a", Toast.LENGTH_SHORT).show()
            return
        }

        // Validate Number Brake Limit
        if (agentMaxBrake > 0 && numberBrake > agentMaxBrake) {
            // Reached only when a limit is known and exceeded. With a limit of 50, entering 60 is
            // rejected here. With the limit still 0, any value passes.
            Toast.makeText(this, "$agentMaxBrake \u1018\u101b\u102d\u1010\u103a\u1011\u102d\u1015\u1032 \u1015\u1031\u1038\u1014\u102d\u102f\u1004\u103a\u1015\u102b\u1019\u101a\u103a", Toast.LENGTH_SHORT).show()
            return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // The same form serves both operations, and only the endpoint and the trailing id
                // parameter differ.
                val targetUrl = if (isEditMode) BASE_URL + "update_sub_user.php" else BASE_URL + "add_sub_user.php"
                val url = URL(targetUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Only username and password are URL-encoded, since they are free text. The other
                // fields are Ints and go in as digits.
                val encodedUser = java.net.URLEncoder.encode(username, "UTF-8")

                var postData = "username=$encodedUser&commission_rate=$commission&compensation=$compensation&number_brake=$numberBrake&is_active=$isActive"

                if (password.isNotEmpty()) postData += "&password=${java.net.URLEncoder.encode(password, "UTF-8")}"
                // Edit mode identifies the record by its own id. Add mode links the new record to
                // its parent instead.
                if (isEditMode) postData += "&id=$editId" else postData += "&parent_user_id=$parentUserId"

                // The body is written and closed before responseCode is read. Reading responseCode
                // completes the request and waits for the reply.
                val writer = java.io.OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // The reply is handed back to the main thread because handleResponse shows
                    // toasts and may finish the activity.
                    handler.post { handleResponse(response) }
                } else {
                    conn.disconnect()
                    // Any status other than 200 is reported with its numeric code, and the form
                    // stays open for another attempt.
                    handler.post { Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Connection, timeout and write failures end here. The exception message, which
                // may be null, is shown to the user.
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Success requires a "status" key equal to "success". Then it confirms and closes the screen,
     * which returns to the caller. Otherwise it shows the server's "message", or "Error" when
     * there is none. A reply that is not a JSON object shows "Invalid Response" and leaves the
     * form open.
     */
    private fun handleResponse(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "\u101e\u102d\u1019\u103a\u1038\u1006\u100a\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                val message = if (json.has("message")) json.getString("message") else "Error"
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }
}
