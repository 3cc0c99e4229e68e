package com.synerel.two_d_online.utils

import com.synerel.two_d_online.keypad.KEYWORDS
import com.synerel.two_d_online.keypad.expandToEntries

// Reads bets pasted from chats: one bet a line, expanded as the keypad expands them.
object CopyLogic {

    // Longest first, so a keyword is found before a shorter one that it holds
    private val KEYWORDS_LONGEST_FIRST = KEYWORDS.sortedByDescending { it.length }
    private val R_MARKER = Regex("\\(r\\)|[Rr®@]|အာ")
    private val BET = Regex("^(?:([\\d/]+)\\s*[xX\\-=\\s]\\s*)?(\\d+)(?:/(\\d+))?$")

    /** Each line: an optional keyword, the number, an optional R marker, then the amount (and "/" the reverse amount). */
    fun parse(text: String, isReverseAll: Boolean, isFullRMode: Boolean): ParseResult {
        val successful = mutableListOf<String>()
        val items = ArrayList<ParsedItem>()
        val invalid = mutableListOf<String>()
        val errors = mutableListOf<String>()
        text.lines().forEachIndexed { index, rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEachIndexed
            val keyword = KEYWORDS_LONGEST_FIRST.firstOrNull { line.contains(it) }
            var rest = if (keyword != null) line.replaceFirst(keyword, " ") else line
            val isReverse = isReverseAll || R_MARKER.containsMatchIn(rest)
            rest = rest.replace(R_MARKER, " ").trim()
            val match = BET.matchEntire(rest)
            val entries = if (match == null) emptyList() else expandToEntries(
                match.groupValues[1], keyword, match.groupValues[2].toInt(), match.groupValues[3].toIntOrNull() ?: 0,
                isReverse, match.groupValues[3].isNotEmpty(), isFullRMode
            )
            if (entries.isEmpty() || entries.any { it.second <= 0 }) {
                invalid.add(line)
                errors.add("${index + 1}: $line")
            } else {
                successful.add(line)
                entries.forEach { (number, amount) -> items.add(ParsedItem(number, amount, line)) }
            }
        }
        return ParseResult(successful, items, invalid, errors, items.sumOf { it.amount })
    }
}
