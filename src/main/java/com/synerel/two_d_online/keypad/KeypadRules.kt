package com.synerel.two_d_online.keypad

// The keywords that expandToEntries reads, as the keypad lists them
internal val KEYWORDS = listOf(
    "ထိပ်", "နောက်", "ဘရိတ်", "အပါ", "ပါဝါ", "နက္ခတ်", "ညီ", "ကို", "ညီကို", "အပူးစုံ", "စုံပူး", "မပူး", "စုံစုံ", "မမ", "စုံမ",
    "မစုံ", "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်", "ခွေ", "ခွေပူး", "အကပ်"
)

private val ALL_NUMBERS = (0..99).map { it.toString().padStart(2, '0') }

private fun pick(test: (Int, Int) -> Boolean) = ALL_NUMBERS.filter { test(it[0] - '0', it[1] - '0') }

private fun even(x: Int) = x % 2 == 0

private fun withReverses(vararg numbers: String) = pick { a, b -> "$a$b" in numbers || "$b$a" in numbers }

/**
 * Expands one input (number, keyword, R and the "/" reverse amount) to number-amount pairs; empty when
 * the number part is incomplete. Without full R mode, R splits the amount between a number and its
 * reverse.
 */
fun expandToEntries(
    numberInput: String,
    keyword: String?,
    amt: Int,
    rAmt: Int,
    isReverse: Boolean,
    amountUseSlash: Boolean,
    isFullRMode: Boolean
): List<Pair<String, Int>> {
    val digits = numberInput.filter { it.isDigit() }.map { it - '0' }
    val d = if (digits.size == 1) digits[0] else -1
    val numbers = when (keyword) {
        null -> if (numberInput.length == 2 && digits.size == 2) listOf(numberInput) else emptyList()
        "ထိပ်" -> pick { a, _ -> a == d }
        "နောက်" -> pick { _, b -> b == d }
        "ဘရိတ်" -> pick { a, b -> (a + b) % 10 == d }
        "အပါ" -> pick { a, b -> a == d || b == d }
        "ပါဝါ" -> withReverses("05", "16", "27", "38", "49")
        "နက္ခတ်" -> withReverses("07", "18", "24", "35", "69")
        "ညီ" -> pick { a, b -> b == (a + 1) % 10 }
        "ကို" -> pick { a, b -> a == (b + 1) % 10 }
        "ညီကို" -> pick { a, b -> b == (a + 1) % 10 || a == (b + 1) % 10 }
        "အပူးစုံ" -> pick { a, b -> a == b }
        "စုံပူး" -> pick { a, b -> a == b && even(a) }
        "မပူး" -> pick { a, b -> a == b && !even(a) }
        "စုံစုံ" -> pick { a, b -> even(a) && even(b) }
        "မမ" -> pick { a, b -> !even(a) && !even(b) }
        "စုံမ" -> pick { a, b -> even(a) && !even(b) }
        "မစုံ" -> pick { a, b -> !even(a) && even(b) }
        "စုံရှေ့ကပ်" -> pick { a, b -> even(a) && b == d }
        "စုံနောက်ကပ်" -> pick { a, b -> a == d && even(b) }
        "စုံရှေ့နောက်" -> pick { a, b -> (even(a) && b == d) || (a == d && even(b)) }
        "မရှေ့ကပ်" -> pick { a, b -> !even(a) && b == d }
        "မနောက်ကပ်" -> pick { a, b -> a == d && !even(b) }
        "မရှေ့နောက်" -> pick { a, b -> (!even(a) && b == d) || (a == d && !even(b)) }
        "ခွေ" -> pick { a, b -> a != b && a in digits && b in digits }
        "ခွေပူး" -> pick { a, b -> a in digits && b in digits }
        "အကပ်" -> numberInput.split("/").filter { it.isNotEmpty() }.let { parts ->
            if (parts.all { it.length == 2 && it.all(Char::isDigit) }) parts else emptyList()
        }
        else -> emptyList()
    }
    if (!isReverse && !amountUseSlash) return numbers.map { it to amt }
    val reverseAmount = if (amountUseSlash && rAmt > 0) rAmt else amt
    val split = !isFullRMode && !amountUseSlash
    val entries = LinkedHashMap<String, Int>()
    for (n in numbers) {
        val r = n.reversed()
        entries.putIfAbsent(n, if (split && r != n) amt / 2 else amt)
        if (r != n) entries.putIfAbsent(r, if (split) amt / 2 else reverseAmount)
    }
    return entries.toList()
}

/**
 * Checks each number against its limit (the admin's per-number limit before the global one; in ON mode
 * against the sub-user's own amounts, in OFF mode against everyone's) and the agent brake, counting what
 * this screen already added. A number with nothing left is full; a cut one gets a warning.
 */
fun checkAndAdjustForBrake(
    expanded: List<Pair<String, Int>>,
    agentBrake: Int,
    globalBrake: Int,
    adminBrakeLimits: Map<String, Int>,
    totalAmounts: Map<String, Int>,
    agentAmounts: Map<String, Int>,
    sessionAmounts: Map<String, Int>,
    isOnMode: Boolean
): BrakeCheckResult {
    val result = BrakeCheckResult(mutableListOf(), mutableListOf(), mutableListOf())
    for ((number, items) in expanded.groupBy { it.first }) {
        val requested = items.sumOf { it.second }
        val added = sessionAmounts[number] ?: 0
        val limit = adminBrakeLimits[number]?.takeIf { it > 0 } ?: globalBrake
        val sold = (if (isOnMode) agentAmounts[number] else totalAmounts[number]) ?: 0
        var allowed = requested
        var reason = ""
        if (agentBrake > 0 && allowed > agentBrake - added) { allowed = agentBrake - added; reason = "agent brake $agentBrake" }
        if (limit > 0 && allowed > limit - sold - added) { allowed = limit - sold - added; reason = "brake $limit" }
        when {
            allowed <= 0 -> result.fullItems.add(number)
            allowed < requested -> {
                result.warnings.add(BrakeWarningItem(number, requested, allowed, reason))
                result.adjustedItems.add(number to allowed)
            }
            else -> result.adjustedItems.addAll(items)
        }
    }
    return result
}
