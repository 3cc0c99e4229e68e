package com.synerel.two_d_online

// A sub-user's sales per day over the week that ends on the base date.
class RangeSummaryActivity : ReportActivity() {
    override fun load() {
        val baseDate = intent.getStringExtra("base_date") ?: today
        request("get_range_summary.php?sub_user_id=$subUserId&user_id=${intent.getIntExtra("user_id", 0)}&base_date=$baseDate", null) { json ->
            val data = json.getJSONArray("data")
            val rows = (0 until data.length()).map { data.getJSONObject(it).run { "${getString("date")}  ${getInt("total")}" } }
            showRows(rows, json.getInt("total"))
        }
    }
}
