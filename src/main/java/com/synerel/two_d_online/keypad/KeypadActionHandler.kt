/*
 * Dispatches keypad command strings against shared Compose state: the number being typed, the
 * straight and reverse amount buffers, the reverse flags and the selected keyword. Any
 * unrecognised string is ignored. On "OK" it expands the input into number–amount pairs with
 * expandToEntries. It then either passes them to checkClosedNumbers with a KeypadConfirmHandler as
 * the callback, or, when no checker is supplied, runs the brake check itself and shows dialogs or
 * posts entries. Accepted entries update displayEntries, totalAmount and sessionAmounts, and the
 * input is then reset for the next number.
 */
package com.synerel.two_d_online.keypad

@Suppress("NAME_SHADOWING", "LocalVariableName")
internal class KeypadActionHandler(
    private val isFullRMode: Boolean,
    private val checkClosedNumbers: ((List<Pair<String, Int>>, Boolean, (listToProceed: List<Pair<String, Int>>, listClosed: List<Pair<String, Int>>, isR: Boolean) -> Unit) -> Unit)?,
    private val agentBrake: Int,
    private val globalBrake: Int,
    private val adminBrakeLimits: Map<String, Int>,
    private val totalAmounts: Map<String, Int>,
    private val agentAmounts: Map<String, Int>,
    private val sessionAmounts: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int>,
    private val isOnMode: Boolean,
    private val activeField: androidx.compose.runtime.MutableState<ActiveField>,
    private val numberInput: androidx.compose.runtime.MutableState<String>,
    private val editingReverse: androidx.compose.runtime.MutableState<Boolean>,
    private val reverseAmountDigits: androidx.compose.runtime.MutableState<String>,
    private val amountDigits: androidx.compose.runtime.MutableState<String>,
    private val isReverse: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedKeyword: androidx.compose.runtime.MutableState<String?>,
    private val amountUseSlash: androidx.compose.runtime.MutableState<Boolean>,
    private val newAmountExpected: androidx.compose.runtime.MutableState<Boolean>,
    private val closedDialogItems: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>,
    private val nonClosedDialogItems: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>,
    private val isReverseForDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showClosedDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val brakeFullItems: androidx.compose.runtime.MutableState<List<String>>,
    private val showBrakeFullDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val brakeWarningItems: androidx.compose.runtime.MutableState<List<BrakeWarningItem>>,
    private val adjustedItemsForBrake: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>,
    private val showBrakeDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val displayEntries: androidx.compose.runtime.snapshots.SnapshotStateList<UiEntry>,
    private val totalAmount: androidx.compose.runtime.MutableState<Int>
) : (String) -> Unit {
    // Matching on action is exact, so labels that differ in spelling or case reach the empty else
    // branch.
    override fun invoke(action: String) {
        when (action) {
            "/" -> {
                // In the amount field, "/" switches to a reverse amount: DELETE then edits
                // reverseAmountDigits, and the entry counts as reversed.
                if (activeField.value == ActiveField.Amount) {
                    // newAmountExpected is cleared only when a straight amount was already typed;
                    // a "/" on an empty amount leaves the flag as it was.
                    if (amountDigits.value.isNotEmpty()) newAmountExpected.value = false
                    amountUseSlash.value = true
                    isReverse.value = true
                    editingReverse.value = true
                } else if (activeField.value == ActiveField.Number && selectedKeyword.value == "အကပ်" && numberInput.value.isNotEmpty()) {
                    // With the "အကပ်" keyword, "/" separates numbers inside numberInput, and the
                    // last-character check prevents adjacent slashes, so "12/" stays "12/".
                    if (numberInput.value.last() != '/') numberInput.value += "/"
                }
            }

            "R" -> {
                // R toggles reverse, and turning it on drops any selected keyword, so this key
                // never leaves both active.
                isReverse.value = !isReverse.value
                if (isReverse.value) selectedKeyword.value = null
                // If a number is already typed, R also moves focus to the amount field; with an
                // empty number, focus stays put.
                if (activeField.value == ActiveField.Number && numberInput.value.isNotEmpty()) {
                    activeField.value = ActiveField.Amount
                }
                // amountUseSlash is cleared even if reverse had been set by an earlier "/".
                amountUseSlash.value = false
            }

            "OK" -> {
                // Empty or non-numeric buffers are passed as 0 rather than failing.
                val amt = amountDigits.value.toIntOrNull() ?: 0
                val rAmt = reverseAmountDigits.value.toIntOrNull() ?: 0
                val expanded = expandToEntries(
                    numberInput.value, selectedKeyword.value,
                    amt, rAmt, isReverse.value, amountUseSlash.value, isFullRMode
                )
                // When the expansion is empty, nothing happens and the input is left untouched.
                if (expanded.isNotEmpty()) {
                    if (checkClosedNumbers != null) {
                        // 1. User က R နှိပ်ထားလား?
                        val isReverseInput = isReverse.value || reverseAmountDigits.value.isNotEmpty()

                        // 2. User က ကိုယ်တိုင် 'ထိပ်', 'နောက်' ... စတာတွေ ရွေးထားလား?
                        val isKeywordInput = (selectedKeyword.value != null || expanded.size > 2)

                        // The flag is true if R is on, reverse digits exist, a keyword is selected
                        // or there are more than two pairs. For example, no R, no reverse digits,
                        // no keyword and two pairs gives false, while three pairs gives true.
                        val finalIsReverse = (isReverseInput || isKeywordInput)

                        // The checker gets the pairs, the combined flag and a KeypadConfirmHandler
                        // built from the two separate flags and all the shared state; this branch
                        // resets no input itself.
                        checkClosedNumbers.invoke(expanded, finalIsReverse, KeypadConfirmHandler(
                            isReverseInput, isKeywordInput, expanded, agentBrake, globalBrake, adminBrakeLimits, totalAmounts, agentAmounts, sessionAmounts, isOnMode,
                            closedDialogItems, nonClosedDialogItems, isReverseForDialog, showClosedDialog, brakeFullItems, showBrakeFullDialog,
                            brakeWarningItems, adjustedItemsForBrake, showBrakeDialog, displayEntries, totalAmount,
                            numberInput, newAmountExpected, reverseAmountDigits, isReverse, activeField, selectedKeyword, editingReverse, amountUseSlash
                        ))
                    } else {
                        // Without a checker, the brake limits are applied directly, using the
                        // agent, global and admin limits against the running totals.
                        val brakeResult = checkAndAdjustForBrake(expanded, agentBrake, globalBrake, adminBrakeLimits, totalAmounts, agentAmounts, sessionAmounts, isOnMode)
                        // Numbers reported as full open their own dialog, which can appear
                        // alongside the warning dialog below.
                        if (brakeResult.fullItems.isNotEmpty()) { brakeFullItems.value = brakeResult.fullItems; showBrakeFullDialog.value = true }
                        // When warnings and adjusted items both exist, the items are held for the
                        // brake dialog instead of being added now. Only without warnings are
                        // adjusted items added immediately.
                        if (brakeResult.warnings.isNotEmpty() && brakeResult.adjustedItems.isNotEmpty()) { brakeWarningItems.value = brakeResult.warnings; adjustedItemsForBrake.value = brakeResult.adjustedItems; showBrakeDialog.value = true }
                        else if (brakeResult.adjustedItems.isNotEmpty()) {
                            // Each accepted pair gets an id that mixes System.nanoTime with the
                            // number's hash and the amount. Its amount is added to totalAmount and
                            // accumulated in sessionAmounts, starting from 0 for a number not yet
                            // seen.
                            brakeResult.adjustedItems.forEach { (n, a) ->
                                val uid = System.nanoTime() xor n.hashCode().toLong() xor a.toLong()
                                displayEntries.add(UiEntry(n, a, uid)); totalAmount.value += a
                                sessionAmounts[n] = (sessionAmounts[n] ?: 0) + a
                            }
                        }
                        // This reset runs after every non-empty OK in this branch, even when all
                        // items were full or held for a dialog. amountDigits is kept, and
                        // newAmountExpected is set to true.
                        numberInput.value = ""; newAmountExpected.value = true; reverseAmountDigits.value = ""
                        isReverse.value = false; activeField.value = ActiveField.Number; selectedKeyword.value = null
                        editingReverse.value = false
                        amountUseSlash.value = false
                    }
                }
            }

            "DELETE" -> {
                // DELETE removes one character from the focused buffer. In the amount field that
                // is the reverse digits while editingReverse is set, otherwise the straight
                // amount. An empty buffer stays empty.
                if (activeField.value == ActiveField.Number) {
                    if (numberInput.value.isNotEmpty()) {
                        numberInput.value = numberInput.value.dropLast(1)
                    }
                } else {
                    if (editingReverse.value) {
                        if (reverseAmountDigits.value.isNotEmpty()) reverseAmountDigits.value =
                            reverseAmountDigits.value.dropLast(1)
                    } else {
                        if (amountDigits.value.isNotEmpty()) amountDigits.value =
                            amountDigits.value.dropLast(1)
                    }
                }
            }

            "ENTER" -> {
                // Keywords after which ENTER moves focus from the number to the amount; the set is
                // rebuilt on every ENTER.
                val enterTriggers = setOf(
                    "အကပ်",
                    "ခွေ",
                    "ခွေပူး",
                    "စုံရှေ့ကပ်",
                    "စုံနောက်ကပ်",
                    "စုံရှေ့နောက်",
                    "မရှေ့ကပ်",
                    "မနောက်ကပ်",
                    "မရှေ့နောက်"
                )

                // ENTER does nothing for other keywords, with no keyword selected, when focus is
                // already on Amount, or when no number is typed.
                if (activeField.value == ActiveField.Number && selectedKeyword.value in enterTriggers) {
                    if (numberInput.value.isNotEmpty()) {
                        activeField.value = ActiveField.Amount
                    }
                }
            }

            "DELETE_ALL" -> {
                // DELETE_ALL clears every buffer and flag and refocuses the number field. Unlike
                // OK, it also empties amountDigits and leaves newAmountExpected unchanged.
                numberInput.value = ""; amountDigits.value = ""; reverseAmountDigits.value = ""
                isReverse.value = false; selectedKeyword.value = null; activeField.value =
                    ActiveField.Number
                editingReverse.value = false
                amountUseSlash.value = false
            }

            else -> {
            }
        }
    }
}
