/*
 * Turns a stream of chart packets, ticket previews and drag gestures into one immutable
 * ChartViewState, published through a StateFlow. Packets enter through receive, are filtered by
 * chart id, sequence and view revision, and wait in the pending fields until configure marks the
 * view ready. flush then folds status, history, live bars and overlays into the state in a fixed
 * order and re-applies the published ticket. Around a target change, callers go through reset or
 * beginViewChange, then configure, so stale packets are dropped. Drags start with startTicketDrag
 * or startOrderDrag, are updated by moveDrag and end in finishDrag, which returns a ChartGesture;
 * protection outcomes come back through protectionResult, which updates the pending move,
 * per-order locks and unknown requests.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/*
 * Module-wide regexes for 64 hex characters and 1–128-character revision tokens, plus a fixed
 * state set.
 */
internal val hex64 = Regex("^[0-9a-fA-F]{64}$")

internal val revisionPattern = Regex("^[A-Za-z0-9_-]{1,128}$")

internal val coalescingStates = setOf(
    "failed",
    "stopped",
    "reconnecting",
    "authorizing",
    "connecting",
)

/**
 * Reduces chart engine packets, ticket previews and order-line drags into a [ChartViewState].
 */
class ChartSession(
    private val onStatus: (String, String) -> Unit = { _, _ -> },
    private val onHistory: () -> Unit = {},
) {

    // Single source of truth: each public method reads mutable.value once as current and writes
    // back a copy, so collectors of state see whole states only.
    private val mutable = MutableStateFlow(ChartViewState())
    val state: StateFlow<ChartViewState> = mutable.asStateFlow()

    // Highest packet sequence accepted for the current chart. receive drops any packet whose
    // sequence is not strictly greater, so a second packet numbered 7 after 7 is ignored. Only
    // reset sets it back to 0.
    private var sequence: Long = 0
    // Revision the session expects packets for. Packets with a lower viewRevision are dropped, and
    // while unconfigured a higher one replaces it and clears the buffers.
    private var pendingRevision: Long = 0
    // Latest unreduced packet of each kind. A newer packet of the same type overwrites it, so only
    // the last history, status or overlays packet before a flush counts.
    private var pendingHistory: JsonObject? = null
    private var pendingStatus: JsonObject? = null
    private var pendingOverlays: JsonObject? = null
    // Live bar rows keyed by timestamp. A later row with the same timestamp replaces the earlier
    // one, and flush sorts the keys before parsing.
    private val pendingBars: MutableMap<Long, JsonObject> = LinkedHashMap()
    // Last overlays packet applied, kept so setProtectionEditing can recompute line editability
    // without waiting for a new packet.
    private var latestOverlays: JsonObject? = null
    // Ticket as accepted by setTicket. applyTicket derives the displayed ticket from it against
    // the current state on every flush.
    private var publishedTicket: ChartTicket? = null
    // Ticket revision already sent as a preview by finishDrag. The same revision cannot produce a
    // second Ticket gesture until reset empties this.
    private var consumedTicket: String = ""
    // Counter for protection request ids. It is never reset, so ids stay distinct across reset
    // calls on the same session.
    private var moveSequence: Long = 0
    // Set only by dispose. Afterwards receive, configure and setProtectionEditing return early.
    private var disposed = false

    /** Rebinds the chart to a new target; pending and unresolved protection state carries over. */
    fun reset(
        id: String,
        symbol: String,
        timeframe: String,
        tickSize: Double,
        instrumentType: String = "exact",
        sourceSymbol: String = "",
        revision: Long = 0,
        awaitingTarget: Boolean = false,
    ) {
        // Sequence restarts at zero, so the new chart's first packet is accepted if it is numbered
        // 1 or more.
        sequence = 0
        pendingRevision = revision
        clearPending()
        latestOverlays = null
        publishedTicket = null
        consumedTicket = ""
        // The previous state is read only to carry protection bookkeeping across the rebind.
        // Everything else is rebuilt from the arguments and ChartViewState defaults.
        val previous = mutable.value
        // sourceSymbol is blanked whenever awaitingTarget is passed, but awaitingTarget is kept
        // only for a continuous instrument. For example, "exact" with awaitingTarget true yields
        // awaitingTarget false and still an empty sourceSymbol.
        mutable.value = ChartViewState(
            id = id,
            symbol = symbol,
            sourceSymbol = if (awaitingTarget) "" else sourceSymbol,
            timeframe = timeframe,
            tickSize = tickSize,
            instrumentType = instrumentType,
            awaitingTarget = instrumentType == "continuous" && awaitingTarget,
            viewRevision = revision,
            pendingProtection = previous.pendingProtection,
            blocked = previous.blocked,
            unresolved = previous.unresolved,
            notice = when {
                // A pending move takes precedence over unresolved ones for the notice, because
                // both can be carried over at once.
                previous.pendingProtection != null -> ChartNotice(
                    "pending",
                    "一笔订单修改正在等待改单处理 / 券商回报。",
                    "An order change is awaiting processing / broker evidence.",
                )

                // Used when nothing is pending but at least one request ended unknown, since its
                // order locks survived the rebind.
                previous.unresolved.isNotEmpty() -> ChartNotice(
                    "unknown",
                    "存在结果未知的改单，相关订单仍等待券商核实。",
                    "Some order changes have unknown outcomes. Their orders remain locked pending broker evidence.",
                )

                else -> null
            },
        )
    }

    /** Marks the view configured for a revision and flushes the buffered packets. */
    fun configure(
        id: String,
        symbol: String,
        timeframe: String,
        tickSize: Double,
        instrumentType: String,
        sourceSymbol: String,
        revision: Long,
        awaitingTarget: Boolean = false,
    ) {
        // Only the chart chosen by the last reset can be configured. A call for another id, or
        // after dispose, changes nothing.
        val current = mutable.value
        if (disposed || id != current.id) return
        // A revision change discards packets buffered for the old revision. The same revision
        // keeps them so the flush below can reduce them.
        if (pendingRevision != revision) clearPending()
        pendingRevision = revision
        // The ticket is cleared here and re-derived by applyTicket at the end of flush. Target
        // text is cleared along with it.
        mutable.value = current.copy(
            symbol = symbol,
            sourceSymbol = if (awaitingTarget) "" else sourceSymbol,
            timeframe = timeframe,
            tickSize = tickSize,
            instrumentType = instrumentType,
            awaitingTarget = instrumentType == "continuous" && awaitingTarget,
            viewRevision = revision,
            configured = true,
            ticket = null,
            targetState = "",
            targetMessage = null,
        )
        // Reduces any packets buffered while unconfigured. Until configure runs, received data
        // never reaches the state.
        flush()
    }

    /** Clears the previous target's data while its replacement loads. */
    fun beginViewChange() {
        val current = mutable.value
        // Expecting the next revision makes receive drop packets still arriving for the current
        // one. For example, viewRevision 4 sets pendingRevision 5, so a revision-4 packet fails
        // revision < pendingRevision.
        pendingRevision = current.viewRevision + 1
        clearPending()
        latestOverlays = null
        publishedTicket = null
        // configured false keeps flush from running until configure. Protection state, blocked
        // locks and unresolved requests are left untouched.
        mutable.value = current.copy(
            configured = false,
            bars = emptyList(),
            loaded = false,
            hasHistory = false,
            feedState = "connecting",
            feedMode = null,
            statusDetail = "",
            lines = emptyList(),
            ticket = null,
            protectionEditing = false,
            drag = null,
            selectedPrice = null,
            targetState = "",
            targetMessage = null,
        )
    }

    /** Shows the target state while a chart awaits its target and has no history yet. */
    fun showTarget(state: String, message: Bilingual) {
        val current = mutable.value
        // Target text applies only before the first history. Once hasHistory is true, or for a
        // chart not awaiting a target, the call is ignored.
        if (!current.awaitingTarget || current.hasHistory) return
        mutable.value = current.copy(
            targetState = state,
            targetMessage = message,
        )
    }

    /** Buffers one packet; it is reduced once the view is configured. */
    fun receive(packet: JsonObject) {
        val current = mutable.value
        // A missing or non-numeric viewRevision counts as 0, which is rejected whenever
        // pendingRevision is above 0.
        val revision = (packet["viewRevision"] as? JsonPrimitive)?.longOrNull ?: 0L
        // Ignore obsolete, foreign or duplicated packets.
        val number = (packet["sequence"] as? JsonPrimitive)?.longOrNull ?: return
        // An empty current id rejects everything, so nothing is buffered before reset supplies an
        // id. Once configured, the revision must equal the view revision exactly; before that, a
        // higher revision is allowed and adopted below.
        if (disposed
            || text(packet, "id") != current.id
            || current.id.isEmpty()
            || number <= sequence
            || revision < pendingRevision
            || current.configured && revision != current.viewRevision
        ) return

        // An unconfigured session follows a newer revision. For example, pending 3 and packet
        // revision 4 set pendingRevision to 4 and drop what was buffered for 3.
        if (!current.configured && revision != pendingRevision) {
            pendingRevision = revision
            clearPending()
        }
        // The sequence advances for every accepted packet, including unknown types, which the else
        // branch then discards.
        sequence = number
        // Bar rows without a numeric timestamp are skipped silently here; value checks wait for
        // parseBars in flush. Eviction removes the oldest timestamp, so the newest 1500 rows
        // survive.
        when (text(packet, "type")) {
            "status" -> pendingStatus = packet
            "bars" -> rows(packet, "bars").forEach { row ->
                (row["timestamp"] as? JsonPrimitive)?.longOrNull?.let { timestamp ->
                    pendingBars[timestamp] = row
                    // Bound the memory held by buffered bars.
                    if (pendingBars.size > 1_500) pendingBars.remove(pendingBars.keys.min())
                }
            }

            "overlays" -> pendingOverlays = packet
            "history" -> {
                // Only the last history packet is kept, and bars buffered before it are discarded.
                pendingHistory = packet
                pendingBars.clear() // The new history supersedes buffered bars.
            }

            else -> Unit
        }
        // A configured session reduces at once; otherwise packets stay buffered until configure
        // calls flush.
        if (current.configured) flush()
    }

    // Drops buffered packets only. latestOverlays and publishedTicket are cleared separately by
    // the callers that need it.
    private fun clearPending() {
        pendingHistory = null
        pendingStatus = null
        pendingOverlays = null
        pendingBars.clear()
    }

    // Reduction order is status state, history, live bars, full status, overlays, then ticket.
    // This order lets bar merging see the new feed state, and lets the ticket see the final
    // hasHistory.
    private fun flush() {
        var next = mutable.value
        // Returning here leaves all buffers intact for the next configure.
        if (!next.configured) return
        // Record the feed state before the history update.
        pendingStatus?.let { status -> next = next.copy(feedState = text(status, "state")) }

        // A history frame rejected by parseBars leaves bars untouched, but it is still consumed
        // and still triggers onHistory.
        pendingHistory?.let { history ->
            parseBars(history["bars"])?.let { bars ->
                next = cancelDrag(
                    next,
                    "历史行情已重新载入，拖动已取消。",
                    "Chart history reloaded. Drag cancelled.",
                )
                // historyEpoch rises once per accepted history frame, for example from 2 to 3,
                // even if the bars are identical.
                next = next.copy(
                    bars = bars,
                    loaded = true,
                    hasHistory = bars.isNotEmpty(),
                    historyEpoch = next.historyEpoch + 1,
                )
            }
            pendingHistory = null
            // The state is published before onHistory so the callback reads the new bars. next is
            // re-read afterwards in case the callback changed the state through this session.
            mutable.value = next
            onHistory()
            next = mutable.value
        }

        // Coalesce a burst into one update per bar, preserving distinct timestamps.
        if (pendingBars.isNotEmpty()) {
            // Buffered rows are parsed in timestamp order. If any row is invalid, parseBars
            // returns null and the whole burst is dropped.
            val incoming = parseBars(JsonArray(pendingBars.entries
                .sortedBy { it.key }
                .map { it.value }))
            pendingBars.clear()
            // Live bars merge only into loaded history; before the first history frame they are
            // cleared and lost.
            if (next.loaded && incoming != null) {
                val list = next.bars.toMutableList()
                // The merge compares each bar with the current last one. For example, with last
                // time 100, incoming 90 is dropped, 100 replaces the last bar and 160 is appended.
                for (bar in incoming) {
                    val last = list.lastOrNull()
                    if (last == null) {
                        list.add(bar)
                    } else if (bar.time < last.time) {
                        // Older than the last bar; dropped.
                    } else if (last.time == bar.time) {
                        list[list.size - 1] = bar
                    } else {
                        list.add(bar)
                    }
                }
                // The list is trimmed to the newest 2000 bars. hasHistory turns true on live bars
                // when the feed state is subscribed, streaming or ready.
                next = next.copy(
                    bars = if (list.size > 2000) list.takeLast(2000) else list,
                    hasHistory = next.hasHistory ||
                            next.feedState in setOf("subscribed", "streaming", "ready"),
                )
            }
        }

        // The full status is applied after bars, so a coalescing state clears hasHistory only
        // after this flush's bars were merged.
        pendingStatus?.let { packet ->
            // Bound the length of backend-provided text.
            val stateReason = text(packet, "state").take(60)
            // Mode is null for coalescing or subscribing states. When the packet has a mode, only
            // one of the four listed values is kept and any other gives null; without one, the
            // previous mode is inherited.
            val mode = when {
                stateReason in coalescingStates || stateReason == "subscribing" -> null
                packet.containsKey("mode") -> text(packet, "mode")
                    .takeIf { it in setOf("RealTime", "Delayed", "EndOfDay", "None") }

                // Keep the previous mode when the status omits it.
                else -> next.feedMode
            }
            // statusDetail and statusCode are cut to 500 and 80 characters. hasHistory becomes false
            // whenever the state is in coalescingStates.
            next = next.copy(
                feedState = stateReason,
                feedMode = mode,
                statusDetail = displayText(text(packet, "message").take(500)),
                statusCode = text(packet, "code").take(80),
                hasHistory = next.hasHistory && stateReason !in coalescingStates,
            )
            // A status that no longer allows selection ends any active drag with a notice.
            if (!next.canSelect) {
                next = cancelDrag(
                    next,
                    "行情已中断，拖动已取消。",
                    "Market data is unavailable. Drag cancelled.",
                )
            }
            pendingStatus = null
            // State is published before onStatus so a listener sees the new feed state. The
            // callback gets the untruncated code and message, joined as "code · message", or just
            // the message when the code is empty.
            mutable.value = next
            val message = text(packet, "message")
            val detail = text(packet, "code").takeIf { it.isNotEmpty() }
                ?.let { code -> code + if (message.isNotEmpty()) " · $message" else "" }
                ?: message
            // While a target is awaited, placeholder states are not reported.
            if (next.targetState.isNotEmpty() && next.awaitingTarget && !next.hasHistory) {
                // For example, with targetState set, awaitingTarget true and no history, idle is
                // swallowed while any other state is still reported.
                if (stateReason !in setOf("idle", "awaiting-target")) onStatus(stateReason, detail)
            } else {
                onStatus(stateReason, detail)
            }
            // Re-read in case onStatus changed the state.
            next = mutable.value
        }

        // Overlays are applied after history and status, so the drag check inside applyOverlays
        // sees any cancellation they already made.
        pendingOverlays?.let { packet ->
            latestOverlays = packet
            pendingOverlays = null
            next = applyOverlays(next, packet)
        }

        // The ticket is re-validated on every flush because symbol, configured and hasHistory may
        // have changed.
        mutable.value = applyTicket(next)
    }

    // Returns null to reject a frame that is not an array, has more than 2000 rows, holds a
    // non-object row or has a row without a numeric timestamp. An empty array yields an empty
    // list.
    private fun parseBars(raw: JsonElement?): List<ChartBar>? {
        val array = raw as? JsonArray ?: return null
        if (array.size > 2_000) {
            return null
        }
        // Duplicate timestamps keep the last row's values, and the result is sorted by time at the
        // end.
        val unique = LinkedHashMap<Long, ChartBar>()
        for (element in array) {
            val row = element as? JsonObject ?: return null
            val timestamp = (row["timestamp"] as? JsonPrimitive)?.longOrNull ?: return null
            // barValue rejects missing, string-typed and non-finite values. The check below also
            // requires low ≤ open, close ≤ high and non-negative volume; for example, open 10 with
            // high 9 rejects the frame.
            val open = row.barValue("open")
            val high = row.barValue("high")
            val low = row.barValue("low")
            val close = row.barValue("close")
            val volume = row.barValue("volume")
            // One invalid row rejects the whole frame.
            if (timestamp < 0 || timestamp > 8_640_000_000_000_000L ||
                open == null || high == null || low == null || close == null || volume == null ||
                volume < 0.0 || high < low || open > high || open < low || close > high || close < low
            ) {
                return null
            }
            unique[timestamp] = ChartBar(timestamp, open, high, low, close, volume)
        }
        // Ascending order lets flush's merge compare each live bar with the last one only.
        return unique.values.sortedBy { it.time }
    }

    // Builds order and position lines from one overlays packet against the given state.
    // setProtectionEditing reuses it with the stored packet.
    private fun applyOverlays(current: ChartViewState, packet: JsonObject): ChartViewState {
        // Continuous instruments never show order or position lines.
        if (current.continuous) {
            return current.copy(
                lines = emptyList(),
                truncated = false,
            )
        }
        // Position rows need a finite numeric price, and only the first 50 valid ones are kept.
        val positionLines = rows(packet, "positions").mapNotNull { row ->
            (row["price"] as? JsonPrimitive)?.doubleOrNull
                ?.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE }
                ?.let { price ->
                    ChartLine("position-${text(row, "id")}", 0, "position", price,
                        text(row, "side"), text(row, "quantity"), "position",
                        editable = false, baseline = "", position = true)
                }
        }.take(50)
        // priceCount counts every finite order price, including those not shown, so truncated can
        // reveal lines beyond the cap.
        var priceCount = 0
        val orderLines = mutableListOf<ChartLine>()
        rows(packet, "orders").forEach { order ->
            listOf("price", "stopPrice").forEach { field ->
                (order[field] as? JsonPrimitive)?.doubleOrNull
                    ?.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE }
                    ?.let {
                        // Order lines are added while orders plus positions number fewer than 100.
                        // For example, 50 positions leave room for 50 order lines.
                        priceCount++
                        if (orderLines.size + positionLines.size < 100) {
                            val baseline = text(order, "baseline")
                            // A missing id gives orderId 0, which fails the editable range check
                            // below.
                            val orderId = (order["id"] as? JsonPrimitive)?.longOrNull ?: 0L
                            // A field is draggable only if draggableFields lists it by name.
                            val fieldAllowed = (order["draggableFields"] as? JsonArray)
                                ?.any { (it as? JsonPrimitive)?.contentOrNull == field } == true
                            // Editable requires protection editing on, a baseline matching hex64,
                            // an allowed field and an id from 1 up to, but excluding, 1 shl 53.
                            // One order with both prices yields two lines keyed id-price and
                            // id-stopPrice.
                            orderLines += ChartLine(
                                key = "${text(order, "id")}-$field",
                                orderId = orderId,
                                field = field,
                                price = it,
                                side = text(order, "side"),
                                quantity = text(order, "quantity"),
                                role = text(order, "role"),
                                editable = current.protectionEditing &&
                                        hex64.matches(baseline) &&
                                        fieldAllowed &&
                                        orderId in 1 until (1L shl 53),
                                baseline = baseline,
                                position = false,
                            )
                        }
                    }
            }
        }

        // Order lines come first in the list, positions after.
        val lines = orderLines + positionLines
        // The check covers both kinds, so one bad position row also rejects the packet, leaving
        // lines, truncated and blocked as they were.
        if (lines.any { it.side !in setOf("Buy", "Sell") }) {
            // An unrecognized side keeps the previous overlays.
            return current
        }
        // A confirmed lock is released once an order line for that order carries a different
        // hex64-valid baseline. Unknown locks stay until protectionResult resolves them.
        val blocked = current.blocked.toMutableMap()
        orderLines.forEach { line ->
            blocked[line.orderId]?.let { lock ->
                if (lock.kind == "confirmed" &&
                    hex64.matches(line.baseline) && line.baseline != lock.move.baseline
                ) blocked.remove(line.orderId)
            }
        }
        // Never make a line editable where one action might resolve to more than one backend order.
        val duplicates = orderLines
            .filter { it.editable }
            .groupBy { "${it.orderId}:${it.field}" }
            .filterValues { it.size > 1 }
            .keys
        // Duplicate editable keys are demoted to read-only but still displayed.
        val displayed = lines.map { line ->
            if (line.editable && "${line.orderId}:${line.field}" in duplicates) {
                line.copy(editable = false)
            } else {
                line
            }
        }
        // truncated is set by the packet flag, or when order prices plus positions exceed 100, for
        // example 80 prices and 30 positions.
        var next = current.copy(
            lines = displayed,
            truncated = flag(packet, "truncated") ||
                    priceCount + positionLines.size > 100,
            blocked = blocked,
        )

        next.drag?.let { drag ->
            // An order drag must still bind to an editable line at its start price.
            if (drag.kind == "order" && displayed.none {
                    it.editable && it.orderId == drag.orderId &&
                            it.field == drag.field && it.baseline == drag.baseline &&
                            it.price == drag.startPrice
                }
            ) {
                // The cancel notice replaces whatever notice was shown, including a pending one.
                next = cancelDrag(
                    next,
                    "订单或编辑权限已变化，拖动已取消。",
                    "The order or edit permission changed. Drag cancelled.",
                )
            }
        }
        return next
    }

    /** Toggles order-line editing and re-applies the latest overlays. */
    fun setProtectionEditing(enabled: Boolean) {
        val current = mutable.value
        // No-op when the flag is unchanged or the session is disposed, so repeated calls do not
        // recompute overlays.
        if (disposed || current.protectionEditing == enabled) return
        var next = current.copy(protectionEditing = enabled)
        // Editability depends on protectionEditing, so the last overlays are reapplied. An
        // unconfigured view only stores the flag until the next flush.
        latestOverlays?.let { overlays -> if (next.configured) next = applyOverlays(next, overlays) }
        mutable.value = next
    }

    // Accepts a ticket only if its revision matches revisionPattern, its symbol has at most 64
    // characters and its action is Buy or Sell. Anything else, or null, clears the published
    // ticket.
    fun setTicket(ticket: ChartTicket?) {
        val current = mutable.value
        val safe = ticket?.takeIf {
            revisionPattern.matches(it.revision) &&
                    it.symbol.length <= 64 &&
                    it.action in setOf("Buy", "Sell")
        }
        publishedTicket = safe
        // Applied immediately; when unconfigured, applyTicket clears the displayed ticket.
        mutable.value = applyTicket(current)
    }

    // Derives the displayed ticket from publishedTicket and decides whether an active ticket drag
    // survives.
    private fun applyTicket(current: ChartViewState): ChartViewState {
        val published = publishedTicket
        // A ticket is shown only for a configured, non-continuous view with the same symbol, and
        // only when every price is null or within 1e12 in magnitude. For example, a stop loss of
        // 2e12 hides the whole ticket.
        val valid = published != null &&
                current.configured &&
                !current.continuous &&
                published.symbol == current.symbol &&
                listOf(published.entryPrice, published.takeProfit, published.stopLoss)
                    .all { it == null || (kotlin.math.abs(it) <= Double.MAX_VALUE && kotlin.math.abs(it) <= 1e12) }
        // Without history the ticket is marked not editable, which hides it in the next step.
        val ticket = if (valid) published!!.copy(editable = published.editable && current.hasHistory) else null
        // A hidden or read-only ticket clears ticketAwaiting and cancels only a ticket drag,
        // leaving order drags alone.
        if (ticket == null || !ticket.editable) {
            val cleared = if (current.drag?.kind == "ticket") {
                cancelDrag(
                    current,
                    "订单表单已变化，预览拖动已取消。",
                    "The order ticket changed. Preview drag cancelled.",
                )
            } else {
                current
            }
            return cleared.copy(ticket = null, ticketAwaiting = "")
        }

        val existing = current.ticket
        // The same revision with different fields is treated as inconsistent and hides the ticket;
        // the entry price is ignored when it is not editable. An active ticket drag then fails
        // bindingCurrent on its next move.
        if (existing != null && existing.revision == ticket.revision &&
            applyTicketIdentity(existing) != applyTicketIdentity(ticket)
        ) {
            // Do not silently adopt changed ticket fields carrying the old revision.
            return current.copy(ticket = null, ticketAwaiting = "")
        }

        var next = current
        // A new revision cancels a ticket drag that was started on the old one.
        if (next.drag?.kind == "ticket" && existing?.revision != ticket.revision) {
            next = cancelDrag(
                next,
                "订单表单已变化，预览拖动已取消。",
                "The order ticket changed. Preview drag cancelled.",
            )
        }
        // ticketAwaiting survives only while the revision is unchanged, so a sent preview's marker
        // clears once the ticket moves to a newer revision.
        return next.copy(
            ticket = ticket,
            ticketAwaiting = if (existing?.revision == ticket.revision) current.ticketAwaiting else "",
        )
    }

    // Comparison key for applyTicket: a non-editable entry price is set to null so changes to it
    // alone do not count as a conflict.
    private fun applyTicketIdentity(value: ChartTicket): ChartTicket =
        value.copy(entryPrice = if (value.entryEditable) value.entryPrice else null)

    // Returns the state unchanged when no drag is active, so the notice is replaced only when
    // something was actually cancelled.
    private fun cancelDrag(current: ChartViewState, zh: String, en: String): ChartViewState =
        if (current.drag == null) {
            current
        } else {
            current.copy(
                drag = null,
                notice = ChartNotice("cancelled", zh, en),
            )
        }

    // Publishing form of the reducer above, also used by moveDrag.
    fun cancelDrag(zh: String = "拖动已取消。", en: String = "Drag cancelled.") {
        mutable.value = cancelDrag(mutable.value, zh, en)
    }

    /** Reduces one click to a tick-snapped price intent. */
    fun selectPrice(raw: Double): ChartGesture.Price? {
        val current = mutable.value
        // Clicks are refused during a drag, without history, before configure, or when canSelect
        // is false.
        if (current.drag != null || !current.canSelect || !current.hasHistory || !current.configured) {
            return null
        }
        // A null snap result refuses the click without changing the selection.
        val price = snapToTick(raw, current.tickSize) ?: return null
        mutable.value = current.copy(selectedPrice = price)
        // The gesture records the chart id and view revision current at the time of the click.
        return ChartGesture.Price(current.id, current.viewRevision, price)
    }

    // Starts a preview drag on a ticket field. Returns false, changing nothing, when a drag is
    // active, no ticket is shown or canDragTicket refuses the field.
    fun startTicketDrag(field: String): Boolean {
        val current = mutable.value
        val ticket = current.ticket
        if (current.drag != null || ticket == null || !current.canDragTicket(field)) {
            return false
        }
        // The drag snapshots chart id, view revision, ticket revision, symbol and start price, and
        // bindingCurrent later compares each of them.
        mutable.value = current.copy(
            drag = ChartDrag(
                kind = "ticket",
                key = field,
                id = current.id,
                viewRevision = current.viewRevision,
                revision = ticket.revision,
                symbol = ticket.symbol,
                field = field,
                startPrice = ticket.price(field)!!,
                orderId = 0,
                baseline = "",
                targetPrice = ticket.price(field),
                moved = false,
            ),
            notice = ChartNotice(
                "dragging",
                "正在编辑预览，松开只填写订单表单，不会下单；Esc 取消。",
                "Editing the preview. Release only fills the order ticket; no order is sent. Esc cancels.",
            ),
        )
        return true
    }

    // The passed line may be stale, so it is looked up again by key, baseline and price among the
    // current editable lines.
    fun startOrderDrag(line: ChartLine): Boolean {
        val current = mutable.value
        // Bind to the current line so a stale one cannot be dragged.
        val fresh = current.lines.firstOrNull {
            it.key == line.key && it.editable && it.baseline == line.baseline &&
                    it.price == line.price
        } ?: return false
        // canDrag is checked on the looked-up line, and only one drag can exist at a time.
        if (current.drag != null || !current.canDrag(fresh)) return false
        // The drag key is orderId:field, matching the grouping used for duplicate detection in
        // applyOverlays.
        mutable.value = current.copy(
            drag = ChartDrag(
                kind = "order",
                key = "${fresh.orderId}:${fresh.field}",
                id = current.id,
                viewRevision = current.viewRevision,
                revision = "",
                symbol = current.symbol,
                field = fresh.field,
                startPrice = fresh.price,
                orderId = fresh.orderId,
                baseline = fresh.baseline,
                targetPrice = fresh.price,
                moved = false,
            ),
            notice = ChartNotice(
                "dragging",
                "拖动预览订单价格，松开后按该组确认设置处理；Esc 取消。",
                "Drag to preview the order price; release to proceed using this group’s confirmation setting. Esc cancels.",
            ),
        )
        return true
    }

    fun moveDrag(raw: Double?, moved: Boolean) {
        val current = mutable.value
        val drag = current.drag ?: return
        // Every move re-checks that the drag still binds to current data, cancelling it as soon as
        // the ticket, lines or feed change.
        if (!current.canSelect || !bindingCurrent(current, drag)) {
            cancelDrag("订单、表单或行情已变化，拖动已取消。", "The order, ticket or market data changed. Drag cancelled.")
            return
        }
        // Until the first real movement, calls are ignored. A press and release without motion
        // therefore keeps moved false, and finishDrag submits nothing.
        if (!moved && !drag.moved) return
        // A null raw value or an unsnappable price stores a null target, which finishDrag treats
        // as no change, while moved stays true.
        val target = raw?.let { snapToTick(it, current.tickSize) }
        mutable.value = current.copy(
            drag = drag.copy(targetPrice = target, moved = true),
        )
    }

    // True only if the data captured at drag start still matches. For tickets, that is the
    // revision, symbol, field price and permission; for orders, an editable line with the same
    // order, field, baseline and price that canDrag still accepts.
    private fun bindingCurrent(current: ChartViewState, drag: ChartDrag): Boolean {
        // Both kinds also bind to the exact chart/view epoch captured at gesture start.
        if (drag.id != current.id || drag.viewRevision != current.viewRevision) return false
        if (drag.kind == "ticket") {
            val ticket = current.ticket ?: return false
            return ticket.revision == drag.revision &&
                    ticket.symbol == drag.symbol &&
                    ticket.price(drag.field) == drag.startPrice &&
                    current.canDragTicket(drag.field)
        }
        return current.lines.any {
            it.editable && it.orderId == drag.orderId && it.field == drag.field &&
                    it.baseline == drag.baseline && it.price == drag.startPrice &&
                    current.canDrag(it)
        }
    }

    // Ends the active drag and returns the gesture to act on, or null when nothing should be sent.
    fun finishDrag(): ChartGesture? {
        val current = mutable.value
        val drag = current.drag ?: return null
        val target = drag.targetPrice
        // A drag that never moved, lost its target, ended at its start price or no longer binds
        // produces only a cancelled notice. For example, start 100.25 and target 100.25 submits
        // nothing.
        if (!drag.moved || target == null || target == drag.startPrice ||
            !bindingCurrent(current, drag)
        ) {
            mutable.value = current.copy(
                drag = null,
                notice = ChartNotice(
                    "cancelled",
                    "未提交价格修改。",
                    "No price change was submitted.",
                ),
            )
            return null
        }

        if (drag.kind == "ticket") {
            // bindingCurrent above already required a ticket for a ticket drag.
            val ticket = current.ticket!!
            // A ticket revision is previewed at most once.
            return if (!current.configured || current.continuous || !current.hasHistory ||
                ticket.revision == consumedTicket
            ) {
                // A refused preview clears the drag without changing the notice.
                mutable.value = current.copy(drag = null)
                null
            } else {
                // The revision is marked consumed before returning, so a second drag on it ends in
                // the branch above. ticketAwaiting marks this revision as having a preview in
                // flight.
                consumedTicket = ticket.revision
                mutable.value = current.copy(
                    ticketAwaiting = ticket.revision,
                    drag = null,
                    notice = ChartNotice(
                        "preview",
                        "已发送预览价格到订单表单；尚未下单，请核对后提交。",
                        "Preview price sent to the order ticket. No order has been submitted; review before sending.",
                    ),
                )
                ChartGesture.Ticket(current.id, ticket.revision, drag.field, target, current.viewRevision)
            }
        }

        // requestId combines up to 96 characters of the chart id with the next counter value. For
        // example, chart abc with counter 3 gives abc-move-3.
        val move = ProtectionMove(
            id = current.id,
            viewRevision = current.viewRevision,
            requestId = "${current.id.take(96)}-move-${++moveSequence}",
            orderId = drag.orderId,
            field = drag.field,
            baseline = drag.baseline,
            fromPrice = drag.startPrice,
            price = target,
        )
        // The move becomes pending before the permission check, so the cancellation below goes
        // through protectionResult like any other result.
        mutable.value = current.copy(
            drag = null,
            pendingProtection = move,
            notice = ChartNotice(
                "pending",
                "等待改单处理 / 券商回报；订单线仍显示券商价格。",
                "Awaiting change processing / broker evidence. The order line still shows the broker price.",
            ),
        )
        // The move is sent only while the chart still allows protection edits.
        if (current.configured && !current.continuous && current.protectionEditing && current.hasHistory) {
            return ChartGesture.Protection(move)
        }
        // Reports the move as cancelled through the normal path, which clears the pending move
        // just set because it matches exactly.
        protectionResult(
            move,
            "cancelled",
            "图表或交易授权已变化，未发送改单。",
            "The chart or trading authorization changed. No modification was sent.",
        )
        return null
    }

    /** Applies a protection result only when it matches the pending or unresolved request. */
    fun protectionResult(
        move: ProtectionMove,
        state: String,
        zh: String,
        en: String,
    ) {
        // Any other state string is ignored entirely.
        if (state !in setOf("pending", "confirmed", "cancelled", "rejected", "unknown")) return
        val current = mutable.value
        // A result can match the pending move or an unresolved one. Matching compares chart id,
        // request id, order, field and baseline.
        val isCurrentPending = protectionResultMatches(move, current.pendingProtection)
        val currentLock = current.blocked[move.orderId]
        val unknown = current.unresolved[move.requestId]
        // Chooses which stored request the result resolves. A pending or cancelled report for an
        // unresolved request returns here without change.
        val pending = when {
            isCurrentPending -> current.pendingProtection
            protectionResultMatches(move, unknown) ->
                // Only a definitive report may dissolve an outcomeless lock.
                if (state in setOf("confirmed", "rejected")) unknown else null
            // Unrelated, late or reused request identifiers cannot unlock another request.
            else -> null
        } ?: return
        var nextPending = current.pendingProtection
        val blocked = current.blocked.toMutableMap()
        val unknowns = current.unresolved.toMutableMap()
        // A pending report only refreshes the notice; any other state ends the pending move if it
        // was the one matched.
        if (state != "pending") {
            if (isCurrentPending) nextPending = null
            // The order's lock is removed only if this same request took it.
            if (protectionResultMatches(move, currentLock?.move)) blocked.remove(move.orderId)
            // An unknown result moves the request into unresolved; any other final state removes
            // it from there.
            if (state == "unknown") unknowns[pending.requestId] = pending else unknowns.remove(pending.requestId)
            // Confirmed and unknown results may lock the order so it cannot be dragged again at
            // once.
            if (state == "unknown" || state == "confirmed") {
                val fresh = current.lines.firstOrNull {
                    it.editable && it.orderId == pending.orderId && it.field == pending.field
                }
                // A newer request for the same order keeps its own lock.
                val belongsToNewerRequest = nextPending != null &&
                        nextPending.orderId == pending.orderId &&
                        nextPending.requestId != pending.requestId
                // Locking requires no newer pending move for the order and no other request's
                // lock. For confirmed, it also requires that no editable line for the order is
                // visible here, or that the visible one still shows the old baseline; if overlays
                // already show a new baseline, no lock is taken.
                val canLock = !belongsToNewerRequest &&
                        (isCurrentPending || currentLock == null ||
                                protectionResultMatches(move, currentLock.move)) &&
                        // An unknown outcome, another chart or an unchanged baseline keeps the lock.
                        (state == "unknown" || current.id != pending.id || fresh == null || fresh.baseline == pending.baseline)
                if (canLock) blocked[pending.orderId] = ProtectionLock(pending, state)
            }
        }
        // Fixed wording per state. getValue cannot fail because the state was checked on entry.
        val (labelZh, labelEn) = mapOf(
            "pending" to ("等待改单处理 / 券商回报；订单线仍显示券商价格。" to
                    "Awaiting change processing / broker evidence. The order line still shows the broker price."),
            "confirmed" to ("修改已核实；订单线以券商回报为准。" to
                    "Change confirmed. Order lines follow broker evidence."),
            "cancelled" to ("修改已取消。" to "Change cancelled."),
            "rejected" to ("修改被拒绝；未重发。" to "Change rejected; not resent."),
            "unknown" to ("修改结果未知；收到该笔请求的明确回报前，不能再次拖动该订单。" to
                    "Change outcome unknown. This order remains locked until definitive evidence resolves this request."),
        ).getValue(state)
        // queued means the result concerned another request while a different move is still
        // pending, and this is added to the notice.
        val queued = nextPending != null && !isCurrentPending
        // Caller text is cut to 500 characters and passed through displayText before being
        // appended after the order number and state label.
        mutable.value = current.copy(
            pendingProtection = nextPending,
            blocked = blocked,
            unresolved = unknowns,
            notice = ChartNotice(
                state,
                "#${pending.orderId} · $labelZh${zh.takeIf { it.isNotEmpty() }?.let { " · ${displayText(it.take(500))}" }.orEmpty()}${if (queued) " 另一笔修改仍在等待确认。" else ""}",
                "#${pending.orderId} · $labelEn${en.takeIf { it.isNotEmpty() }?.let { " · ${displayText(it.take(500))}" }.orEmpty()}${if (queued) " Another change is still awaiting confirmation." else ""}",
            ),
        )
    }

    // All five fields must agree, so a reused requestId for another order or baseline never
    // matches.
    private fun protectionResultMatches(move: ProtectionMove, request: ProtectionMove?): Boolean =
        request != null &&
                request.id == move.id &&
                request.requestId == move.requestId &&
                request.orderId == move.orderId &&
                request.field == move.field &&
                request.baseline == move.baseline

    /** Retires the chart session; subsequent packets are ignored. */
    fun dispose() {
        // Disposal is permanent: reset does not clear this flag.
        disposed = true
        clearPending()
        latestOverlays = null
        // Only the drag is cleared; the last state, including protection bookkeeping, stays
        // readable.
        mutable.value = mutable.value.copy(drag = null)
    }

    // Accepts only non-string numeric primitives within the finite range. A quoted number, a JSON
    // null or a non-finite value yields null.
    private fun JsonObject.barValue(field: String): Double? {
        val primitive = this[field] as? JsonPrimitive ?: return null
        if (primitive.isString) return null
        return primitive.doubleOrNull?.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE }
    }
}
