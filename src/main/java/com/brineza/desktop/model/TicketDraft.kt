/*
 * Holds the order-entry ticket as an immutable draft in which every edit returns a copy.
 * Visibility flags derive from the order type, and an existing order object can refill the ticket.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject

data class TicketDraft(
    val account: String = "",
    val symbol: String = "",
    val side: String = "Buy",
    val type: String = "Market",
    val quantity: String = "1",
    val price: String = "",
    val stopPrice: String = "",
    val trail: String = "",
    val takeProfitEnabled: Boolean = false,
    val takeProfit: String = "",
    val stopLossEnabled: Boolean = false,
    val stopLoss: String = "",
    val loadedOrder: String = ""
) {
    /**
     * A StopLimit shows both the limit and stop fields, while a TrailingStopLimit shows limit and
     * trail.
     */
    val limitVisible: Boolean get() = type in setOf("Limit", "StopLimit", "TrailingStopLimit")
    val stopVisible: Boolean get() = type in setOf("Stop", "StopLimit")
    val trailVisible: Boolean get() = type in setOf("TrailingStop", "TrailingStopLimit")
    val buy: Boolean get() = side == "Buy"
    /**
     * Unparseable text counts as 1, and the sum is taken in Long and clamped to 1..1000. For
     * example, "1" stepped by -1 stays 1 and "999" stepped by +5 becomes 1000.
     */
    fun stepQuantity(step: Int): TicketDraft =
        copy(quantity = (((quantity.trim().toIntOrNull() ?: 1).toLong() + step).coerceIn(1L, 1000L)).toString())
    // Clears the price fields but keeps the take-profit / stop-loss toggles.
    fun clearPrices(): TicketDraft = copy(
        price = "",
        stopPrice = "",
        takeProfit = "",
        stopLoss = ""
    )
    /**
     * An unknown action or order type keeps the current side and type. The protection toggles are
     * always reset, so loading never carries a take-profit or stop-loss over.
     */
    fun loaded(order: JsonObject): TicketDraft = copy(
        account = order.text("account"),
        symbol = order.text("symbol"),
        side = order.text("action").takeIf { it in setOf("Buy", "Sell") } ?: side,
        type = order.text("orderType").takeIf { it in ticketTypes } ?: type,
        quantity = order.text("quantity"),
        price = order.text("price"),
        stopPrice = order.text("stopPrice"),
        trail = order.text("pegDifference"),
        takeProfitEnabled = false,
        takeProfit = "",
        stopLossEnabled = false,
        stopLoss = "",
        loadedOrder = orderKey(order)
    )
}
