/*
 * Lists a sub-user's vouchers for today. Each row shows the voucher number and total over a line
 * of number=amount items, with the sum of all totals below. Tapping a row opens KeypadActivity in
 * add-to-voucher mode with that voucher's id, parent user and session, plus the sub-user's id and
 * name. Because load runs on each resume, the list is fetched again when the keypad closes.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.widget.ListView
import com.synerel.two_d_online.keypad.KeypadActivity

// A sub-user's vouchers for today; choosing one opens the keypad to add items to it.
class VoucherListActivity : ReportActivity() {
    override fun load() {
        request("get_vouchers.php?sub_user_id=$subUserId&date=$today", null) { json ->
            val data = json.getJSONArray("data")
            val vouchers = (0 until data.length()).map { data.getJSONObject(it) }
            showRows(vouchers.map { v ->
                val items = v.getJSONArray("items")
                val text = (0 until items.length()).joinToString(", ") { items.getJSONObject(it).run { "${getString("number")}=${getInt("amount")}" } }
                "#${v.getInt("voucher_no")}  ${v.getInt("total_amount")}\n$text"
            }, vouchers.sumOf { it.getInt("total_amount") })
            // The listener is set inside the callback so that position indexes the same vouchers
            // list the rows were built from.
            findViewById<ListView>(R.id.lvItems).setOnItemClickListener { _, _, position, _ ->
                val v = vouchers[position]
                startActivity(Intent(this, KeypadActivity::class.java).apply {
                    putExtra("voucher_id", v.getInt("voucher_id"))
                    putExtra("is_add_to_voucher", true)
                    putExtra("sub_user_id", subUserId)
                    putExtra("sub_user_name", intent.getStringExtra("sub_user_name"))
                    putExtra("parent_user_id", v.getInt("parent_user_id"))
                    putExtra("session_id", v.getInt("session_id"))
                    putExtra("session_name", v.getString("session_name"))
                })
            }
        }
    }
}
