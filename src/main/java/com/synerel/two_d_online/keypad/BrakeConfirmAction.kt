/*
 * Commits the items held for the brake confirmation dialog as display entries, then closes that
 * dialog.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class BrakeConfirmAction(
    private val adjustedItemsForBrake: MutableState<List<Pair<String, Int>>>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val sessionAmounts: SnapshotStateMap<String, Int>,
    private val totalAmount: MutableState<Int>,
    private val showBrakeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        for ((num, amt) in adjustedItemsForBrake.value) {
            // Entry id comes from the nanosecond clock combined by XOR with the number's hash and
            // the amount.
            val uid = System.nanoTime() xor num.hashCode().toLong() xor amt.toLong()
            displayEntries.add(UiEntry(num, amt, uid))
            totalAmount.value += amt
            // A number not yet in the session starts from 0, so repeats of one number accumulate.
            sessionAmounts[num] = (sessionAmounts[num] ?: 0) + amt
        }
        showBrakeDialog.value = false
    }
}
