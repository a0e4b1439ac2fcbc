/*
 * Keeps a draft order ticket in step with a chart session. Drags on the chart move the ticket's
 * entry, take-profit or stop-loss price, and protection editing is allowed only while the chart,
 * account, group and ticket symbol still agree. ticketMoved ignores a gesture whose subscription
 * id, ticket revision or view revision is stale, snaps the price to the chart tick, then clears
 * the preview key and republishes. refreshProtectionPermission and protectionContext apply the
 * same agreement test, and the latter also needs a panel authorization for that exact group
 * revision. snapshot and ticket are lateinit, so they must be assigned before any of these run.
 */
package com.brineza.desktop.model

import androidx.compose.runtime.internal.StabilityInferred
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject
import kotlin.math.abs

@StabilityInferred(parameters = 0)
class ManualDesk(
    private val chart: ChartSession,
) {
    private lateinit var snapshot: JsonObject
    private var active: Boolean = false
    private var groupId: String = ""
    private var account: String = ""
    private lateinit var ticket: TicketDraft
    private var continuous: String = ""
    private var chartId: String = ""
    private var chartAccount: String = ""
    private var chartGroup: String = ""
    private var chartSymbol: String = ""
    /**
     * Drags are rejected while this is zero or below.
     */
    private var chartTick: Double = 0.0
    private var ticketRevision: String = ""
    private var ticketPreviewKey: String = ""

    private fun ticketMoved(move: ChartGesture.Ticket) {
        val current = chart.state.value
        // A move is also dropped when the chart is continuous or has no history, when the ticket
        // already holds a loaded order, or when the price's magnitude is above 1e12.
        if (
            move.id != chartId ||
            move.revision != ticketRevision ||
            move.viewRevision != current.viewRevision ||
            current.continuous ||
            !current.hasHistory ||
            chartSymbol != ticket.symbol ||
            ticket.loadedOrder.isNotEmpty() ||
            (continuous.isNotEmpty() && !validTarget) ||
            abs(move.price) > 1e12 ||
            chartTick <= 0
        ) return
        val snapped = snapToTick(move.price, chartTick) ?: return
        val price = plainDecimal(snapped)
        // An entry drag sets stopPrice on Stop tickets and limitPrice on Limit and StopLimit
        // tickets. Any other type, or a disabled take-profit or stop-loss, leaves the ticket
        // unchanged.
        val next = when (move.field) {
            "entryPrice" -> when (ticket.type) {
                "Stop" -> ticket.copy(stopPrice = price)
                "StopLimit", "Limit" -> ticket.copy(limitPrice = price)
                else -> return
            }
            "takeProfit" -> if (ticket.takeProfitEnabled) ticket.copy(takeProfit = price) else return
            "stopLoss" -> if (ticket.stopLossEnabled) ticket.copy(stopLoss = price) else return
            else -> return
        }
        ticket = next
        ticketPreviewKey = ""
        publishTicketPreview()
        publish()
    }

    private fun refreshProtectionPermission() {
        // A chart launched for a different group is torn down. It is relaunched only when
        // instrument, account and active allow it, and this happens before the permission is
        // worked out again.
        val instanceChanged = chartId.isNotEmpty() && chartGroup != groupId
        if (instanceChanged) {
            invalidateChart()
            if (instrument.isNotEmpty() && account.isNotEmpty() && active) launchChart()
        }
        val current = chart.state.value
        val editing = ready &&
            panelAuthorized(snapshot, group) &&
            (continuous.isEmpty() || validTarget) &&
            !current.continuous &&
            current.hasHistory &&
            chartSymbol == ticket.symbol &&
            chartGroup == groupId &&
            chartId.isNotEmpty() &&
            chartAccount == account
        chart.protectionEditing = editing
        if (!editing) cancelPrompt("protection")
    }

    private fun protectionContext(subscriptionId: String, chartEpoch: String, groupRevision: Long, account: String, viewRevision: Long): Boolean {
        val current = chart.state.value
        // chartEpoch must equal both the chart's group and the desk's current group. Likewise,
        // account must equal both the chart's account and the desk's own account.
        return chartId == subscriptionId &&
            chartGroup == chartEpoch &&
            groupId == chartEpoch &&
            this.groupRevision == groupRevision &&
            chartAccount == account &&
            this.account == account &&
            ready &&
            current.hasHistory &&
            current.viewRevision == viewRevision &&
            !current.continuous &&
            chartSymbol == ticket.symbol &&
            (continuous.isEmpty() || validTarget) &&
            // Only a panel authorization for this group at this revision counts.
            rows(obj(snapshot, "desk"), "authorizations").any {
                text(it, "source") == "panel" &&
                    text(it, "groupId") == chartEpoch &&
                    long(it, "revision") == groupRevision
            }
    }
}
