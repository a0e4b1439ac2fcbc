/*
 * Being sealed, ChartGesture lets a when over it cover Price, Ticket and Protection with no else
 * branch; Protection carries its data inside a ProtectionMove.
 */
package com.brineza.desktop.model

/** One gesture made on the chart: a price pick, a ticket line move or a protection move. */
sealed interface ChartGesture {
    data class Price(
        val id: String,
        val viewRevision: Long,
        val price: Double,
    ) : ChartGesture

    data class Ticket(
        val id: String,
        val revision: String,
        val field: String,
        val price: Double,
        val viewRevision: Long,
    ) : ChartGesture
    data class Protection(val move: ProtectionMove) : ChartGesture
}
