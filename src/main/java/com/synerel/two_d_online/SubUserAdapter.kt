/*
 * Shows a RecyclerView list of sub-users with their sales totals, and runs a clipboard-entry
 * dialog that checks pasted entries before starting a confirmation screen. onBindViewHolder fills
 * each row and wires its buttons to open other activities, copy account details, or call
 * showClipboardPreview. The dialog starts two background fetches at once: closed and front
 * numbers, and brake limits. Results reach shared Ref boxes and lists on the main thread. Pressing
 * the add button parses the text with CopyLogic and keeps valid items across rounds of correction.
 * proceedWithResults then polls until both fetching flags are cleared, or ten retries pass, before
 * checkClosedNumbersAndProceed filters out closed numbers. checkBrakeLimitsAndProceed caps amounts
 * per number, and proceedToConfirmation packs the final items into a ParseResult for
 * ClipboardConfirmationActivity.
 */
package com.synerel.two_d_online

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.synerel.two_d_online.keypad.KeypadActivity
import com.synerel.two_d_online.utils.CopyLogic
import com.synerel.two_d_online.utils.ParseResult
import com.synerel.two_d_online.utils.ParsedItem

import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Adapter over a fixed list of SubUser rows. onEdit and onDelete are supplied by the owner, and
 * onDelete is stored but not called in this class. The four session fields start at the given
 * defaults and are read lazily by click handlers and the dialog, so they must hold the right
 * session before a row is tapped.
 */
