/*
 * Hosts the keypad screen where number and amount items are entered. It loads per-session closed
 * numbers, front digits and brake limits from the backend, then submits the items either as a new
 * voucher or as additions to an existing one. onCreate reads ids from the launching intent, starts
 * three background fetches and sets the Compose content. Each fetch runs on its own single-thread
 * executor and posts the response text to the main looper, where a parse method fills the
 * activity's fields. A successful submission plays a tone and finishes the activity.
 */
package com.synerel.two_d_online.keypad

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the ids captured in onCreate so that onResume can refetch without reading the intent
 * again.
 */
class KeypadActivity : ComponentActivity() {

    // ==========================================
    // STATE VARIABLES
    // ==========================================
    private var storedSubUserId: Int = 0
    /**
     * Copied from the intent in onCreate. onResume refetches only when this is above 0, so a
     * launch without parent_user_id never refreshes.
     */
    private var storedParentUserId: Int = 0
    private var storedSessionId: Int = 0

    /**
     * Read from a JVM system property, with a fallback. Every endpoint path is appended directly
     * to it, so the value must end with a slash.
     */
    private val BASE_URL = System.getProperty("backend.url", "https://lottery-api.example/backend/")
    
    // Closed numbers list
    private val closedNumbers = mutableListOf<String>()
    /**
     * Together with closedNumbers, these are plain lists rather than Compose state, so filling
     * them causes no redraw. They are read only when checkForClosedNumbers runs.
     */
    private val frontNumbers = mutableListOf<String>()
    
    /**
     * Null when construction in onCreate failed, or after onDestroy. Callers use ?. so the tone is
     * simply skipped.
     */
    private var toneGenerator: ToneGenerator? = null

    // Brake state
    val agentBrake = mutableStateOf(0)
    /**
     * Written only by parseBrakeLimits on the main thread. The content lambda in onCreate reads
     * .value, so each update recomposes KeypadScreen. Both stay 0 until the first successful
     * response.
     */
    val globalBrake = mutableStateOf(0)
    /**
     * Per-number admin limits. Only entries with a positive brake_limit are kept, so an absent key
     * means no limit was sent for that number.
     */
    val adminBrakeLimits = mutableStateMapOf<String, Int>()
    
    /**
     * Keyed by number string and replaced wholesale on each brake response. agentAmounts is filled
     * from the user_amounts key. The screen receives toMap() copies.
     */
    val totalAmounts = mutableStateMapOf<String, Int>()
    val agentAmounts = mutableStateMapOf<String, Int>()

    // Mode states
    val isOnMode = mutableStateOf(true)
    /**
     * Both start as true and keep that value until a successful brake response carries is_on_mode
     * or is_full_r.
     */
    val isFullRMode = mutableStateOf(true)

