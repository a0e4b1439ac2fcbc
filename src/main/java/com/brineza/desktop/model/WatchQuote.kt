/*
 * Builds an immutable quote from one JSON row, normalizing the symbol and taking prices only from
 * unquoted numbers.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

data class WatchQuote(
    val symbol: String,
    val bid: Double?,
    val offer: Double?,
    val last: Double?,
    val state: String,
    val mode: String?,
    val timestamp: String,
    val executionSymbol: String = "",
) {
    companion object {
        fun from(row: JsonObject): WatchQuote {
            // A malformed symbol becomes an empty string, so the quote is still built rather than
            // an exception being thrown.
            val symbol = TradingSymbols.normalize(text(row, "symbol"))
            return WatchQuote(
                symbol = symbol,
                bid = row.number("bid"),
                offer = row.number("offer"),
                last = row.number("last"),
                state = text(row, "state"),
                mode = (row["mode"] as? JsonPrimitive)?.contentOrNull,
                timestamp = text(row, "timestamp"),
                executionSymbol = text(row, "executionSymbol"),
            )
        }
    }
}