class SubUserAdapter(
    private val subUserList: List<SubUser>,
    private val onEdit: (SubUser) -> Unit,
    private val onDelete: (SubUser) -> Unit,
    private var sessionId: Int = 0,
    private var sessionName: String = "",
    private var isSessionActive: Boolean = true,
    private var isAccountActive: Boolean = true
) : RecyclerView.Adapter<SubUserAdapter.ViewHolder>() {

    /**
     * Only overwrites the fields and does not notify the adapter. No rebind is needed, because
     * every listener reads sessionId, sessionName, isSessionActive and isAccountActive at click
     * time, so the next tap sees the new values.
     */
    fun updateSession(sessionId: Int, sessionName: String, isSessionActive: Boolean, isAccountActive: Boolean) {
        this.sessionId = sessionId
        this.sessionName = sessionName
        this.isSessionActive = isSessionActive
        this.isAccountActive = isAccountActive
    }

    /**
     * Looks each child view up once per inflated item_sub_user row, so binding only sets text and
     * listeners instead of searching the view tree again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvCommissionRate: TextView = view.findViewById(R.id.tvCommissionRate)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvCommissionAmt: TextView = view.findViewById(R.id.tvCommissionAmt)
        val tvNet: TextView = view.findViewById(R.id.tvNet)
        val tvId: TextView = view.findViewById(R.id.tvId)
        val btnEdit: ImageView = view.findViewById(R.id.btnEdit)
        val btnClipboard: ImageView = view.findViewById(R.id.btnClipboard)
        val btnAdd: ImageView = view.findViewById(R.id.btnAdd)
        val btnGanan: TextView = view.findViewById(R.id.btnGanan)      // ဂဏန်း
        val btnBaungcha: TextView = view.findViewById(R.id.btnBaungcha) // ဘောင်ချာ
        val btnAkway: TextView = view.findViewById(R.id.btnAkway)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_sub_user, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The click lambdas set below capture this item and this position at bind time. A recycled
        // holder gets fresh listeners on its next bind.
        val item = subUserList[position]
        // Groups thousands with no decimals: 1234567 becomes "1,234,567" and 999 stays "999". A
        // new formatter is made on each bind.
        val df = DecimalFormat("#,###")

        holder.tvId.text = "ID NO: ${item.displayId}"
        holder.tvName.text = item.username
        holder.tvCommissionRate.text = "${item.commissionRate}%"
        holder.tvTotal.text = "${df.format(item.totalSales)}"
        holder.tvCommissionAmt.text = "${df.format(item.commissionAmount)}"
        holder.tvNet.text = "${df.format(item.netAmount)}"

        // --- Edit Menu Logic ---
        holder.btnEdit.setOnClickListener { view ->
            val popup = PopupMenu(view.context, view)
            // The menu item has no id and is recognised by its title, so the literal here and the
            // one compared in the click listener must stay identical.
            popup.menu.add("ပြင်ဆင်မည်")
            popup.setOnMenuItemClickListener { menuItem ->
                if (menuItem.title == "ပြင်ဆင်မည်") {
                    onEdit(item)
                    true
                } else false
            }
            popup.show()
        }

        // --- Clipboard Logic ---
        holder.btnClipboard.setOnClickListener { view ->
            if (!isAccountActive) {
                Toast.makeText(view.context, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isSessionActive) {
                Toast.makeText(view.context, "ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Passes the row position rather than the item. showClipboardPreview reads
            // subUserList[position] itself to find the sub-user.
            showClipboardPreview(view.context, position)
        }

        // --- Add Number Logic (+) - Open KeypadActivity ---
        holder.btnAdd.setOnClickListener { view ->
            if (!isAccountActive) {
                Toast.makeText(view.context, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Same two gates as the clipboard button, in the same order. Without them the keypad
            // would open for a closed account or session.
            if (!isSessionActive) {
                Toast.makeText(view.context, "ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // sessionId and sessionName come from the adapter fields as they stand at click time,
            // not from the SubUser item.
            val intent = Intent(view.context, KeypadActivity::class.java).apply {
                putExtra("sub_user_id", item.id)
                putExtra("sub_user_name", item.username)
                putExtra("parent_user_id", item.parentUserId)
                putExtra("session_id", sessionId)
                putExtra("session_name", sessionName)
            }
            view.context.startActivity(intent)
        }

        // --- ဂဏန်း (Combined Numbers) Button Logic ---
        holder.btnGanan.setOnClickListener { view ->
            val intent = Intent(view.context, CombinedNumbersActivity::class.java).apply {
                // These three navigation buttons skip the account and session checks, so their
                // screens open even while sales are closed.
                putExtra("sub_user_id", item.id)
                putExtra("sub_user_name", item.username)
            }
            view.context.startActivity(intent)
        }

        // --- ဘောင်ချာ (Voucher List) Button Logic ---
        holder.btnBaungcha.setOnClickListener { view ->
            val intent = Intent(view.context, VoucherListActivity::class.java).apply {
                putExtra("sub_user_id", item.id)
                putExtra("sub_user_name", item.username)
            }
            view.context.startActivity(intent)
        }

        // --- Akway (Range Summary) Button Logic ---
        holder.btnAkway.setOnClickListener { view ->
            val intent = Intent(view.context, RangeSummaryActivity::class.java).apply {
                putExtra("sub_user_id", item.id)
                putExtra("sub_user_name", item.username)
                // The parent id goes out under the key "user_id" here, while the keypad and
                // confirmation intents send the same value as "parent_user_id".
                putExtra("user_id", item.parentUserId)
                // Pass the selected date, if one is stored
                val prefs = view.context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                // The date string is read from the private "UserPrefs" file on each click. When no
                // date is stored, base_date is left off the intent entirely rather than sent as
                // null.
                val selectedDate = prefs.getString("SELECTED_DATE", null)
                if (selectedDate != null) {
                    putExtra("base_date", selectedDate)
                }
            }
            view.context.startActivity(intent)
        }

        // --- Copy Account Info Logic (Long Click) ---
        holder.itemView.setOnLongClickListener { view ->
            val accountInfo = buildString {
                appendLine("👤 USER ACCOUNT")
                appendLine()
                appendLine("🆔 AGENT ID : ${item.parentUserId}")
                appendLine("👤 USERNAME : ${item.username}")
                appendLine("🔐 PASSWORD : ${item.password}")
                appendLine()
                appendLine("ယခုပေးထားတဲ့ အချက်လက်တွေကို USER APP မှာ ထည့်သွင်းပြီး အကောင့်\u1040င်ပေးပါ ။")
            }
            val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("user_account", accountInfo)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(view.context, "ကော်ပီယူပြီးပါပြီ", Toast.LENGTH_SHORT).show()
            true
        }
    }

    override fun getItemCount(): Int = subUserList.size

    /**
     * Builds the entry dialog entirely in code and keeps all of its working state in local
     * holders. Each opening therefore starts with an empty accumulator, fresh fetches and default
     * modes.
     */
    private fun showClipboardPreview(context: Context, position: Int) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val density = context.resources.displayMetrics.density
        // 16 dp converted to pixels; at density 2.0 this gives 32 px, and half of it, 16 px, is
        // used as the inner padding below.
        val padding = (16 * density).toInt()

        val mainLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }

        val title = TextView(context).apply {
            text = "Clipboard Preview"
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#1976D2"))
            setPadding(0, 0, 0, padding / 2)
            // The title is created and added to the layout but left GONE, so the status line is
            // the first thing visible.
            visibility = View.GONE
        }
        
        val statusText = TextView(context).apply {
            text = "PAST ကိုနှိပ်ပါ"
            textSize = 14f
            setTextColor(Color.BLUE)
            setPadding(0, 0, 0, padding / 2)
        }

        // Default editable state - user can edit
        val etPreview = EditText(context).apply {
            hint = "Clipboard text will appear here..."
            textSize = 14f
            setTextColor(Color.BLACK)
            setPadding(padding / 2, padding / 2, padding / 2, padding / 2)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, Color.GRAY)
                cornerRadius = 8f
            }
            // Text starts at the top-left, and the multi-line flag lets a pasted block keep its
            // line breaks. minLines keeps the box at least five lines tall when it is empty.
            gravity = Gravity.TOP or Gravity.START
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 5
        }
        
        val scrollView = ScrollView(context).apply {
            isFillViewport = true
            addView(etPreview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // The scroll area has a fixed height of 400 dp, so a long paste scrolls inside the
            // dialog instead of pushing the buttons off screen.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (400 * density).toInt())
        }

        val buttonLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            // Each button has width 0 and weight 1 against a weightSum of 3, so the three buttons
            // split the row into equal thirds.
            weightSum = 3f
            setPadding(0, padding, 0, 0)
        }

        val btnCancel = Button(context).apply {
            text = "CANCEL"
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

        val btnPast = Button(context).apply {
            text = "PAST"
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

        val btnAdd = Button(context).apply {
            text = "ထည့်မယ်"
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

        buttonLayout.addView(btnCancel)
        buttonLayout.addView(btnPast)
        buttonLayout.addView(btnAdd)

        mainLayout.addView(title)
        mainLayout.addView(statusText)
        mainLayout.addView(scrollView)
        mainLayout.addView(buttonLayout)

        // Non-cancelable, so back presses and outside taps do not close it. CANCEL dismisses it,
        // and proceedToConfirmation dismisses it on the way to the next screen.
        val dialog = AlertDialog.Builder(context)
            .setView(mainLayout)
            .setCancelable(false)
            .create()

        // Ref boxes are mutable holders shared by reference. The listeners and callback objects
        // created below can update them after this method returns, and the polling in
        // proceedWithResults reads their current values.
        val agentBrakeLimit = Ref.IntRef()
        val totalSoldMap = mutableMapOf<String, Int>()
        val userSoldMap = mutableMapOf<String, Int>()
        val adminBrakeLimits = mutableMapOf<String, Int>()
        // Holds parsed items kept from earlier add taps whose other lines were invalid. It is
        // wrapped in an ObjectRef so the PAST handler can reach and clear the same list.
        val accumulatedValidItems = Ref.ObjectRef<MutableList<ParsedItem>>().apply { element = mutableListOf() } // Store valid items from previous successful parses

        // Global brake limits from admin
        val globalBrakeLimit = Ref.IntRef()
        // Both modes default to true, which matches the fallback values fetchBrakeLimits reports
        // on failure. The two fetching flags start true and gate proceedWithResults until they are
        // cleared.
        val isOnMode = Ref.BooleanRef().apply { element = true }
        val isFullRMode = Ref.BooleanRef().apply { element = true }
        val isFetchingClosedNumbers = Ref.BooleanRef().apply { element = true }
        val isFetchingBrakeLimits = Ref.BooleanRef().apply { element = true }

        // Store closed numbers and front numbers for filtering
        val closedNumbers = mutableListOf<String>()
        val frontNumbers = mutableListOf<String>()

        // Fetch closed numbers and front numbers
        val currentSubUser = subUserList[position]
        // The completion callback clears the closed-numbers flag once both lists are settled.
        // fetchClosedNumbers also reaches that callback on HTTP errors and exceptions, with the
        // lists left as they were.
        fetchClosedNumbers(context, sessionId, closedNumbers, frontNumbers) {
            isFetchingClosedNumbers.element = false
        }

        // Fetch brake limits from API when dialog opens
        fetchBrakeLimits(context, currentSubUser.parentUserId, sessionId, currentSubUser.id, SubUserAdapterBrakeLoadedCallback(
            globalBrakeLimit, agentBrakeLimit, isOnMode, isFullRMode, totalSoldMap, userSoldMap, adminBrakeLimits, isFetchingBrakeLimits
        ))

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        // PAST is handled by a listener object built from the same clipboard, context, editor,
        // status line and accumulator that onClipboardButtonClick takes as parameters.
        btnPast.setOnClickListener(SubUserAdapterClipboardClickListener(clipboard, context, etPreview, statusText, accumulatedValidItems))

        btnAdd.setOnClickListener {
            // The editor text is re-read on each tap, so any hand corrections the user has made
            // since the paste are the ones that get parsed.
            val currentInput = etPreview.text.toString().trim()

            // Build merged list: accumulated items + new parsed items
            val mergedRawItems = mutableListOf<ParsedItem>()

            if (currentInput.isNotBlank()) {
                try {
                    // Parse user's input (they may have edited it)
                    val parseResult = CopyLogic.parse(currentInput, false, isFullRMode.element)

                    // Handle successful items + invalid lines scenario
                    if (parseResult.invalidLines.isNotEmpty()) {
                        // If there are ANY successful items AND invalid lines, allow user to edit
                        if (parseResult.successfulItems.isNotEmpty() && parseResult.invalidLines.isNotEmpty()) {
                            // Has both: successful + invalid
                            // Keep the valid items and show only the invalid lines for correction
                            accumulatedValidItems.element.addAll(parseResult.rawItems)
                            // Partial success: the raw items from the valid lines go into the
                            // accumulator, and the editor is cut down to the invalid lines only.
                            // The next tap then parses just the corrected lines and merges them
                            // with the kept ones. For example, five pasted lines with three valid
                            // leave two lines in the editor and keep the three lines' items.
                            etPreview.setText(parseResult.invalidLines.joinToString("\n"))
                            etPreview.visibility = View.VISIBLE
                            statusText.text = "မှန်ကန်သော စာကြောင်းများ(${parseResult.successfulItems.size})ကို သိမ်းဆည်းထားပါသည်။ ကျန်ရှိသော မှားယွင်းစာကြောင်းများကို ပြင်ဆင်ပြီးထည့်ပါ။"
                            statusText.setTextColor(Color.BLACK)
                            return@setOnClickListener
                        }
                        
                        // If NO successful items, just show invalid lines
                        etPreview.setText(parseResult.invalidLines.joinToString("\n"))
                        // Reached only when no line parsed, so the accumulator is left unchanged.
                        // Items kept from earlier rounds still merge once the remaining lines are
                        // fixed.
                        etPreview.visibility = View.VISIBLE
                        statusText.text = "မှားယွင်းသော စာကြောင်းများကို ပြင်ဆင်ပြီးထည့်ပါ"
                        statusText.setTextColor(Color.RED)
                        return@setOnClickListener
                    }

                    // Merge accumulated items with the newly parsed ones
                    mergedRawItems.addAll(accumulatedValidItems.element)
                    // Kept items come first, then the new ones, so entries keep roughly the order
                    // in which they were entered across rounds.
                    mergedRawItems.addAll(parseResult.rawItems)

                } catch (e: Exception) {
                    // Parse failures are reported in the status line only, and both the editor and
                    // the accumulator are left untouched.
                    statusText.text = "Error: ${e.message}"
                    return@setOnClickListener
                }
            } else {
                // No new input, but we have accumulated items - include them all
                mergedRawItems.addAll(accumulatedValidItems.element)
            }

            // If we have NO items at all, show error
            if (mergedRawItems.isEmpty()) {
                // Reached when the editor is blank and nothing was accumulated, or when a parse
                // returned no raw items and nothing was kept.
                Toast.makeText(context, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Show loading toast while waiting for data
            val loadingToast = Toast.makeText(context, "ဘရိတ် စစ်ဆေးနေပါသည်...", Toast.LENGTH_SHORT)
            
            // The merged list is copied, so later changes to the accumulator cannot alter what is
            // being checked. The retry count starts at 0, and this adapter is passed in so the
            // static helpers can reach its instance methods.
            proceedWithResults(0, isFetchingClosedNumbers, isFetchingBrakeLimits, loadingToast, context, globalBrakeLimit, agentBrakeLimit, this,
                ArrayList(mergedRawItems), closedNumbers, frontNumbers, isOnMode, totalSoldMap, userSoldMap, adminBrakeLimits, currentSubUser, dialog)
        }

        dialog.show()
    }

    /**
     * Sums the item amounts (100 + 250 gives 350) and builds a ParseResult by position, with the
     * items in the second slot and empty lists elsewhere. The dialog is dismissed before the
     * activity starts. The ParseResult extra only works if ParseResult is Parcelable or
     * Serializable.
     */
    fun proceedToConfirmation(context: Context, items: List<ParsedItem>, subUser: SubUser, dialog: AlertDialog) {
        // Calculate total amount from all items
        val totalAmount = items.sumOf { it.amount }
        
        // Create ParseResult from all items
        val finalResult = ParseResult(
            mutableListOf(),
            ArrayList(items),
            emptyList(),
            emptyList(),
            totalAmount
        )

        dialog.dismiss()

        val intent = Intent(context, ClipboardConfirmationActivity::class.java).apply {
            putExtra("parse_result", finalResult)
            putExtra("sub_user_id", subUser.id)
            putExtra("sub_user_name", subUser.username)
            putExtra("parent_user_id", subUser.parentUserId)
            putExtra("session_id", sessionId)
            putExtra("session_name", sessionName)
        }
        context.startActivity(intent)
    }

    // Fetch brake limits from API - uses get_brake_limits.php for BOTH global and agent
    private fun fetchBrakeLimits(
        context: Context,
        agentId: Int,
        sessionId: Int,
        subUserId: Int,
        onComplete: (Int, Int, Boolean, Boolean, Map<String, Int>, Map<String, Int>, Map<String, Int>) -> Unit
    ) {
        // A new single-thread executor is created per call. Calling shutdown right after execute
        // still lets the queued request finish, after which the thread ends.
        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Today's date in yyyy-MM-dd, taken from the device clock in the default time zone. A
        // session that runs past midnight would query the new date.
        val date = sdf.format(Date())

        executorService.execute {
            try {
                // The base URL comes from the backend.url system property, or the built-in default
                // when it is unset. All four ids are sent as query parameters.
                val url = URL("${System.getProperty("backend.url", "https://lottery-backend.example/backend/")}get_brake_limits.php?date=$date&session_id=$sessionId&agent_id=$agentId&sub_user_id=$subUserId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Only a connect timeout is set; reading the response body can wait as long as the
                // stream allows.
                conn.connectTimeout = 10000

                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    android.util.Log.d("SubUserAdapter", "Brake API response: $response")
                    // JSON parsing and the onComplete call are posted to the main looper, so the
                    // callback can safely touch UI objects and the shared holders.
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            val globalBrake = json.optInt("global_brake", 0)
                            
                            // API တွင် agent_brake သို့မဟုတ် sub_user_brake ပြန်လာနိုင်သဖြင့် စစ်ဆေးရန်
                            val agentBrake = if (json.has("sub_user_brake")) {
                                json.getInt("sub_user_brake")
                            } else {
                                json.optInt("agent_brake", 0)
                            }
                            
                            val isOnMode = json.optBoolean("is_on_mode", true)
                            val isFullRMode = json.optBoolean("is_full_r", true)
                            val totalSoldMap = mutableMapOf<String, Int>()
                            val userSoldMap = mutableMapOf<String, Int>()
                            val adminBrakeLimits = mutableMapOf<String, Int>()

                            // Parse per-number brake limits from brake_limits object
                            if (json.has("brake_limits")) {
                                try {
                                    val brakeLimitsObj = json.getJSONObject("brake_limits")
                                    val keys = brakeLimitsObj.keys()
                                    while (keys.hasNext()) {
                                        val number = keys.next()
                                        val limitObj = brakeLimitsObj.getJSONObject(number)
                                        val limit = limitObj.optInt("brake_limit", 0)
                                        // Limits of zero or less are skipped, so an absent key and
                                        // a zero both mean "no per-number limit" in
                                        // checkBrakeLimitsAndProceed. An entry that is not an
                                        // object throws, and the loop stops with the entries
                                        // parsed so far.
                                        if (limit > 0) {
                                            adminBrakeLimits[number] = limit
                                        }
                                    }
                                    android.util.Log.d("SubUserAdapter", "Parsed adminBrakeLimits: $adminBrakeLimits")
                                } catch (e: Exception) {
                                    android.util.Log.e("SubUserAdapter", "Error parsing brake_limits: ${e.message}")
                                }
                            }

                            // parse total sold amounts per number (optional)
                            if (json.has("total_amounts")) {
                                try {
                                    val totalObj = json.getJSONObject("total_amounts")
                                    // A non-integer value throws into the empty catch, leaving the
                                    // map with whatever keys were read before it. The same applies
                                    // to user_amounts below.
                                    totalObj.keys().forEach { key ->
                                        totalSoldMap[key] = totalObj.getInt(key)
                                    }
                                } catch (e: Exception) {}
                            }

                            // parse user-specific amounts per number (optional)
                            if (json.has("user_amounts")) {
                                try {
                                    val userObj = json.getJSONObject("user_amounts")
                                    userObj.keys().forEach { key ->
                                        userSoldMap[key] = userObj.getInt(key)
                                    }
                                } catch (e: Exception) {}
                            }

                            onComplete(globalBrake, agentBrake, isOnMode, isFullRMode, totalSoldMap, userSoldMap, adminBrakeLimits)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Malformed JSON still calls onComplete, using zero brakes, both modes
                            // true and empty maps, so a bad response reaches the caller the same
                            // way as a missing one.
                            onComplete(0, 0, true, true, emptyMap(), emptyMap(), emptyMap())
                        }
                    }
                } else {
                    // Non-200 responses report the same defaults without reading the body.
                    handler.post { onComplete(0, 0, true, true, emptyMap(), emptyMap(), emptyMap()) }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                // Network and URL exceptions are reported with the same defaults, posted to the
                // main thread like the success path.
                handler.post { onComplete(0, 0, true, true, emptyMap(), emptyMap(), emptyMap()) }
            }
        }
        executorService.shutdown()
    }

    // Check brake limits against existing sales and reduce amounts where needed
    fun checkBrakeLimitsAndProceed(
        context: Context,
        items: List<ParsedItem>,
        globalBrake: Int,  // Global limit from admin
        agentBrake: Int,  // Agent-specific limit
        isOnMode: Boolean,
        totalAmounts: Map<String, Int>,  // Total sold amounts per number (all agents)
        userAmounts: Map<String, Int>,  // Per-user sold amounts per number
        adminBrakeLimits: Map<String, Int>,  // Admin-set brake limits per number
        onProceed: (List<ParsedItem>, List<ParsedItem>, List<String>) -> Unit
    ) {
        android.util.Log.d("BrakeCheck", "checkBrakeLimitsAndProceed called - globalBrake=$globalBrake, agentBrake=$agentBrake, adminBrakeLimits=${adminBrakeLimits.size}, items=${items.size}")
        
        // Caps each number's requested total by the agent brake and by the remaining room under
        // its per-number or global limit. Numbers with no room are dropped. Results are passed to
        // onProceed on the caller's thread as the capped items, the items of numbers passed in
        // full, and the warning texts.
        val warnings = mutableListOf<String>()
        val allowedItems = mutableListOf<ParsedItem>()
        val itemsWithoutWarned = mutableListOf<ParsedItem>()  // Full items of numbers that got no warning
        val processedNumbers = mutableSetOf<String>()
        
        // Group items by number to check total amount per number
        val itemsByNumber = mutableMapOf<String, MutableList<ParsedItem>>()
        for (item in items) {
            // Items are grouped by number in first-seen order, so the total for "25" adds up every
            // line that produced 25.
            itemsByNumber.getOrPut(item.number) { mutableListOf() }.add(item)
        }
        
        android.util.Log.d("BrakeCheck", "globalBrake=$globalBrake, agentBrake=$agentBrake, isOnMode=$isOnMode")
        
        // Check each number
        for ((number, numberItems) in itemsByNumber) {
            val requestedAmount = numberItems.sumOf { it.amount }
            val userSoldAmount = userAmounts[number] ?: 0  // This user's sales for this number
            val totalSoldAmount = totalAmounts[number] ?: 0  // Total sales (all agents)
            
            val adminBrakeLimit = adminBrakeLimits[number] ?: 0
            
            // Priority: per-number admin limit, otherwise the global brake limit
            val effectiveBrakeLimit = if (adminBrakeLimit > 0) {
                adminBrakeLimit
            } else {
                globalBrake
            }
            
            android.util.Log.d("BrakeCheck", "Number $number: perNumberBrake=$adminBrakeLimit, adminBrake=$effectiveBrakeLimit, agentBrake=$agentBrake")
            
            var amountToAllow = requestedAmount
            var hasWarning = false
            
            // ON mode measures remaining room against this sub-user's own sales; OFF mode measures
            // it against total sales across all agents. Worked ON example: agentBrake 500, limit
            // 1000, user sold 700, request 800. The agent brake first cuts 800 to 500, then the
            // remaining room of 300 cuts it to 300, and the warning reports 300.
            if (isOnMode) {
                // ON mode: check user's own sales + agent brake
                
                // Check agent-specific brake limit
                if (agentBrake > 0 && amountToAllow > agentBrake) {
                    amountToAllow = agentBrake
                    hasWarning = true
                    android.util.Log.d("BrakeCheck", "ON Mode - Agent brake limit: $agentBrake")
                }
                
                // Check effective brake limit (per-number admin limit or global)
                if (effectiveBrakeLimit > 0) {
                    val userRemaining = effectiveBrakeLimit - userSoldAmount
                    android.util.Log.d("BrakeCheck", "ON Mode - Number $number: myTotalSoFar=$userSoldAmount, remaining=$userRemaining, adjustedAmount=$amountToAllow")
                    
                    // No room left: the warning quotes the full requested amount, and continue
                    // skips adding any item for this number.
                    if (userRemaining <= 0) {
                        warnings.add("$number  $requestedAmount မရတော့ပါ")
                        processedNumbers.add(number)
                        continue
                    }
                    if (amountToAllow > userRemaining) {
                        amountToAllow = userRemaining
                        hasWarning = true
                    }
                }
                
                if (hasWarning && amountToAllow > 0) {
                    warnings.add("$number  $amountToAllow ပဲရပါမယ်")
                    processedNumbers.add(number)
                }
            } else {
                // OFF mode: check effective limit (per-number or global); no limit set = unlimited
                val totalRemaining = if (effectiveBrakeLimit > 0) {
                    effectiveBrakeLimit - totalSoldAmount
                } else {
                    // With no limit, Int.MAX_VALUE leaves room unbounded, so only the agent brake
                    // can reduce the amount.
                    Int.MAX_VALUE
                }
                android.util.Log.d("BrakeCheck", "OFF Mode - Number $number: totalSoFar=$totalSoldAmount, remaining=$totalRemaining, adjustedAmount=$amountToAllow")
                
                // Check agent-specific brake limit
                if (agentBrake > 0 && amountToAllow > agentBrake) {
                    amountToAllow = agentBrake
                    hasWarning = true
                    android.util.Log.d("BrakeCheck", "OFF Mode - Agent brake limit: $agentBrake")
                }
                
                // The agent cap is applied before this check, but a number with no total room is
                // still dropped whole, whatever the agent cap.
                if (totalRemaining <= 0) {
                    warnings.add("$number  $requestedAmount မရတော့ပါ")
                    processedNumbers.add(number)
                    continue
                }
                if (amountToAllow > totalRemaining) {
                    amountToAllow = totalRemaining
                    hasWarning = true
                }
                if (hasWarning && amountToAllow > 0) {
                    warnings.add("$number  $amountToAllow ပဲရပါမယ်")
                    processedNumbers.add(number)
                }
            }
            
            // Add items with adjusted amounts
            if (amountToAllow > 0) {
                // If amountToAllow < requestedAmount (warning given), add ALL items with proportional amounts
                if (amountToAllow < requestedAmount) {
                    // Scales every item of a capped number by the same ratio and truncates each
                    // result. Items of 300 and 100 capped to 250 give a ratio of 0.625, so 187 and
                    // 62, totalling 249. An item whose share truncates to 0 is left out.
                    val ratio = amountToAllow.toDouble() / requestedAmount.toDouble()
                    val numberItems = items.filter { it.number == number }
                    // Distribute amount proportionally to all items for this number
                    for (item in numberItems) {
                        val itemAmount = (item.amount * ratio).toInt()
                        if (itemAmount > 0) {
                            allowedItems.add(ParsedItem(item.number, itemAmount, item.originalText))
                        }
                    }
                } else {
                    // No warning: add complete items
                    val numberItems = items.filter { it.number == number }
                    allowedItems.addAll(numberItems)
                    // Only numbers passed in full land here, so this list never holds capped or
                    // dropped numbers, while allowedItems holds both full and scaled items.
                    itemsWithoutWarned.addAll(numberItems)
                }
            }
        }
        
        android.util.Log.d("BrakeCheck", "Result: warnings=${warnings.size}, adjustedItems=${allowedItems.size}, itemsWithoutWarned=${itemsWithoutWarned.size}")
        
        // Return 3 values: adjusted items, items without warned numbers, warnings
        onProceed(allowedItems, itemsWithoutWarned, warnings)
    }

    // Fetch closed numbers and front numbers for today's session
    private fun fetchClosedNumbers(
        context: Context,
        sessionId: Int,
        closedNumbers: MutableList<String>,
        frontNumbers: MutableList<String>,
        onComplete: (() -> Unit)? = null
    ) {
        // Runs the two GETs one after the other on one worker thread. The completion flags are
        // written only inside main-looper posts, so checkComplete always runs on the main thread.
        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = sdf.format(Date())
        var closedFetched = false
        var frontFetched = false

        // Calls onComplete once both lists have been handled
        fun checkComplete() {
            // Fires only after both lists are settled, whether they were filled, left alone after
            // an HTTP error, or skipped by an exception. With no callback supplied it does
            // nothing.
            if (closedFetched && frontFetched && onComplete != null) {
                onComplete()
            }
        }

        executorService.execute {
            try {
                val closedUrl = URL("${System.getProperty("backend.url", "https://lottery-backend.example/backend/")}get_closed_numbers.php?date=$date&session_id=$sessionId")
                val closedConn = closedUrl.openConnection() as HttpURLConnection
                closedConn.requestMethod = "GET"
                closedConn.connectTimeout = 5000

                // A non-200 reply still counts as settled and leaves closedNumbers as it was.
                if (closedConn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = closedConn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseClosedNumbers(response, closedNumbers)
                        closedFetched = true
                        checkComplete()
                    }
                } else {
                    handler.post {
                        closedFetched = true
                        checkComplete()
                    }
                }

                // The front request runs only after the closed request returned, so its
                // five-second connect timeout adds to the first one.
                val frontUrl = URL("${System.getProperty("backend.url", "https://lottery-backend.example/backend/")}get_front_numbers.php?date=$date&session_id=$sessionId")
                val frontConn = frontUrl.openConnection() as HttpURLConnection
                frontConn.requestMethod = "GET"
                frontConn.connectTimeout = 5000

                if (frontConn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = frontConn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseFrontNumbers(response, frontNumbers)
                        frontFetched = true
                        checkComplete()
                    }
                } else {
                    handler.post {
                        frontFetched = true
                        checkComplete()
                    }
                }
            } catch (e: Exception) {
                // Any exception marks both lists settled. If the closed list was already posted,
                // its contents stay.
                e.printStackTrace()
                handler.post {
                    closedFetched = true
                    frontFetched = true
                    checkComplete()
                }
            }
        }
        executorService.shutdown()
    }

    /**
     * The JSON is parsed before the list is cleared, so unparseable text keeps the old contents. A
     * reply without status "success" empties the list, and an entry missing "number" stops the
     * loop partway.
     */
    private fun parseClosedNumbers(jsonString: String, closedNumbers: MutableList<String>) {
        try {
            val json = JSONObject(jsonString)
            closedNumbers.clear()
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    closedNumbers.add(dataArray.getJSONObject(i).getString("number"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same rules as parseClosedNumbers, applied to the front-digit list.
     */
    private fun parseFrontNumbers(jsonString: String, frontNumbers: MutableList<String>) {
        try {
            val json = JSONObject(jsonString)
            frontNumbers.clear()
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    frontNumbers.add(dataArray.getJSONObject(i).getString("number"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Check clipboard items against closed numbers and front numbers
    private fun checkClosedNumbersAndProceed(
        context: Context,
        items: List<ParsedItem>,
        closedNumbers: List<String>,
        frontNumbers: List<String>,
        onProceed: (List<ParsedItem>) -> Unit
    ) {
        // Group items by the input text they came from
        val groupedByOriginal = items.groupBy { it.originalText }
        
        // Check each item against closed and front numbers
        val closedItems = mutableListOf<ParsedItem>()
        val nonClosedItems = mutableListOf<ParsedItem>()
        
        // Marks an item closed when its number is in closedNumbers, or when it is two characters
        // long and its first character is in frontNumbers; frontNumbers ["3"] closes "35".
        // Grouping by originalText only changes the visiting order, and the later dialog logic
        // uses the group count.
        for ((_, groupItems) in groupedByOriginal) {
            for (item in groupItems) {
                var isClosed = false
                
                // Check if number is in closed_numbers list
                if (closedNumbers.contains(item.number)) {
                    isClosed = true
                }
                
                // Check if it's a 2-digit number and its front digit is in front_numbers
                if (!isClosed && item.number.length == 2) {
                    val frontDigit = item.number.substring(0, 1)
                    if (frontNumbers.contains(frontDigit)) {
                        isClosed = true
                        android.util.Log.d("SubUserAdapter", "Front closed number detected: ${item.number} (front digit: $frontDigit)")
                    }
                }
                
                if (isClosed) {
                    closedItems.add(item)
                } else {
                    nonClosedItems.add(item)
                }
            }
        }
        
        // With nothing closed, the original list is passed on unchanged and no dialog is shown.
        if (closedItems.isEmpty()) {
            // No closed numbers, proceed with all items
            onProceed(items)
            return
        }
        
        // Check if it's a single input of at most two numbers, all closed
        val isSingleNumberInput = groupedByOriginal.size == 1 && 
                                  groupedByOriginal.values.first().size <= 2 &&
                                  closedItems.size == groupedByOriginal.values.first().size
        
        // Check if input contains 'r' marker or keywords
        val originalText = closedItems.firstOrNull()?.originalText ?: ""
        // The copy variant applies only when the input is one source text yielding one or two
        // items, all of them closed, and that text has no marker or keyword. Only the first closed
        // item's originalText is checked for markers and keywords.
        val hasRMarker = originalText.contains(Regex("[Rr®]|\\(r\\)|အာ|@"))
        val hasKeywords = originalText.contains(Regex("ခွေ|ခွေပူး|အကပ်|ထိပ်|နောက်|ဘရိတ်|အပါ|ပါဝါ|ညီ|ကို|ညီကို|အပူး|စုံ|မမ|နက္ခတ်|စုံရှေ့ကပ်|စုံနောက်ကပ်|စုံရှေ့နောက်|မရှေ့ကပ်|မနောက်ကပ်|မရှေ့နောက်"))
        val showCopyButton = isSingleNumberInput && !hasRMarker && !hasKeywords
        
        // Sort closed items
        val sortedClosedItems = closedItems.sortedBy { it.number }
        
        // Show dialog with closed numbers
        val dialogBuilder = AlertDialog.Builder(context)
            .setTitle("ပိတ်ဂဏန်းများမရပါ")
            .setMessage(buildString {
                // Sorting is by string, so "05" comes before "5"; each line reads "number =
                // amount".
                for (item in sortedClosedItems) {
                    append("${item.number} = ${item.amount}\n")
                }
            }.trim())
        
        if (showCopyButton) {
            // Single number - show COPY and ပိတ်မည်
            dialogBuilder.setPositiveButton("COPY") { dialog, _ ->
                // Copy all closed items to clipboard
                val copyText = closedItems.joinToString("\n") { item ->
                    if (item.originalText.matches(Regex("^\\d+[xX\\-=]\\d+$")) || 
                        item.originalText.contains(Regex("[Rr®]|\\(r\\)|အာ|@")) ||
                        item.originalText.contains(Regex("ခွေ|ခွေပူး|အကပ်|ထိပ်|နောက်|ဘရိတ်|အပါ|ပါဝါ|ညီ|ကို|ညီကို|အပူး|စုံ|မမ|နက္ခတ်|စုံရှေ့ကပ်|စုံနောက်ကပ်|စုံရှေ့နောက်|မရှေ့ကပ်|မနောက်ကပ်|မရှေ့နောက်"))) {
                        "${item.originalText} ${item.amount}"
                    } else {
                        "${item.number} = ${item.amount}"
                    }
                }
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("closed_numbers", copyText)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "ကော်ပီယူပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            
            dialogBuilder.setNegativeButton("ပိတ်မည်") { dialog, _ ->
                dialog.dismiss()
            }
        } else {
            // Multiple numbers or special cases - show ယူမယ် and မယူပါ
            dialogBuilder.setPositiveButton("ယူမယ်") { dialog, _ ->
                // Proceed with non-closed items only
                if (nonClosedItems.isNotEmpty()) {
                    // Closed items are dropped and the rest go on to the brake step. If every item
                    // was closed, only a toast is shown, and the entry dialog stays open for
                    // another try.
                    onProceed(nonClosedItems)
                } else {
                    Toast.makeText(context, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }
            
            dialogBuilder.setNegativeButton("မယူပါ") { dialog, _ ->
                dialog.dismiss()
            }
        }
        
        // Non-cancelable, so one of the two buttons must be pressed to leave this dialog.
        dialogBuilder.setCancelable(false)
        dialogBuilder.show()
    }

    companion object {
        // PAST: pastes the clipboard text into the preview as it is
        @JvmStatic
        fun onClipboardButtonClick(clipboard: ClipboardManager, context: Context, etPreview: EditText, statusText: TextView, accumulatedValidItems: Ref.ObjectRef<*>, view: View) {
            // Only the first clip item is read. coerceToText turns a URI or intent clip into text,
            // and a missing clip gives an empty string.
            val clip = clipboard.primaryClip
            val extractedText = clip?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""
            
            if (extractedText.isNotEmpty()) {
                // Direct paste - no parsing, no splitting
                etPreview.setText(extractedText)
                // A paste replaces the editor text wholesale and clears the accumulator, so a new
                // paste starts a new batch instead of merging with leftovers from an earlier one.
                etPreview.visibility = View.VISIBLE
                statusText.text = "PAST ကိုနှိပ်ပြီးပါပြီ။ 'ထည့်မယ်' ကိုနှိပ်၍ ရှေ့ဆက်ပါ။"
                statusText.setTextColor(Color.BLUE)
                (accumulatedValidItems.element as MutableList<*>).clear()
            } else {
                // An empty clipboard changes only the status line; the editor text and the
                // accumulator stay as they were.
                statusText.text = "Clipboard မရှိပါ"
            }
        }

        // Wait for API data before proceeding, retrying up to 10 times
        @JvmStatic
        fun proceedWithResults(
            retryCount: Int, isFetchingClosedNumbers: Ref.BooleanRef, isFetchingBrakeLimits: Ref.BooleanRef, loadingToast: Toast, context: Context,
            globalBrakeLimit: Ref.IntRef, agentBrakeLimit: Ref.IntRef, adapter: SubUserAdapter, mergedRawItems: ArrayList<ParsedItem>,
            closedNumbers: List<String>, frontNumbers: List<String>, isOnMode: Ref.BooleanRef, totalSoldMap: MutableMap<String, Int>,
            userSoldMap: MutableMap<String, Int>, adminBrakeLimits: MutableMap<String, Int>, currentSubUser: SubUser, dialog: AlertDialog
        ) {
            // Function to proceed with brake limit check
            fun proceedWithBrakeCheck(mergedRawItems: List<ParsedItem>) {
                // Despite its name, this first runs the closed-number check. The brake data and
                // the dialog go to SubUserAdapterProceedWithCheckCallback, which receives the
                // surviving items.
                adapter.checkClosedNumbersAndProceed(context, mergedRawItems, closedNumbers, frontNumbers, SubUserAdapterProceedWithCheckCallback(
                    adapter, context, globalBrakeLimit, agentBrakeLimit, isOnMode, totalSoldMap, userSoldMap, adminBrakeLimits, currentSubUser, dialog
                ))
            }

            // Proceeds as soon as both fetching flags are false, and cancels the loading toast in
            // case an earlier retry showed it.
            if (!isFetchingClosedNumbers.element && !isFetchingBrakeLimits.element) {
                loadingToast.cancel()
                
                android.util.Log.d("SubUserAdapter", "Before check: globalBrake=${globalBrakeLimit.element}, agentBrake=${agentBrakeLimit.element}")
                
                proceedWithBrakeCheck(mergedRawItems)
            } else if (retryCount < 10) {
                // Still waiting, check again in 500ms
                loadingToast.show()
                // Schedules the next check after 500 ms with retryCount + 1 and the same
                // arguments. Counts 0 to 9 schedule a retry, so the wait lasts about five seconds.
                Handler(Looper.getMainLooper()).postDelayed(SubUserAdapterProceedWithResultsRunnable(
                    retryCount + 1, isFetchingClosedNumbers, isFetchingBrakeLimits, loadingToast, context, globalBrakeLimit, agentBrakeLimit, adapter,
                    mergedRawItems, closedNumbers, frontNumbers, isOnMode, totalSoldMap, userSoldMap, adminBrakeLimits, currentSubUser, dialog
                ), 500)
            } else {
                loadingToast.cancel()
                Toast.makeText(context, "Timeout - ဘရိတ် စစ်ဆေးမှု မအောင်မြင်ပါ", Toast.LENGTH_SHORT).show()
                // After the retries run out, the checks still go ahead with whatever the holders
                // contain at that moment, which may be the starting defaults and empty lists.
                proceedWithBrakeCheck(mergedRawItems)
            }
        }
    }
}
