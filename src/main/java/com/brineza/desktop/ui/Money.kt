/*
 * Formats one amount of an account's balance for display: currency placement, thousands grouping
 * and two decimals. The same function stands in SetupPages.6.kt, which waits in src/pending for
 * the accounts page; the dialogs' account choices need it now, so it stands here until that page
 * joins the build, and then one of the two goes.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.abs
import kotlin.math.round

internal fun money(
    balance: JsonObject,
    field: String,
    signed: Boolean = false,
): String {
    // A missing, string-typed or non-finite amount renders as an em dash, never as zero.
    val amount = balance.number(field)?.takeIf { it.isFinite() } ?: return "—"
    val currency = balance.text("currency")
    // Only US dollars take a leading symbol; other codes are appended, so -1234.5 in UsDollar
    // gives "-$1,234.50" and signed 1234.5 in Euro gives "+1,234.50 EUR".
    val suffix = when (currency) {
        "" -> ""
        "UsDollar" -> "$"
        "Euro" -> " EUR"
        "BritishPound" -> " GBP"
        else -> " ${currency.displayText()}"
    }
    // Reversing the digits lets chunks of three start from the units side: 1234567 becomes
    // "7654321", then "765,432,1", then "1,234,567".
    fun group(value: Long) = value.toString().reversed().chunked(3).joinToString(",").reversed()
    val sign = when {
        amount < 0.0 -> "-"
        // Zero never gets a sign, even when signed is true.
        signed && amount > 0.0 -> "+"
        else -> ""
    }
    // Rounding to whole cents before splitting keeps whole and fractional parts consistent: 1234.5
    // gives 123450 cents, "1,234" and "50". Five cents pads to "05".
    val cents = round(abs(amount) * 100).toLong()
    val formatted = "${group(cents / 100)}.${(cents % 100).toString().padStart(2, '0')}"
    return if (currency == "UsDollar") {
        "$sign$suffix$formatted"
    } else {
        "$sign$formatted$suffix"
    }
}

/** Broker 的数字可能是字符串——只返回真正的数，不冒充缺失数值。 */
private fun JsonObject.number(key: String): Double? {
    val element = this[key] as? JsonPrimitive
    // A missing key or non-primitive gives a null element, and `isString != false` is then true.
    // JSON null and string primitives also return null.
    if (element is JsonNull || element?.isString != false) return null
    return element.doubleOrNull?.takeIf { it.isFinite() }
}
