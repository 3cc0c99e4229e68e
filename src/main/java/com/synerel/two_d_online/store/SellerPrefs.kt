/*
 * Each getter reopens the preferences file that CommissionStore uses and reads one value.
 */
package com.synerel.two_d_online.store

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The seller's choices in "LedgerPrefs": "selected_date" (yyyy-MM-dd, else today), "current_sales_time_id",
 * and "results", a JSON object {"morning": "..", "evening": ".."}.
 */
object SellerPrefs {

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(CommissionStore.PREFS, Context.MODE_PRIVATE)

    /**
     * An unset date falls back to today, worked out at each call.
     */
    fun getSelectedDate(ctx: Context): String =
        prefs(ctx).getString("selected_date", null) ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun getCurrentSalesTimeId(ctx: Context): String = prefs(ctx).getString("current_sales_time_id", null) ?: ""

    /**
     * optString gives "" for a missing key; stored text that is not a JSON object throws
     * JSONException, which is declared for Java callers.
     */
    @Throws(JSONException::class)
    fun getMorningResult(ctx: Context): String = JSONObject(prefs(ctx).getString("results", null) ?: "{}").optString("morning")

    @Throws(JSONException::class)
    fun getEveningResult(ctx: Context): String = JSONObject(prefs(ctx).getString("results", null) ?: "{}").optString("evening")
}
