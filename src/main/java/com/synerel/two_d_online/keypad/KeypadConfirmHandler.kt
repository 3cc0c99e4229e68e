/*
 * Handles the keypad's confirm action and is passed around as a three-argument function. If closed
 * numbers are reported, it fills the closed-number dialog state and opens that dialog. Otherwise
 * it runs checkAndAdjustForBrake on the constructor's expanded items and amount maps. It then
 * opens the full-brake and/or brake-warning dialogs, or adds the adjusted items straight to the
 * entry list and totals. All UI state lives in the MutableState objects passed in, and the input
 * fields are reset at the end of every call.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * onConfirm callback: handle confirm action with brake check and closed/reverse dialogs
 */
internal class KeypadConfirmHandler(
    private val isReverseInput: Boolean,
    private val isKeywordInput: Boolean,
    private val expanded: List<Pair<String, Int>>,
    private val agentBrake: Int,
    private val globalBrake: Int,
    private val adminBrakeLimits: Map<String, Int>,
    private val totalAmounts: Map<String, Int>,
    private val agentAmounts: Map<String, Int>,
    private val sessionAmounts: SnapshotStateMap<String, Int>,
    private val isOnMode: Boolean,
    private val closedDialogItemsDelegate: MutableState<List<Pair<String, Int>>>,
    private val nonClosedDialogItemsDelegate: MutableState<List<Pair<String, Int>>>,
    private val isReverseForDialogDelegate: MutableState<Boolean>,
    private val showClosedDialogDelegate: MutableState<Boolean>,
    private val brakeFullItemsDelegate: MutableState<List<String>>,
    private val showBrakeFullDialogDelegate: MutableState<Boolean>,
    private val brakeWarningItemsDelegate: MutableState<List<BrakeWarningItem>>,
    private val adjustedItemsForBrakeDelegate: MutableState<List<Pair<String, Int>>>,
    private val showBrakeDialogDelegate: MutableState<Boolean>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmountDelegate: MutableState<Int>,
    private val numberInputDelegate: MutableState<String>,
    private val newAmountExpectedDelegate: MutableState<Boolean>,
    private val reverseAmountDigitsDelegate: MutableState<String>,
    private val isReverseDelegate: MutableState<Boolean>,
    private val activeFieldDelegate: MutableState<ActiveField>,
    private val selectedKeywordDelegate: MutableState<String?>,
    private val editingReverseDelegate: MutableState<Boolean>,
    private val amountUseSlashDelegate: MutableState<Boolean>,
) : (List<Pair<String, Int>>, List<Pair<String, Int>>, Boolean) -> Unit {
    // Each delegated property reads and writes the MutableState passed to the constructor, so
    // assigning here updates state owned and observed outside this class.
    private var closedDialogItems by closedDialogItemsDelegate
    private var nonClosedDialogItems by nonClosedDialogItemsDelegate
    private var isReverseForDialog by isReverseForDialogDelegate
    private var showClosedDialog by showClosedDialogDelegate
    private var brakeFullItems by brakeFullItemsDelegate
    private var showBrakeFullDialog by showBrakeFullDialogDelegate
    private var brakeWarningItems by brakeWarningItemsDelegate
    private var adjustedItemsForBrake by adjustedItemsForBrakeDelegate
    private var showBrakeDialog by showBrakeDialogDelegate
    private var totalAmount by totalAmountDelegate
    private var numberInput by numberInputDelegate
    private var newAmountExpected by newAmountExpectedDelegate
    private var reverseAmountDigits by reverseAmountDigitsDelegate
    private var isReverse by isReverseDelegate
    private var activeField by activeFieldDelegate
    private var selectedKeyword by selectedKeywordDelegate
    private var editingReverse by editingReverseDelegate
    private var amountUseSlash by amountUseSlashDelegate

    override operator fun invoke(
        closedItems: List<Pair<String, Int>>,
        nonClosedItems: List<Pair<String, Int>>,
        hasClosedNumbers: Boolean,
    ) {
        // Check closed numbers first
        if (hasClosedNumbers) {
            closedDialogItems = closedItems
            nonClosedDialogItems = nonClosedItems
            // The dialog's reverse flag is true only when some non-closed items remain. For
            // example, reverse input whose items are all closed gives false.
            isReverseForDialog = (isReverseInput || isKeywordInput) && nonClosedItems.isNotEmpty()
            showClosedDialog = true
        } else {
            // Check for full-brake numbers and partial-brake warnings
            val brakeResult =
                checkAndAdjustForBrake(
                    expanded = expanded,
                    agentBrake = agentBrake,
                    globalBrake = globalBrake,
                    adminBrakeLimits = adminBrakeLimits,
                    totalAmounts = totalAmounts,
                    agentAmounts = agentAmounts,
                    sessionAmounts = sessionAmounts,
                    isOnMode = isOnMode,
                )
            // This check is separate from the warning branch below, so one call can open both the
            // full-brake dialog and the brake-warning dialog.
            if (brakeResult.fullItems.isNotEmpty()) {
                brakeFullItems = brakeResult.fullItems
                showBrakeFullDialog = true
            }
            // When warnings exist, the adjusted items are only parked for the warning dialog and
            // nothing is added to the display here. Warnings with no adjusted items open neither
            // dialog and add nothing.
            if (brakeResult.warnings.isNotEmpty() && brakeResult.adjustedItems.isNotEmpty()) {
                brakeWarningItems = brakeResult.warnings
                adjustedItemsForBrake = brakeResult.adjustedItems
                showBrakeDialog = true
            } else if (brakeResult.adjustedItems.isNotEmpty()) {
                // Add to display after adjusting for brake (no warning shown)
                for ((n, a) in brakeResult.adjustedItems) {
                    // The entry id mixes the current nanoTime with the number's hash and the
                    // amount using xor.
                    displayEntries.add(
                        UiEntry(
                            n,
                            a,
                            System.nanoTime() xor n.hashCode().toLong() xor a.toLong(),
                        ),
                    )
                    totalAmount += a
                    // The session total for a number starts at 0 when the key is missing, so an
                    // existing 500 plus an added 200 stores 700. checkAndAdjustForBrake saw the
                    // map before these additions.
                    sessionAmounts[n] = (sessionAmounts[n] ?: 0) + a
                }
            }
        }
        // The reset runs on every path, including when a dialog opens. The keypad returns to empty
        // number entry with no keyword, reverse or slash mode.
        numberInput = ""
        newAmountExpected = true
        reverseAmountDigits = ""
        isReverse = false
        activeField = ActiveField.Number
        selectedKeyword = null
        editingReverse = false
        amountUseSlash = false
    }
}
