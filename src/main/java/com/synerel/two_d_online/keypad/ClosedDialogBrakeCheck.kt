/*
 * Routes the brake check result three ways: full items go to the brake-full dialog, adjusted items
 * with warnings go into shared state for BrakeConfirmAction, and adjusted items without warnings
 * go straight into the display list, running total and session sums.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Runs the brake check on the non-closed items, then either asks for confirmation
 * or adds the adjusted items directly.
 */
internal class ClosedDialogBrakeCheck(
    private val agentBrake: Int,
    private val globalBrake: Int,
    private val adminBrakeLimits: Map<String, Int>,
    private val totalAmounts: Map<String, Int>,
    private val agentAmounts: Map<String, Int>,
    private val sessionAmounts: SnapshotStateMap<String, Int>,
    private val isOnMode: Boolean,
    private val nonClosedDialogItems: MutableState<List<Pair<String, Int>>>,
    private val showClosedDialog: MutableState<Boolean>,
    private val brakeFullItems: MutableState<List<String>>,
    private val showBrakeFullDialog: MutableState<Boolean>,
    private val brakeWarningItems: MutableState<List<BrakeWarningItem>>,
    private val adjustedItemsForBrake: MutableState<List<Pair<String, Int>>>,
    private val showBrakeDialog: MutableState<Boolean>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        val result = checkAndAdjustForBrake(
            nonClosedDialogItems.value,
            agentBrake,
            globalBrake,
            adminBrakeLimits,
            totalAmounts,
            agentAmounts,
            sessionAmounts,
            isOnMode
        )
        // The closed dialog closes before any other dialog opens, whatever the result.
        showClosedDialog.value = false
        // This check is independent of the branch below, so one call can show both the brake-full
        // dialog and the confirmation dialog.
        if (result.fullItems.isNotEmpty()) {
            brakeFullItems.value = result.fullItems
            showBrakeFullDialog.value = true
        }
        // Warnings with no adjusted items add nothing and open no confirmation dialog.
        if (result.warnings.isNotEmpty() && result.adjustedItems.isNotEmpty()) {
            brakeWarningItems.value = result.warnings
            // Kept for BrakeConfirmAction, which commits exactly this list when the user confirms.
            adjustedItemsForBrake.value = result.adjustedItems
            showBrakeDialog.value = true
        } else if (result.adjustedItems.isNotEmpty()) {
            // These are the same commit steps as in BrakeConfirmAction, so how entries and totals
            // are recorded must match in both.
            for ((num, amt) in result.adjustedItems) {
                val uid = System.nanoTime() xor num.hashCode().toLong() xor amt.toLong()
                displayEntries.add(UiEntry(num, amt, uid))
                totalAmount.value += amt
                sessionAmounts[num] = (sessionAmounts[num] ?: 0) + amt
            }
        }
    }
}
