/*
 * Builds the keypad bet-entry screen in Compose. All input, list and dialog state lives in
 * remembered values, which are handed to handler objects called by the keys, keyword buttons and
 * dialogs. Digit keys go to onKey and every other key to onAction, which also gets the brake
 * limits, sold amounts and sessionAmounts. Three dialogs, each driven by its own show flag, list
 * closed numbers, numbers with nothing left and cut amounts. SAVE passes displayEntries, onSave
 * and totalAmount to SubmitAction.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * FlowRow, used for the keyword panel, is an experimental layout API, so this opt-in is needed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun KeypadScreen(
    userName: String,
    agentBrake: Int,
    globalBrake: Int,
    adminBrakeLimits: Map<String, Int>,
    totalAmounts: Map<String, Int>,
    agentAmounts: Map<String, Int>,
    isOnMode: Boolean,
    isFullRMode: Boolean,
    onBackClick: () -> Unit,
    onSave: (List<Pair<String, Int>>, Int) -> Unit,
    checkForClosedNumbers: (List<Pair<String, Int>>, Boolean, (List<Pair<String, Int>>, List<Pair<String, Int>>, Boolean) -> Unit) -> Unit,
    copyTextToClipboard: (String) -> Unit
) {
    // Chooses which field the digit keys write to; tapping a field below switches it, and the
    // active field gets the thicker border.
    val activeField = remember { mutableStateOf(ActiveField.Number) }
    val numberInput = remember { mutableStateOf("") }
    // Amounts are kept as the typed digit strings; the reverse amount is shown after "/" only
    // while amountUseSlash is set.
    val amountDigits = remember { mutableStateOf("") }
    val reverseAmountDigits = remember { mutableStateOf("") }
    val isReverse = remember { mutableStateOf(false) }
    val editingReverse = remember { mutableStateOf(false) }
    val amountUseSlash = remember { mutableStateOf(false) }
    val newAmountExpected = remember { mutableStateOf(false) }
    // null means a plain number; otherwise the keyword is shown before the digits.
    val selectedKeyword = remember { mutableStateOf<String?>(null) }
    val showKeywords = remember { mutableStateOf(false) }
    // displayEntries and totalAmount are the list and sum that SAVE submits.
    val displayEntries = remember { mutableStateListOf<UiEntry>() }
    val totalAmount = remember { mutableStateOf(0) }
    // checkAndAdjustForBrake takes this map as its sessionAmounts and subtracts it from both the
    // agent brake and the number's limit. For example, with agentBrake 1000, no number limit and
    // 600 already held here for "12", a new 500 on "12" is cut to 400 and reported as a warning.
    val sessionAmounts = remember { mutableStateMapOf<String, Int>() }
    // The closed-number dialog shows closedDialogItems, while nonClosedDialogItems are kept for
    // its brake-check button; isReverseForDialog picks which confirm button appears.
    val closedDialogItems = remember { mutableStateOf(listOf<Pair<String, Int>>()) }
    val nonClosedDialogItems = remember { mutableStateOf(listOf<Pair<String, Int>>()) }
    val isReverseForDialog = remember { mutableStateOf(false) }
    val showClosedDialog = remember { mutableStateOf(false) }
    val brakeFullItems = remember { mutableStateOf(listOf<String>()) }
    val showBrakeFullDialog = remember { mutableStateOf(false) }
    // Warnings are only displayed; adjustedItemsForBrake is what the warning dialog's confirm
    // button receives.
    val brakeWarningItems = remember { mutableStateOf(listOf<BrakeWarningItem>()) }
    val adjustedItemsForBrake = remember { mutableStateOf(listOf<Pair<String, Int>>()) }
    val showBrakeDialog = remember { mutableStateOf(false) }

    // The handlers are rebuilt on each recomposition, but they hold the remembered states, so
    // typed input survives.
    val onKey = KeypadKeyInput(activeField, selectedKeyword, numberInput, newAmountExpected, amountDigits, editingReverse, reverseAmountDigits)
    // onAction is the only key handler given the list, total and dialog states, along with the
    // brake limits and sold amounts.
    val onAction = KeypadActionHandler(
        isFullRMode, checkForClosedNumbers, agentBrake, globalBrake, adminBrakeLimits, totalAmounts, agentAmounts, sessionAmounts, isOnMode,
        activeField, numberInput, editingReverse, reverseAmountDigits, amountDigits, isReverse, selectedKeyword, amountUseSlash, newAmountExpected,
        closedDialogItems, nonClosedDialogItems, isReverseForDialog, showClosedDialog, brakeFullItems, showBrakeFullDialog, brakeWarningItems,
        adjustedItemsForBrake, showBrakeDialog, displayEntries, totalAmount
    )
    val onKeyword = KeywordSelectHandler(
        selectedKeyword, isReverse, numberInput, activeField, amountDigits, reverseAmountDigits, editingReverse, amountUseSlash, newAmountExpected
    )
    val hideKeywords = HideKeywordsAction(showKeywords)

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row {
            IconButton(onClick = onBackClick) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") }
            Text(userName, Modifier.padding(12.dp), style = MaterialTheme.typography.titleMedium)
        }
        val field = Modifier.weight(1f).padding(4.dp)
        Row(Modifier.fillMaxWidth()) {
            // Shows the optional keyword and a space, then the digits, then " R" when reverse is
            // on, e.g. "12 R".
            Text(
                (selectedKeyword.value?.let { "$it " } ?: "") + numberInput.value + if (isReverse.value) " R" else "",
                field.border(if (activeField.value == ActiveField.Number) 2.dp else 1.dp, Color.Gray)
                    .clickable { ActiveFieldSetter(activeField)(ActiveField.Number) }.padding(8.dp)
            )
            // In slash mode this reads like "500/200"; otherwise it shows just the amount digits.
            Text(
                amountDigits.value + if (amountUseSlash.value) "/" + reverseAmountDigits.value else "",
                field.border(if (activeField.value == ActiveField.Amount) 2.dp else 1.dp, Color.Gray)
                    .clickable { ActiveFieldSetter(activeField)(ActiveField.Amount) }.padding(8.dp)
            )
            IconButton(
                onClick = ShowKeywordsToggle(showKeywords),
                colors = IconButtonDefaults.iconButtonColors(containerColor = MaterialTheme.colorScheme.primary),
                content = KeywordsToggleIcon(showKeywords)
            )
        }
        if (showKeywords.value) {
            FlowRow {
                // Picking a keyword passes it to onKeyword and then hides the panel.
                KEYWORDS.forEach { kw -> TextButton(onClick = { onKeyword(kw); hideKeywords() }) { Text(kw) } }
                TextButton(onClick = KeywordsToggleAction(showKeywords)) { Text("X") }
            }
        }
        LazyColumn(Modifier.weight(1f), content = KeypadLazyListContent(displayEntries, totalAmount, sessionAmounts))
        Text("Total: ${totalAmount.value}", style = MaterialTheme.typography.titleMedium)
        // Keys whose first character is a digit go to onKey; "/", "R", "ENTER", "OK" and both
        // delete keys go to onAction by their label.
        listOf(listOf("1", "2", "3", "/"), listOf("4", "5", "6", "R"), listOf("7", "8", "9", "ENTER"), listOf("DELETE_ALL", "0", "DELETE", "OK")).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEach { key ->
                    Button(onClick = { if (key[0].isDigit()) onKey(key) else onAction(key) }, Modifier.weight(1f).padding(2.dp)) { Text(key) }
                }
            }
        }
        Button(onClick = SubmitAction(displayEntries, onSave, totalAmount), Modifier.fillMaxWidth()) { Text("SAVE") }
    }

    if (showClosedDialog.value) {
        AlertDialog(
            onDismissRequest = ShowClosedDialogDismiss(showClosedDialog),
            title = { Text("ပိတ်ဂဏန်းများမရပါ") },
            text = { Text(closedDialogItems.value.joinToString("\n", transform = CopyTextFormatter)) },
            confirmButton = {
                if (isReverseForDialog.value) {
                    // When isReverseForDialog is set, the confirm button hands the non-closed
                    // items, the brake inputs and both brake dialogs' state to
                    // ClosedDialogBrakeCheck.
                    TextButton(onClick = ClosedDialogBrakeCheck(
                        agentBrake, globalBrake, adminBrakeLimits, totalAmounts, agentAmounts, sessionAmounts, isOnMode, nonClosedDialogItems,
                        showClosedDialog, brakeFullItems, showBrakeFullDialog, brakeWarningItems, adjustedItemsForBrake, showBrakeDialog,
                        displayEntries, totalAmount
                    )) { Text("ယူမယ်") }
                } else {
                    // Otherwise the confirm button passes the closed items and the dialog flag to
                    // ClosedDialogCopyAction for the clipboard.
                    TextButton(onClick = ClosedDialogCopyAction(copyTextToClipboard, closedDialogItems, showClosedDialog)) { Text("COPY") }
                }
            },
            dismissButton = { TextButton(onClick = ShowClosedDialogDismiss(showClosedDialog)) { Text("ပိတ်မည်") } }
        )
    }
    // Lists the numbers with nothing left, one per line, and offers only a dismiss button.
    if (showBrakeFullDialog.value) {
        AlertDialog(
            onDismissRequest = ShowBrakeFullDialogDismiss(showBrakeFullDialog),
            title = { Text("မရတော့ပါ") },
            text = { Text(brakeFullItems.value.joinToString("\n")) },
            confirmButton = { TextButton(onClick = ShowBrakeFullDialogDismiss(showBrakeFullDialog)) { Text("OK") } }
        )
    }
    // Each line shows the number, the requested amount and the cut amount. Confirming gives the
    // adjusted items, list, session amounts and total to BrakeConfirmAction, and the dismiss
    // button goes to ShowBrakeDialogDismiss.
    if (showBrakeDialog.value) {
        AlertDialog(
            onDismissRequest = ShowBrakeDialogDismiss(showBrakeDialog),
            title = { Text("သတိပေးချက်") },
            text = { Text(brakeWarningItems.value.joinToString("\n") { "${it.number}  ${it.originalAmount} → ${it.adjustedAmount}" }) },
            confirmButton = {
                TextButton(onClick = BrakeConfirmAction(adjustedItemsForBrake, displayEntries, sessionAmounts, totalAmount, showBrakeDialog)) { Text("ယူမယ်") }
            },
            dismissButton = { TextButton(onClick = ShowBrakeDialogDismiss(showBrakeDialog)) { Text("မယူပါ") } }
        )
    }
}
