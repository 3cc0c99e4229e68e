/*
 * Serves as the base for the report screens. onCreate sets the shared layout, title and back
 * button, and onResume calls load, which subclasses override to call request and pass their rows
 * to showRows. request does the HTTP work on a background thread and hands the JSON back on the
 * main thread, so callbacks may touch views.
 */
package com.synerel.two_d_online

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

// The shared screen of a sub-user's reports: a title, rows and a total, loaded from the backend.
abstract class ReportActivity : AppCompatActivity() {

    /**
     * Paths are appended straight to this value, so it must end with a slash.
     */
    private val BASE_URL = System.getProperty("backend.url", "https://server.example/backend/")
    /**
     * Formatted once when the activity is created, so a screen left open past midnight keeps the
     * earlier date.
     */
    protected val today: String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * Lazy because the intent is not available at construction; 0 when the extra is missing.
     */
    protected val subUserId by lazy { intent.getIntExtra("sub_user_id", 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("sub_user_name") ?: ""
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the data after a child screen closes.
        load()
    }

    protected open fun load() {}

    protected fun showRows(rows: List<String>, total: Int) {
        findViewById<ListView>(R.id.lvItems).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        findViewById<TextView>(R.id.tvTotal).text = "Total: $total"
    }

    // GET the path, or POST the form data when given; a success answer goes to onSuccess, else its message is shown.
    protected fun request(path: String, postData: String?, onSuccess: (JSONObject) -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        // A new executor is made for each call; the shutdown below lets the queued task finish and
        // then ends its thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val conn = URL(BASE_URL + path).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                if (postData != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.outputStream.writer().use { it.write(postData) }
                }
                // A response code of 400 or more makes inputStream throw, and so does a body that
                // is not JSON; both end in the network error toast.
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                handler.post {
                    if (json.optString("status") == "success") onSuccess(json)
                    else Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }
}
