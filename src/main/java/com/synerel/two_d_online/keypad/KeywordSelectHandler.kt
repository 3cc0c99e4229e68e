/*
 * Handles a keyword tap: it stores the keyword, turns reverse off and chooses which field gets
 * focus, depending on whether the keyword needs numbers first. It then clears both amount buffers
 * and the slash and reverse-editing flags, and sets newAmountExpected. This way an amount typed
 * before the keyword never carries over, while numberInput is read but kept.
 */
package com.synerel.two_d_online.keypad

@Suppress("NAME_SHADOWING")
internal class KeywordSelectHandler(
    private val selectedKeyword: androidx.compose.runtime.MutableState<String?>,
    private val isReverse: androidx.compose.runtime.MutableState<Boolean>,
    private val numberInput: androidx.compose.runtime.MutableState<String>,
    private val activeField: androidx.compose.runtime.MutableState<ActiveField>,
    private val amountDigits: androidx.compose.runtime.MutableState<String>,
    private val reverseAmountDigits: androidx.compose.runtime.MutableState<String>,
    private val editingReverse: androidx.compose.runtime.MutableState<Boolean>,
    private val amountUseSlash: androidx.compose.runtime.MutableState<Boolean>,
    private val newAmountExpected: androidx.compose.runtime.MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(kw: String) {
        selectedKeyword.value = kw
        // Selecting a keyword always turns reverse off, just as KeypadActionHandler's "R" drops
        // the keyword when reverse is switched on.
        isReverse.value = false
        val directAmountKeywords = setOf(
            "ပါဝါ",
            "ညီ",
            "ကို",
            "ညီကို",
            "အပူးစုံ",
            "စုံပူး",
            "မပူး",
            "စုံစုံ",
            "မမ",
            "စုံမ",
            "မစုံ",
            "နက္ခတ်"
        )

        val numberDependentKeywords = setOf(
            "ထိပ်",
            "နောက်",
            "စုံရှေ့ကပ်",
            "စုံနောက်ကပ်",
            "စုံရှေ့နောက်",
            "မရှေ့ကပ်",
            "မနောက်ကပ်",
            "မရှေ့နောက်",
            "ဘရိတ်",
            "အပါ"
        )

        // Keywords in directAmountKeywords move straight to Amount. A number-dependent keyword
        // moves to Amount only when exactly one digit is typed: "5" then "ထိပ်" moves to Amount,
        // while "" or "56" stays on Number.
        activeField.value = when {
            // Keyword က ဒီအထဲပါရင် Amount ဆီ တန်း(တန်း)ပို့ပေးမယ့် Logic
            directAmountKeywords.contains(kw) -> ActiveField.Amount

            // Keyword က Number ပေါ် မူတည်တဲ့ လုပ်ဆောင်ချက် ဖြစ်ပြီး
            // ဂဏန်း ၁ လုံးပဲ ရိုက်ထားရင် Amount ဆီ ပို့ပေးမယ့် Logic
            (numberInput.value.length == 1 && numberDependentKeywords.contains(kw)) -> ActiveField.Amount

            // ပုံမှန် (0-9)
            else -> ActiveField.Number
        }
        amountDigits.value = ""
        reverseAmountDigits.value = ""
        editingReverse.value = false
        amountUseSlash.value = false
        newAmountExpected.value = true
    }
}
