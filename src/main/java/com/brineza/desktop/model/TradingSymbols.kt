/*
 * Validates and normalizes two kinds of trading symbol: exact contracts ending in one of the
 * letters FGHJKMNQUVXZ plus four digits, and continuous roots ending in '!'. normalize reduces raw
 * input to an allowed shape or to an empty string, and aliasTarget links a continuous alias to an
 * exact contract that shares its root.
 */
package com.brineza.desktop.model

object TradingSymbols {
    private val exactPattern = Regex("^[A-Z0-9]+[FGHJKMNQUVXZ][0-9]{4}$")

    fun exact(symbol: String): Boolean = symbol.length <= 64 && symbol.matches(exactPattern)

    fun continuous(symbol: String): Boolean =
        symbol.length in 2..33 &&
            symbol.endsWith('!') &&
            symbol.dropLast(1).all { it in 'A'..'Z' || it in '0'..'9' }

    fun watchable(symbol: String): Boolean = exact(symbol) || continuous(symbol)

    fun normalize(symbol: String?): String {
        val value = symbol?.trim()?.uppercase().orEmpty()
        if (value.endsWith('!')) {
            val root = value.dropLast(1)
            return if (root.length in 1..32 && root.any { it in 'A'..'Z' } && root.all { it in 'A'..'Z' || it in '0'..'9' }) {
                "$root!"
            } else {
                ""
            }
        }
        return if (value.length in 1..64 && value.all { it in 'A'..'Z' || it in '0'..'9' || it in ".-_" }) {
            value
        } else {
            ""
        }
    }

    fun aliasTarget(alias: String, target: String): Boolean {
        if (!continuous(alias) || !exact(target)) return false
        // Escaping keeps the root literal, so ES! matches ESZ2025 but not NQZ2025.
        val root = Regex.escape(alias.dropLast(1))
        return Regex("^$root[FGHJKMNQUVXZ][0-9]{4}$").matches(target)
    }
}
