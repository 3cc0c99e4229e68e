/*
 * Decides which item list reaches the adapter's confirmation step once a brake check has finished.
 * With no warnings, the adjusted items are confirmed at once. Otherwise a dialog shows every
 * warning, one per line, and the user's choice picks the list. The positive button confirms the
 * adjusted items. The negative button confirms the second list, or shows only a toast if that list
 * is empty.
 */
package com.synerel.two_d_online

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.synerel.two_d_online.utils.ParsedItem

// Asks the user how to continue when the brake check produced warnings.
internal class SubUserAdapterBrakeCheckResultCallback(
    val context: Context,
    val adapter: SubUserAdapter,
    val subUser: SubUser,
    val dialog: AlertDialog
) : (List<ParsedItem>, List<ParsedItem>, List<String>) -> Unit {

    /**
     * The three lists are only logged, tested and forwarded here; none of them is changed.
     */
    override fun invoke(adjustedItems: List<ParsedItem>, itemsWithoutWarned: List<ParsedItem>, warnings: List<String>) {
        Log.d("BrakeCheck", "onProceed called - warnings=" + warnings.size + ", adjustedItems=" + adjustedItems.size + ", itemsWithoutWarned=" + itemsWithoutWarned.size)
        // A single warning is enough to hand the decision to the user. For example, one warning
        // with 3 adjusted and 2 other items shows the dialog instead of confirming the 3.
        if (!warnings.isEmpty()) {
            Log.d("BrakeCheck", "Showing warning dialog: " + warnings.joinToString(", "))
            AlertDialog.Builder(this.context)
                .setTitle("\u101e\u1010\u102d\u1015\u1031\u1038\u1001\u103b\u1000\u103a")
                .setMessage(warnings.joinToString("\n"))
                .setPositiveButton("\u101a\u1030\u1015\u102b\u1019\u101a\u103a") { _, _ ->
                    this.adapter.proceedToConfirmation(this.context, adjustedItems, this.subUser, this.dialog)
                }
                .setNegativeButton("\u1019\u101a\u1030\u1015\u102b") { _, _ ->
                    if (!itemsWithoutWarned.isEmpty()) {
                        // The same context, sub user and dialog go along, so only the item list
                        // differs between the two buttons.
                        this.adapter.proceedToConfirmation(this.context, itemsWithoutWarned, this.subUser, this.dialog)
                    } else {
                        // With nothing left to confirm, proceedToConfirmation is not called at
                        // all.
                        Toast.makeText(this.context, "\u1011\u100a\u1037\u103a\u101e\u103d\u1004\u103a\u1038\u1014\u102d\u102f\u1004\u103a \u101e\u1031\u102c \u1005\u102c\u101b\u1004\u103a\u1038\u1019\u101b\u103e\u102d\u1015\u102b", Toast.LENGTH_SHORT).show()
                    }
                }
                .show()
            // The return stops the direct confirmation below from also running; the buttons decide
            // later, after the dialog is answered.
            return
        }
        this.adapter.proceedToConfirmation(this.context, adjustedItems, this.subUser, this.dialog)
    }
}
