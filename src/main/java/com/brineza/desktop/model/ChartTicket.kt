/*
 * Carries a chart ticket's revision, symbol, action, optional prices and edit permissions as an
 * immutable value.
 */
package com.brineza.desktop.model

data class ChartTicket(
    val revision: String,
    val symbol: String,
    val action: String,
    val entryPrice: Double?,
    val takeProfit: Double?,
    val stopLoss: Double?,
    val editable: Boolean,
    val entryEditable: Boolean,
) {
    /**
     * Unknown field names return null, the same as an unset price.
     */
    fun price(field: String): Double? = when (field) {
        "entryPrice" -> entryPrice
        "takeProfit" -> takeProfit
        "stopLoss" -> stopLoss
        else -> null
    }
}