    /**
     * Missing extras fall back to 0 or empty strings. A 0 user id blocks saving a new voucher. A 0
     * voucher_id forces the new-voucher path even when is_add_to_voucher is true.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. GET DATA FROM INTENT
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        val parentUserId = intent.getIntExtra("parent_user_id", 0)
        val voucherId = intent.getIntExtra("voucher_id", 0)
        val isAddToVoucher = intent.getBooleanExtra("is_add_to_voucher", false)
        
        // 2. Session from Intent
        val sessionId = intent.getIntExtra("session_id", 0)
        val sessionName = intent.getStringExtra("session_name") ?: ""
        
        // Store for later use
        storedSubUserId = subUserId
        storedParentUserId = parentUserId
        storedSessionId = sessionId

        // 3. Fetch data with session_id
        fetchClosedNumbers(sessionId)
        fetchFrontNumbers(sessionId)
        fetchBrakeLimits(parentUserId, sessionId, subUserId)

        // The lambda reads the brake values, maps and mode flags during composition, which
        // subscribes it to them. toMap() takes a fresh snapshot on each recomposition.
        setContent {
            MaterialTheme {
                Surface {
                    KeypadScreen(
                        // Basic data
                        userName = subUserName,
                        agentBrake = agentBrake.value,
                        globalBrake = globalBrake.value,
                        adminBrakeLimits = adminBrakeLimits.toMap(),
                        totalAmounts = totalAmounts.toMap(),
                        agentAmounts = agentAmounts.toMap(),
                        
                        // Mode states
                        isOnMode = isOnMode.value,
                        isFullRMode = isFullRMode.value,
                        
                        // Callbacks
                        onBackClick = { finish() },
                        
                        // onSave callback
                        onSave = { items, total ->
                            val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                            val isAccountActive = sharedPref.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
                            
                            if (!isAccountActive) {
                                // The USER_ACCOUNT_IS_ACTIVE preference defaults to true when
                                // absent. Only an explicit false blocks saving and shows this
                                // message.
                                Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                            } else {
                                if (items.isNotEmpty()) {
                                    // Adding to a voucher needs both the flag and a positive
                                    // voucherId; otherwise a new voucher is created, which needs
                                    // positive user ids. Example: is_add_to_voucher true with
                                    // voucher_id 0 falls through to saveVoucher.
                                    if (isAddToVoucher && voucherId > 0) {
                                        addItemsToVoucher(voucherId, items, total)
                                    } else {
                                        if (subUserId > 0 && parentUserId > 0) {
                                            saveVoucher(subUserId, parentUserId, items, total, sessionId, sessionName)
                                        } else {
                                            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                } else {
                                    // With an empty item list, nothing is sent to the server.
                                    Toast.makeText(this, "စာရင်းထည့်ပါ", Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                        
                        // checkForClosedNumbers callback
                        checkForClosedNumbers = { expandedItems, isReverseInput, onResult ->
                            checkForClosedNumbers(expandedItems, isReverseInput, onResult)
                        },
                        
                        // copyTextToClipboard callback
                        copyTextToClipboard = { text ->
                            copyTextToClipboard(text)
                        }
                    )
                }
            }
        }

        // The ToneGenerator constructor can throw when audio resources are unavailable. Leaving
        // the field null just silences the success tone.
        try { toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100) } catch (e: Exception) { toneGenerator = null }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate on first start, so brake limits and closed
        // numbers are requested twice at that point. Front numbers are fetched only in onCreate.
        if (storedParentUserId > 0) {
            fetchBrakeLimits(storedParentUserId, storedSessionId, storedSubUserId)
            fetchClosedNumbers(storedSessionId)
        }
    }

    // ==========================================================
    // FETCH BRAKE LIMITS
    // ==========================================================
    private fun fetchBrakeLimits(agentId: Int, sessionId: Int, subUserId: Int) {
        // A fresh executor is created per call. shutdown() below lets the one submitted task
        // finish and then lets the thread end, so nothing has to be kept or closed later.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        // The date is taken from the device clock. Locale.US keeps the digits ASCII whatever the
        // device locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = sdf.format(Date())

        executor.execute {
            try {
                // All query values are ints or the formatted date, so none is URL-encoded.
                val url = URL("${BASE_URL}get_brake_limits.php?date=$date&session_id=$sessionId&agent_id=$agentId&sub_user_id=$subUserId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                
                // Non-200 responses and exceptions are only logged. The previous brake state stays
                // in place and the user sees nothing.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    // Parsing is posted to the main looper because it writes Compose state and may
                    // show a toast.
                    handler.post { parseBrakeLimits(responseText) }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
        executor.shutdown()
    }

    /**
     * Updates state only when status is success, and any absent key leaves the current value. A
     * positive sub_user_brake wins over agent_brake. Example: sub_user_brake 0 with agent_brake
     * 5000 gives 5000, while sub_user_brake 2000 gives 2000 whatever agent_brake is.
     */
    private fun parseBrakeLimits(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                if (json.has("sub_user_brake") && json.getInt("sub_user_brake") > 0) {
                    agentBrake.value = json.getInt("sub_user_brake")
                } else if (json.has("agent_brake")) {
                    agentBrake.value = json.getInt("agent_brake")
                }

                if (json.has("global_brake")) globalBrake.value = json.getInt("global_brake")
                if (json.has("is_on_mode")) isOnMode.value = json.getBoolean("is_on_mode")
                if (json.has("is_full_r")) isFullRMode.value = json.getBoolean("is_full_r")

                if (json.has("brake_limits")) {
                    // The map is cleared before parsing, and the inner catch swallows errors. A
                    // malformed entry therefore leaves the map holding only the entries read
                    // before it.
                    adminBrakeLimits.clear()
                    try {
                        val limitsObj = json.getJSONObject("brake_limits")
                        val keys = limitsObj.keys()
                        while(keys.hasNext()) {
                            val num = keys.next()
                            val d = limitsObj.getJSONObject(num)
                            // An absent or non-positive limit drops the number. Example:
                            // {"07":{"brake_limit":0},"12":{"brake_limit":3000}} keeps only 12 →
                            // 3000.
                            val limit = d.optInt("brake_limit", 0)
                            if(limit > 0) adminBrakeLimits[num] = limit
                        }
                    } catch (e: Exception) {}
                }

                if (json.has("total_amounts")) {
                    totalAmounts.clear()
                    try {
                        val totalObj = json.getJSONObject("total_amounts")
                        val keys = totalObj.keys()
                        while(keys.hasNext()) {
                            val num = keys.next()
                            // getInt throws on a non-numeric value. That ends the loop through the
                            // inner catch, with the earlier entries kept.
                            totalAmounts[num] = totalObj.getInt(num)
                        }
                    } catch (e: Exception) {}
                }

                if (json.has("user_amounts")) {
                    agentAmounts.clear()
                    try {
                        val userObj = json.getJSONObject("user_amounts")
                        val keys = userObj.keys()
                        while(keys.hasNext()) {
                            val num = keys.next()
                            // Follows the same clear-then-fill rule as total_amounts.
                            agentAmounts[num] = userObj.getInt(num)
                        }
                    } catch (e: Exception) {}
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Reached when the body is not a JSON object, or when a typed getter outside the inner
            // catches fails, for example a non-numeric global_brake.
            Toast.makeText(this, "Brake fetch error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // ==========================================================
    // FETCH CLOSED NUMBERS
    // ==========================================================
    private fun fetchClosedNumbers(sessionId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = sdf.format(Date())

        executor.execute {
            try {
                // Only the date and session select the closed list; no user id is sent.
                val url = URL("${BASE_URL}get_closed_numbers.php?date=$date&session_id=$sessionId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                
                // As with brake limits, failures are only logged and the previous closedNumbers
                // list is kept.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseClosedNumbers(responseText) }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
        executor.shutdown()
    }

    private fun parseClosedNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                // Cleared only after a success status, so an error response keeps the old list. A
                // success without data empties it.
                closedNumbers.clear()
                if (json.has("data")) {
                    val dataArr = json.getJSONArray("data")
                    for (i in 0 until dataArr.length()) {
                        val item = dataArr.getJSONObject(i)
                        // Only entries flagged is_closed true are kept. A missing number key
                        // throws into the outer catch, leaving the list partly filled.
                        if (item.optBoolean("is_closed", false)) {
                            closedNumbers.add(item.getString("number"))
                        }
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    // ==========================================================
    // FETCH FRONT NUMBERS
    // ==========================================================
    private fun fetchFrontNumbers(sessionId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = sdf.format(Date())

        executor.execute {
            try {
                val url = URL("${BASE_URL}get_front_numbers.php?date=$date&session_id=$sessionId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseFrontNumbers(responseText) }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
        executor.shutdown()
    }

    private fun parseFrontNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // Unlike closedNumbers, this list is cleared before the status check, so a parsable
            // non-success response empties it. An unparsable body keeps the old list, because the
            // JSONObject constructor throws first.
            frontNumbers.clear()
            if (json.has("status") && json.getString("status") == "success") {
                if (json.has("data")) {
                    val dataArr = json.getJSONArray("data")
                    for (i in 0 until dataArr.length()) {
                        val item = dataArr.getJSONObject(i)
                        // Every entry is taken, with no closed flag. checkForClosedNumbers
                        // compares these strings with the first character of a two-character
                        // number.
                        frontNumbers.add(item.getString("number"))
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    // ==========================================================
    // CHECK FOR CLOSED NUMBERS (callback function)
    // ==========================================================
    fun checkForClosedNumbers(
        expandedItems: List<Pair<String, Int>>,
        isReverseInput: Boolean,
        onResult: (
            closedItems: List<Pair<String, Int>>,
            nonClosedItems: List<Pair<String, Int>>,
            shouldShowDialog: Boolean
        ) -> Unit
    ) {
        // Splits the items in input order, synchronously on the calling thread, using the lists as
        // last filled. Example: closedNumbers [45], frontNumbers [3] and items
        // (34,100),(45,200),(56,50) give closed (34,100),(45,200), non-closed (56,50), and true.
        val closedItems = mutableListOf<Pair<String, Int>>()
        val nonClosedItems = mutableListOf<Pair<String, Int>>()

        for ((num, amount) in expandedItems) {
            var isClosed = false
            
            // Check exact closed numbers
            if (closedNumbers.contains(num)) {
                isClosed = true
            }
            // Check front numbers for 2D
            else if (num.length == 2) {
                // A number of any other length is checked only against the exact list, so
                // three-character entries never match a front digit.
                val frontDigit = num.substring(0, 1)
                if (frontNumbers.contains(frontDigit)) {
                    isClosed = true
                }
            }
            
            if (isClosed) {
                closedItems.add(num to amount)
            } else {
                nonClosedItems.add(num to amount)
            }
        }

        // The dialog flag is true whenever any item matched. onResult is called exactly once;
        // empty input gives two empty lists and false.
        val shouldShowDialog = closedItems.isNotEmpty()
        onResult(closedItems, nonClosedItems, shouldShowDialog)
    }

    // ==========================================================
    // COPY TEXT TO CLIPBOARD (callback function)
    // ==========================================================
    fun copyTextToClipboard(text: String) {
        // Replaces the primary clip with plain text labeled closed_numbers and confirms with a
        // toast.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("closed_numbers", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "ကော်ပီယူပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    // ==========================================================
    // ADD ITEMS TO EXISTING VOUCHER
    // ==========================================================
    fun addItemsToVoucher(voucherId: Int, items: List<Pair<String, Int>>, total: Int) {
        // Posts to add_voucher_items using the same executor-per-call and main-looper pattern as
        // the fetches. The reply is handled by handleAddItemsResponse.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher_items.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Items become a JSON array of number/amount objects. For example, (12,500)
                // becomes [{"number":"12","amount":500}], which is then URL-encoded as a single
                // form field.
                val itemsJson = JSONArray()
                for (item in items) {
                    val obj = JSONObject()
                    obj.put("number", item.first)
                    obj.put("amount", item.second)
                    itemsJson.put(obj)
                }

                val postData = "voucher_id=$voucherId&items=" +
                        URLEncoder.encode(itemsJson.toString(), "UTF-8")

                // The body must be written and the stream closed before responseCode is read,
                // because reading the code completes the request. After URL encoding the body is
                // ASCII, so the default charset of the writer does not alter it.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // A non-200 status shows the code. The toast is posted because the worker thread
                // cannot show UI.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { handleAddItemsResponse(responseText, items.size) }
                } else {
                    handler.post {
                        Toast.makeText(
                            this,
                            "Server Error: ${conn.responseCode}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                // Connection failures, timeouts and errors while building the JSON all land here
                // and are reported through a posted toast.
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * The toast reports itemCount, the number of items sent, not a count from the server. On
     * success it plays an acknowledgement tone and finishes. On failure it shows the server
     * message or a fallback, and the screen stays open.
     */
    private fun handleAddItemsResponse(jsonString: String, itemCount: Int) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(
                    this,
                    "စာရင်း $itemCount ခု ထပ်တိုးပြီးပါပြီ",
                    Toast.LENGTH_SHORT
                ).show()
                try {
                    toneGenerator?.startTone(
                        ToneGenerator.TONE_PROP_ACK,
                        200
                    )
                } catch (e: Exception) {
                }
                finish()
            } else {
                val message = if (json.has("message")) json.getString("message") else "Error adding items"
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    // ==========================================================
    // SAVE NEW VOUCHER
    // ==========================================================
    fun saveVoucher(
        subUserId: Int,
        parentUserId: Int,
        items: List<Pair<String, Int>>,
        total: Int,
        sessionId: Int,
        sessionName: String
    ) {
        // Creates a new voucher. The form carries both user ids, the total, the session and the
        // items, all built off the main thread.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val itemsJson = JSONArray()
                for (item in items) {
                    val obj = JSONObject()
                    obj.put("number", item.first)
                    obj.put("amount", item.second)
                    itemsJson.put(obj)
                }

                // Only the free-text session name and the items JSON are URL-encoded. The numeric
                // fields are appended as they are.
                val safeSessionName =
                    URLEncoder.encode(sessionName, "UTF-8")
                val safeItems =
                    URLEncoder.encode(itemsJson.toString(), "UTF-8")

                // skip_brake_check=1 is sent with every new-voucher request. The add-items request
                // carries no such field.
                val postData = StringBuilder()
                    .append("sub_user_id=")
                    .append(subUserId)
                    .append("&parent_user_id=")
                    .append(parentUserId)
                    .append("&total_amount=")
                    .append(total)
                    .append("&session_id=")
                    .append(sessionId)
                    .append("&session_name=")
                    .append(safeSessionName)
                    .append("&items=")
                    .append(safeItems)
                    .append("&skip_brake_check=1")
                    .toString()

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { handleSaveResponse(responseText, total) }
                } else {
                    handler.post {
                        Toast.makeText(
                            this,
                            "Server Error: ${conn.responseCode}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * The message uses the total passed in by the caller, not a server value. A success body
     * without voucher_no shows voucher 0.
     */
    private fun handleSaveResponse(jsonString: String, total: Int) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val voucherNo = if (json.has("voucher_no")) json.getInt("voucher_no") else 0
                Toast.makeText(
                    this,
                    "စာရင်းတင်ပြီးပါပြီ - Voucher #$voucherNo (စုစုပေါင်း: $total)",
                    Toast.LENGTH_SHORT
                ).show()
                try {
                    toneGenerator?.startTone(
                        ToneGenerator.TONE_PROP_ACK,
                        200
                    )
                } catch (e: Exception) {
                }
                // finish() runs after the toast is queued, so the toast can still appear as the
                // screen closes.
                finish()
            } else {
                val message = if (json.has("message")) json.getString("message") else "Error saving voucher"
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Releases the generator's audio resources. Setting the field to null makes any response
     * posted after destruction skip the tone.
     */
    override fun onDestroy() {
        super.onDestroy()
        toneGenerator?.release()
        toneGenerator = null
    }
}
