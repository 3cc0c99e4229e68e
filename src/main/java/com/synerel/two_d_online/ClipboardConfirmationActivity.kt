/*
 * Shows bets parsed from pasted text and posts them to the backend as one voucher once confirmed.
 * onCreate takes the ParseResult from the intent, fills the shared report list and reveals the
 * confirm button. save builds the form body, and its success callback shows the voucher number and
 * closes the screen.
 */
package com.synerel.two_d_online

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.synerel.two_d_online.utils.ParseResult
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

// Shows the imported bets and their total; confirming saves them as a new voucher.
class ClipboardConfirmationActivity : ReportActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val result = intent.getSerializableExtra("parse_result") as ParseResult
        // load is not overridden here, so the empty base load that runs in onResume leaves these
        // rows in place.
        showRows(result.rawItems.map { "${it.number}  ${it.amount}" }, result.totalAmount)
        findViewById<Button>(R.id.btnConfirm).apply {
            visibility = View.VISIBLE
            setOnClickListener { save(result) }
        }
    }

    private fun save(result: ParseResult) {
        val itemsJson = JSONArray()
        for (item in result.rawItems) itemsJson.put(JSONObject().put("number", item.number).put("amount", item.amount))
        // Missing int extras become 0. session_name and the items JSON are URL-encoded because
        // they can hold characters that would break the form body.
        val postData = "sub_user_id=$subUserId&parent_user_id=${intent.getIntExtra("parent_user_id", 0)}" +
            "&total_amount=${result.totalAmount}&session_id=${intent.getIntExtra("session_id", 0)}" +
            "&session_name=${URLEncoder.encode(intent.getStringExtra("session_name") ?: "", "UTF-8")}" +
            "&items=${URLEncoder.encode(itemsJson.toString(), "UTF-8")}&skip_brake_check=1"
        request("add_voucher.php", postData) { json ->
            Toast.makeText(this, "စာရင်းတင်ပြီးပါပြီ - Voucher #${json.optInt("voucher_no")} (စုစုပေါင်း: ${result.totalAmount})", Toast.LENGTH_SHORT).show()
            // Reached only on success; a failure leaves the screen open with the error toast.
            finish()
        }
    }
}
