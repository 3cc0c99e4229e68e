/*
 * Tests the keypad rules through two entry points. expandToEntries turns typed input plus an
 * optional keyword into number and amount pairs. checkAndAdjustForBrake trims those pairs against
 * limits, returning warnings and the numbers that have no room left.
 */
package com.synerel.two_d_online.keypad

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KeypadRulesTest {

    /**
     * Fixes the amount at 100 and the other arguments at 0, false, false, true, then keeps only
     * the numbers. An empty input tests the keyword on its own.
     */
    private fun numbers(keyword: String?, input: String = "") =
        expandToEntries(input, keyword, 100, 0, false, false, true).map { it.first }

    @Test
    fun keywordReadings() {
        // With input 3, this keyword puts 3 first, giving 30 through 39.
        assertEquals((0..9).map { "3$it" }, numbers("ထိပ်", "3"))
        // Same digit, put second: 03, 13 … 93.
        assertEquals((0..9).map { "${it}3" }, numbers("နောက်", "3"))
        // The two digits add up to 5 modulo 10, such as 14, or 69 where 6+9=15, and there are
        // exactly ten such numbers.
        assertTrue(numbers("ဘရိတ်", "5").all { (it[0] - '0' + (it[1] - '0')) % 10 == 5 } && numbers("ဘရိတ်", "5").size == 10)
        // There are ten numbers with 7 in front and ten with 7 behind, less the 77 counted twice,
        // which makes 19.
        assertEquals(19, numbers("အပါ", "7").size)
        // The second digit is the first plus 5, wrapping past 9, so 9 gives 94.
        assertEquals(listOf("05", "16", "27", "38", "49", "50", "61", "72", "83", "94"), numbers("ပါဝါ"))
        assertEquals(listOf("07", "18", "24", "35", "42", "53", "69", "70", "81", "96"), numbers("နက္ခတ်"))
        // The second digit is the first plus 1, so 9 wraps to 90.
        assertEquals(listOf("01", "12", "23", "34", "45", "56", "67", "78", "89", "90"), numbers("ညီ"))
        // The second digit is the first minus 1, so 0 wraps to 09.
        assertEquals(listOf("09", "10", "21", "32", "43", "54", "65", "76", "87", "98"), numbers("ကို"))
        // Both lists of ten, which share no number.
        assertEquals(20, numbers("ညီကို").size)
        assertEquals(listOf("00", "22", "44", "66", "88"), numbers("စုံပူး"))
        assertEquals(listOf("11", "33", "55", "77", "99"), numbers("မပူး"))
        assertEquals(10, numbers("အပူးစုံ").size)
        // Each keyword pairs one group of five digits with another: 5 × 5 = 25.
        for (kw in listOf("စုံစုံ", "မမ", "စုံမ", "မစုံ")) assertEquals(25, numbers(kw).size)
        assertEquals(listOf("03", "23", "43", "63", "83"), numbers("စုံရှေ့ကပ်", "3"))
        assertEquals(listOf("30", "32", "34", "36", "38"), numbers("စုံနောက်ကပ်", "3"))
        // The two lists of five above share no number, so together they give 10.
        assertEquals(10, numbers("စုံရှေ့နောက်", "3").size)
        assertEquals(listOf("13", "33", "53", "73", "93"), numbers("မရှေ့ကပ်", "3"))
        // This gives 9, not the 10 of the case at 30.
        assertEquals(9, numbers("မရှေ့နောက်", "3").size)
        // Every ordered pair of two different digits from 1, 2 and 3, with no doubles.
        assertEquals(listOf("12", "13", "21", "23", "31", "32"), numbers("ခွေ", "123"))
        // Same as above, but the doubles 11 and 22 are included.
        assertEquals(listOf("11", "12", "21", "22"), numbers("ခွေပူး", "12"))
        // The slash separates whole numbers, which are taken as typed.
        assertEquals(listOf("12", "45"), numbers("အကပ်", "12/45"))
    }

    @Test
    fun incompleteInputExpandsToNothing() {
        assertEquals(emptyList<String>(), numbers(null, "1"))
        assertEquals(emptyList<String>(), numbers("ထိပ်"))
        // An unfinished part after the slash drops the whole input.
        assertEquals(emptyList<String>(), numbers("အကပ်", "12/4"))
        assertEquals(emptyList<String>(), numbers("unknown", "12"))
    }

    @Test
    fun reverseAndSlashAmounts() {
        // The fifth argument true adds the reversed 21 at the full 100.
        assertEquals(listOf("12" to 100, "21" to 100), expandToEntries("12", null, 100, 0, true, false, true))
        // With the sixth flag set, the reversed number takes the fourth argument, 40.
        assertEquals(listOf("12" to 100, "21" to 40), expandToEntries("12", null, 100, 40, true, true, true))
        // With the last flag false, the 100 is split 50 and 50.
        assertEquals(listOf("12" to 50, "21" to 50), expandToEntries("12", null, 100, 0, true, false, false))
        // A double reverses to itself, so it appears once and keeps the full 100.
        assertEquals(listOf("11" to 100), expandToEntries("11", null, 100, 0, true, false, false))
    }

    /**
     * Zero limits and empty maps mean no limit and no prior amounts, as the last case shows.
     */
    private fun brake(
        expanded: List<Pair<String, Int>>, agent: Int = 0, global: Int = 0, admin: Map<String, Int> = emptyMap(),
        total: Map<String, Int> = emptyMap(), own: Map<String, Int> = emptyMap(), session: Map<String, Int> = emptyMap(), onMode: Boolean = true
    ) = checkAndAdjustForBrake(expanded, agent, global, admin, total, own, session, onMode)

    @Test
    fun brakeLimits() {
        // the per-number limit comes before the global one
        val perNumber = brake(listOf("12" to 800, "34" to 800), global = 1000, admin = mapOf("12" to 500))
        // 12 stops at its own 500 although the global 1000 would allow 800. 34 has no limit of its
        // own, and 800 fits under 1000.
        assertEquals(listOf("12" to 500, "34" to 800), perNumber.adjustedItems)
        assertEquals(listOf(BrakeWarningItem("12", 800, 500, "brake 500")), perNumber.warnings)
        // ON mode counts the sub-user's own amounts, OFF mode everyone's; both count what the screen added
        assertEquals(listOf("12" to 300), brake(listOf("12" to 800), global = 1000, own = mapOf("12" to 600), total = mapOf("12" to 900), session = mapOf("12" to 100)).adjustedItems)
        // Total 900 plus session 100 already reaches 1000, so 12 is full.
        assertEquals(listOf("12"), brake(listOf("12" to 800), global = 1000, own = mapOf("12" to 600), total = mapOf("12" to 900), session = mapOf("12" to 100), onMode = false).fullItems)
        // the agent brake caps each number
        val capped = brake(listOf("12" to 800), agent = 600, global = 10000)
        // The agent's 600 is below the 10000 global limit, so 800 is cut to 600.
        assertEquals(listOf("12" to 600), capped.adjustedItems)
        assertEquals(1, capped.warnings.size)
        // no limit set: everything passes untouched
        val free = brake(listOf("12" to 800, "21" to 800))
        assertEquals(listOf("12" to 800, "21" to 800), free.adjustedItems)
        assertTrue(free.warnings.isEmpty() && free.fullItems.isEmpty())
    }
}
