/*
 * Reads a commission's stored submissions back as Submission values. getSubmissions finds the
 * commission's entry in the preferences, and parse turns its JSON into items, date and time. The
 * prefs name, prefix and parse are internal so that LedgerDataStore can read every commission's
 * entry.
 */
package com.synerel.two_d_online.store

import android.content.Context
import com.synerel.two_d_online.ledger.AppState
import org.json.JSONArray

/**
 * A commission's submissions, kept in the "LedgerPrefs" preferences under "submissions_<commissionId>" as a
 * JSON array of {"date": "yyyy-MM-dd", "time_of_day": "<sales time id>", "items": [{"number": "12", "amount": 500}]}.
 */
object CommissionStore {

    data class Submission(val items: List<Pair<String, Int>>, val date: String, val timeOfDay: String)

    internal const val PREFS = "LedgerPrefs"
    internal const val PREFIX = "submissions_"

    fun getSubmissions(commissionId: String): List<Submission> {
        // Throws IllegalStateException with this message when AppState.appContext is null, so it
        // must be set before the first call.
        val ctx = checkNotNull(AppState.appContext) { "AppState.appContext not set" }
        return parse(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREFIX + commissionId, null))
    }

    internal fun parse(json: String?): List<Submission> {
        // A missing key yields an empty list; malformed JSON or a missing field throws
        // JSONException.
        val array = JSONArray(json ?: "[]")
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            val items = o.getJSONArray("items")
            Submission(
                (0 until items.length()).map { items.getJSONObject(it).run { getString("number") to getInt("amount") } },
                o.getString("date"),
                o.getString("time_of_day")
            )
        }
    }
}
