/*
 * Handles a digit key press by appending the digit to one of the shared text states, chosen by the
 * active field. In the Number field, the selected keyword sets how many digits are accepted and
 * when focus moves to Amount. With a keyword from the one-digit set, one digit is accepted; with
 * one from the multi-digit set, there is no limit and no switch; otherwise two digits are
 * accepted. In the Amount field, the first digit after a confirm clears the old amount, and digits
 * go to the reverse or the normal amount. Key presses in any other field are ignored.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * onKeyClick callback: digit key pressed
 */
internal class KeypadKeyInput(
    private val activeFieldDelegate: MutableState<ActiveField>,
    private val selectedKeywordDelegate: MutableState<String?>,
    private val numberInputDelegate: MutableState<String>,
    private val newAmountExpectedDelegate: MutableState<Boolean>,
    private val amountDigitsDelegate: MutableState<String>,
    private val editingReverseDelegate: MutableState<Boolean>,
    private val reverseAmountDigitsDelegate: MutableState<String>,
) : (String) -> Unit {
    private var activeField by activeFieldDelegate
    private var selectedKeyword by selectedKeywordDelegate
    private var numberInput by numberInputDelegate
    private var newAmountExpected by newAmountExpectedDelegate
    private var amountDigits by amountDigitsDelegate
    private var editingReverse by editingReverseDelegate
    private var reverseAmountDigits by reverseAmountDigitsDelegate

    override operator fun invoke(d: String) {
        when (activeField) {
            ActiveField.Number -> {
                // Both keyword sets are rebuilt on each key press and are compared by exact string
                // equality with the selected keyword.
                val oneDigitKeywords =
                    setOf(
                        "\u1011\u102d\u1015\u103a",
                        "\u1014\u1031\u102c\u1000\u103a",
                        "\u1005\u102f\u1036\u101b\u103e\u1031\u1037\u1000\u1015\u103a",
                        "\u1005\u102f\u1036\u1014\u1031\u102c\u1000\u103a\u1000\u1015\u103a",
                        "\u1005\u102f\u1036\u101b\u103e\u1031\u1037\u1014\u1031\u102c\u1000\u103a",
                        "\u1019\u101b\u103e\u1031\u1037\u1000\u1015\u103a",
                        "\u1019\u1014\u1031\u102c\u1000\u103a\u1000\u1015\u103a",
                        "\u1019\u101b\u103e\u1031\u1037\u1014\u1031\u102c\u1000\u103a",
                        "\u1018\u101b\u102d\u1010\u103a",
                        "\u1021\u1015\u102b",
                    )
                val multiDigitsKeywords =
                    setOf(
                        "\u1001\u103d\u1031",
                        "\u1001\u103d\u1031\u1015\u1030\u1038",
                        "\u1021\u1000\u1015\u103a",
                    )
                val kw = selectedKeyword
                if (kw != null) {
                    // For a one-digit keyword, an empty input takes the digit. A non-empty input
                    // is replaced rather than extended, so "3" followed by "7" gives "7". Either
                    // way, focus moves to Amount.
                    if (kw in oneDigitKeywords) {
                        // 1-digit keywords
                        if (numberInput.length < 1) {
                            numberInput += d
                            if (numberInput.length >= 1) activeField = ActiveField.Amount
                        } else {
                            numberInput = d
                            activeField = ActiveField.Amount
                        }
                    } else if (kw in multiDigitsKeywords) {
                        // Multi-digit keywords append without any length limit, and focus stays on
                        // the Number field.
                        numberInput += d
                    }
                    // 2-digit keywords fall through to default (max 2 digits)
                    else if (numberInput.length < 2) {
                        // Once two digits are typed, focus moves to Amount, so a later digit goes
                        // to the amount rather than becoming a third number digit.
                        numberInput += d
                        if (numberInput.length >= 2) activeField = ActiveField.Amount
                    }
                } else if (numberInput.length < 2) {
                    // With no keyword, the same two-digit rule applies: "4" then "5" gives "45"
                    // and switches to Amount.
                    numberInput += d
                    if (numberInput.length >= 2) activeField = ActiveField.Amount
                }
            }
            ActiveField.Amount -> {
                // newAmountExpected is set true by the confirm handler, so the first amount digit
                // after a confirm starts a fresh amount instead of appending to the previous one.
                // Only amountDigits is cleared here.
                if (newAmountExpected) {
                    amountDigits = ""
                    newAmountExpected = false
                }
                if (editingReverse) {
                    // While the reverse amount is being edited, digits build reverseAmountDigits
                    // instead, so "5" then "0" gives "50" there.
                    reverseAmountDigits += d
                } else {
                    amountDigits += d
                }
            }
            else -> {}
        }
    }
}
