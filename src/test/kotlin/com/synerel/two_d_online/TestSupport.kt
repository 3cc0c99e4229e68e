package com.synerel.two_d_online

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.Properties

const val AGENT_ID = 7

// Starts the backend stand-in with the given admin settings and points the app at it.
fun startBackend(vararg settings: Pair<String, String>): StubBackend {
    val props = Properties()
    props.putAll(mapOf("session_id" to "1", "session_name" to "Morning", "session_open" to "true") + settings)
    val backend = StubBackend(props)
    System.setProperty("backend.url", backend.baseUrl)
    app().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putInt("USER_ID", AGENT_ID).commit()
    return backend
}

fun app(): Context = ApplicationProvider.getApplicationContext()

// Calls the stand-in as the app does (POST when form data is given).
fun call(backend: StubBackend, path: String, postData: String? = null): JSONObject {
    val conn = URL(backend.baseUrl + path).openConnection() as HttpURLConnection
    if (postData != null) {
        conn.doOutput = true
        conn.outputStream.writer().use { it.write(postData) }
    }
    return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
}

fun addSubUser(backend: StubBackend, name: String, commission: Int = 10): Int =
    call(backend, "add_sub_user.php", "username=$name&password=pw&commission_rate=$commission&parent_user_id=$AGENT_ID&is_active=1").getInt("id")

fun addVoucher(backend: StubBackend, subUserId: Int, items: String): JSONObject =
    call(backend, "add_voucher.php", "sub_user_id=$subUserId&parent_user_id=$AGENT_ID&session_id=1&session_name=Morning&items=" +
        java.net.URLEncoder.encode(items, "UTF-8"))

fun today(): String = LocalDate.now().toString()

// Runs the main looper until the background HTTP answers have arrived and the condition holds.
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}

// Every view below this one whose text is the given text.
fun View.withText(text: String): View {
    val found = ArrayList<View>()
    findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    return found.first { (it as android.widget.TextView).text.toString() == text }
}

fun <T : View> View.allOf(type: Class<T>): List<T> = when {
    type.isInstance(this) -> listOf(type.cast(this)!!)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).allOf(type) }
    else -> emptyList()
}
