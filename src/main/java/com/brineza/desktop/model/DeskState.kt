/*
 * Holds an immutable snapshot of the desk: account group, order ticket, chart choice, quote and
 * status flags. Two derived properties choose the instrument to show and prefer a non-empty
 * continuous symbol over the ticket's symbol. For example, with continuous empty and ticket symbol
 * " esz4 ", instrument gives "ESZ4".
 */
package com.brineza.desktop.model

/**
 * Every field has a default, so DeskState() is the empty, not-ready state, and since all fields
 * are val, changes mean building a new instance, such as with copy().
 */
data class DeskState(
    val ready: Boolean = false,
    val groupId: String = "",
    val accounts: List<String> = emptyList(),
    val ticket: TicketDraft = TicketDraft(),
    val selectedOrder: String = "",
    val continuous: String = "",
    val mainView: String = "trade",
    val timeframe: String = "1",
    val chartId: String = "",
    val chartAccount: String = "",
    val chartSymbol: String = "",
    val chartStatus: DeskNotice? = null,
    val main: MainTarget = MainTarget(),
    val validTarget: Boolean = false,
    val notice: DeskNotice? = null,
    val busy: Set<String> = emptySet(),
    val quote: WatchQuote? = null,
    val quoteUsable: Boolean = false,
    val authorized: Boolean = false,
    val flattening: Boolean = false,
) {
    /** The continuous symbol if set, otherwise the ticket's symbol trimmed and upper-cased. */
    val instrument: String
        get() = continuous.ifEmpty { ticket.symbol.trim().uppercase() }

    /** The continuous on the left, the ticket's contract on the right, when the target is valid. */
    val instrumentLabel: String
        get() = if (continuous.isNotEmpty() && validTarget) "$continuous → ${ticket.symbol}" else instrument
}
