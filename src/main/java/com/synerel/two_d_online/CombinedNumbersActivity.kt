package com.synerel.two_d_online

// A sub-user's numbers for today, each with its amount summed over all vouchers.
class CombinedNumbersActivity : ReportActivity() {
    override fun load() {
        request("get_combined_numbers.php?sub_user_id=$subUserId&date=$today", null) { json ->
            val data = json.getJSONArray("data")
            val rows = (0 until data.length()).map { data.getJSONObject(it).run { "${getString("number")}  ${getInt("amount")}" } }
            showRows(rows, json.getInt("total"))
        }
    }
}
