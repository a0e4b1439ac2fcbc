/*
 * Keeps one chart's instrument, bars, feed, order lines, ticket and protection-edit state as an
 * immutable value and derives which interactions are allowed; canSelect gates both canDrag and
 * canDragTicket.
 */
package com.brineza.desktop.model

data class ChartViewState(
    val id: String = "",
    val symbol: String = "",
    val sourceSymbol: String = "",
    val timeframe: String = "1",
    val tickSize: Double = 0.01,
    val instrumentType: String = "exact",
    val awaitingTarget: Boolean = false,
    val viewRevision: Long = 0,
    val configured: Boolean = false,
    val bars: List<ChartBar> = emptyList(),
    val loaded: Boolean = false,
    val hasHistory: Boolean = false,
    val historyEpoch: Long = 0,
    val feedState: String = "idle",
    val feedMode: String? = null,
    val statusDetail: String = "",
    val statusCode: String = "",
    val lines: List<ChartLine> = emptyList(),
    val truncated: Boolean = false,
    val ticket: ChartTicket? = null,
    val ticketAwaiting: String = "",
    val protectionEditing: Boolean = false,
    val pendingProtection: ProtectionMove? = null,
    val blocked: Map<Long, ProtectionLock> = emptyMap(),
    val unresolved: Map<String, ProtectionMove> = emptyMap(),
    val notice: ChartNotice? = null,
    val drag: ChartDrag? = null,
    val selectedPrice: Double? = null,
    val targetState: String = "",
    val targetMessage: Bilingual? = null,
) {
    val continuous: Boolean get() = instrumentType == "continuous"
    val precision: Int get() = tickPrecision(tickSize)
    /**
     * Only exact instruments with an id, loaded non-empty bars, a feed mode other than "None" and
     * one of the three live feed states qualify.
     */
    val canSelect: Boolean
        get() = instrumentType == "exact" &&
            id.isNotEmpty() &&
            loaded &&
            bars.isNotEmpty() &&
            feedMode != "None" &&
            feedState in setOf("subscribed", "streaming", "ready")
    /**
     * Position lines are excluded even when they are marked editable.
     */
    val editableLines: List<ChartLine> get() = lines.filter { it.editable && !it.position }
    fun blocked(line: ChartLine): Boolean {
        // No lock for the orderId means not blocked; an "unknown" lock blocks any baseline,
        // otherwise only a line still at the locked move's baseline.
        val lock = blocked[line.orderId] ?: return false
        return lock.kind == "unknown" || lock.move.baseline == line.baseline
    }
    /**
     * Dragging is also refused while a protection move is pending or once either lock map holds
     * 100 entries.
     */
    fun canDrag(line: ChartLine): Boolean =
        canSelect &&
            line.editable &&
            pendingProtection == null &&
            blocked.size < 100 &&
            unresolved.size < 100 &&
            !blocked(line)
    /**
     * Refused while ticketAwaiting matches the ticket revision; entryPrice also needs
     * entryEditable, and the field must have a price.
     */
    fun canDragTicket(field: String): Boolean {
        val remote = ticket ?: return false
        return canSelect &&
            remote.editable &&
            pendingProtection == null &&
            ticketAwaiting != remote.revision &&
            (field != "entryPrice" || remote.entryEditable) &&
            remote.price(field) != null
    }
}
