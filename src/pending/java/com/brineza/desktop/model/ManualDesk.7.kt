/*
 * Holds the manual trading desk's state: the selected account, the order ticket draft, the chart
 * binding and the verified main contract behind a continuous chart. refreshMainContract asks the
 * engine, through the injected call, to resolve the continuous chart's trade target. It binds the
 * answer, schedules its expiry on the tasks scope, then updates the ticket, chart and view.
 * mainGeneration guards every suspended step so that late answers are dropped.
 * publishTicketPreview turns the draft into a chart ticket, and chart gestures come back through
 * gesture; most changes end with updateTicket and then publish.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * now must use the same unit as a binding's expiresAt, because their difference is passed to delay
 * as milliseconds.
 */
class ManualDesk(
    private val call: suspend (EngineCommand, JsonObject) -> JsonElement,
    private val tasks: CoroutineScope,
    private val now: () -> Long,
    private val chart: ChartSession,
    private val watch: WatchlistModel,
) {
    private var groupId = ""
    private var account = ""
    private var ticket = TicketDraft()
    private var continuous = ""
    private var mainView = ""
    private var chartId = ""
    private var chartAccount = ""
    private var chartSymbol = ""
    private var chartTick = 0.0
    private var chartStatus: DeskNotice? = null
    private var binding: MainContractBinding? = null
    private var bindingRequest: MainContractScope? = null
    private var resolving = false
    internal var mainState = ""
    private var mainMessage: Bilingual? = null
    private var mainCode = ""
    /**
     * Read at the start of a verification and compared after each suspension, so an answer or
     * expiry timer is applied only while the value is still the same.
     */
    internal var mainGeneration = 0L
    private var mainExpiry: Job? = null
    private var ticketRevision = ""
    private var ticketPreviewKey = ""
    internal var notice: DeskNotice? = null
    private var watchFeed = ""
    private val quotes = mutableMapOf<String, WatchQuote>()

    suspend fun refreshMainContract() {
        resetMainContract()
        if (continuous.isEmpty()) {
            publish()
            return
        }
        // Captures every input the answer depends on, so scopeMatches can later tell whether the
        // chart, account, group or group revision changed during the engine call.
        val scope = MainContractScope(chartId, account, text(account(account), "identityFingerprint"), continuous, groupId, groupRevision)
        // An empty chart id or account fingerprint marks the contract unavailable without calling
        // the engine.
        if (scope.chartId.isEmpty() || scope.fingerprint.isEmpty() || !scopeMatches(scope)) {
            mainState = "unavailable"
            mainMessage = Bilingual("请先连接所选账户并加载连续图表。", "Connect the selected account and load its continuous chart first.")
            publish()
            return
        }
        val generation = mainGeneration
        bindingRequest = scope
        resolving = true
        mainState = "loading"
        // The desk status line changes only while the chart is waiting for a target; the chart's
        // own target banner is always updated.
        if (chart.state.value.awaitingTarget) chartStatus = DeskNotice(Bilingual("正在核实成交量主力…", "Verifying the volume leader…"))
        chart.showTarget("connecting", Bilingual("正在核实成交量主力…", "Verifying the volume leader…"))
        publish()
        try {
            val mapping = call(EngineCommand.ChartResolveTradeTarget, buildJsonObject {
                put("id", scope.chartId)
                put("groupId", scope.groupId)
            }).jsonObject
            // A newer request or a changed scope makes this answer stale.
            if (generation != mainGeneration || !scopeMatches(scope)) return
            // A mapping that bind rejects throws into the failure branch below, just as an engine
            // error does.
            val verified = MainContracts.bind(mapping, scope, now())
            // The loaded order and prices are cleared before the symbol switches, so prices from
            // the old contract never carry over; clearing the preview key forces a new ticket
            // revision.
            ticket = ticket.copy(loadedOrder = "").clearPrices()
            ticketPreviewKey = ""
            binding = verified
            resolving = false
            mainState = "ready"
            mainMessage = null
            ticket = ticket.copy(symbol = verified.target)
            bindAlias(scope.alias, verified.target)
            watch.select(scope.alias)
            // With expiresAt 60000 ms after now, the timer fires after 60 s and resets the binding
            // only if no newer request has replaced it.
            val delayMillis = verified.expiresAt - now()
            // Drop the binding once it expires.
            mainExpiry = tasks.launch {
                delay(delayMillis)
                if (generation == mainGeneration) {
                    resetMainContract()
                    publish()
                }
            }
            updateTicket()
            publish()
            switchView(mainView)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            if (generation != mainGeneration || !scopeMatches(scope)) return
            binding = null
            resolving = false
            mainState = "unavailable"
            val detail: Bilingual = failure.errorText()
            mainMessage = Bilingual("主力合约核实失败：${detail.zh}", "Main-contract verification failed: ${detail.en}")
            // Non-engine failures leave the code empty.
            mainCode = (failure as? EngineException)?.code ?: ""
            if (chart.state.value.awaitingTarget) {
                chartStatus = DeskNotice(mainMessage, scopeText = "${displayText(scope.alias)} · ")
            }
            chart.showTarget("failed", mainMessage!!)
            val next = chart.state.value
            // Once the chart is configured and no longer awaiting a target, the view falls back to
            // history for continuous charts and to trade otherwise.
            if (next.configured && !next.awaitingTarget) mainView = if (next.continuous) "history" else "trade"
            updateTicket()
            publish()
        } finally {
            // Also runs after the stale early returns, where the generation check keeps it from
            // clearing a newer request's resolving flag.
            if (generation == mainGeneration) {
                resolving = false
                publish()
            }
        }
    }

    private fun publishTicketPreview() {
        val snapshot = chart.state.value
        val ticketType = ticket.type
        val side = ticket.side
        // Prices are shown only on an exact-contract chart with history for the ticket's own
        // symbol, and only with a valid target when a continuous chart is selected.
        val hasExactHistory = chartId.isNotEmpty() && !snapshot.continuous && snapshot.hasHistory && chartSymbol == ticket.symbol && (continuous.isEmpty() || validTarget)
        val editable = hasExactHistory && ticket.loadedOrder.isEmpty()
        // Stop previews at its stop price, and the limit-priced types at their limit price. Market
        // and TrailingStop start with no entry.
        var entry = when (ticketType) {
            "Limit" -> previewNumber(ticket.price)
            "Stop" -> previewNumber(ticket.stopPrice)
            "StopLimit" -> previewNumber(ticket.price)
            "TrailingStopLimit" -> previewNumber(ticket.price)
            else -> null
        }
        val quote = quotes.get(ticket.symbol)
        // Market orders preview at the live quote of the side being traded.
        if (ticketType == "Market" && hasExactHistory && quote?.state == "ready" && quote.mode == "RealTime" && watchFeed in liveFeeds) {
            // Any side other than Buy takes the bid, so a Sell previews at the bid and a Buy at
            // the offer.
            entry = if (side != "Buy") quote.bid else quote.offer
        }
        val takeProfit = if (editable && ticket.takeProfitEnabled) previewNumber(ticket.takeProfit) else null
        val stopLoss = if (editable && ticket.stopLossEnabled) previewNumber(ticket.stopLoss) else null
        // The key leaves out the market entry, so a moving live quote never mints a new revision;
        // the revision changes only when a real input such as quantity changes.
        val key = listOf(chartId, snapshot.viewRevision, ticket.symbol, side, ticketType, if (ticketType == "Market") null else entry, takeProfit, stopLoss, editable, ticket.quantity, ticket.takeProfitEnabled, ticket.stopLossEnabled).toString()
        if (key != ticketPreviewKey) {
            ticketPreviewKey = key
            ticketRevision = newId()
        }
        // The ticket is sent only when the chart's snapshot is the desk's chart. It can be dragged
        // only if editable and of type Limit, Stop or StopLimit.
        chart.setTicket(if (chartId.isNotEmpty() && snapshot.id == chartId) ChartTicket(ticketRevision, ticket.symbol, side, if (hasExactHistory) entry else null, if (hasExactHistory) takeProfit else null, if (hasExactHistory) stopLoss else null, editable, editable && ticketType in setOf("Limit", "Stop", "StopLimit")) else null)
    }

    fun gesture(value: ChartGesture) {
        when (value) {
            is ChartGesture.Price -> fillChartPrice(value)
            is ChartGesture.Ticket -> ticketMoved(value)
            is ChartGesture.Protection -> tasks.launch { handleProtection(value.move) }
        }
    }

    private fun fillChartPrice(gesture: ChartGesture.Price) {
        // On a continuous chart without a valid target, a click asks for the main contract instead
        // of filling a price.
        if (continuous.isNotEmpty() && !validTarget) return requestMainContractOnUse()
        val snapshot = chart.state.value
        // A mismatched chart id or view revision drops clicks made on an older view, and a
        // positive tick size is needed for snapping.
        if (gesture.id != chartId || gesture.viewRevision != snapshot.viewRevision || !snapshot.hasHistory || snapshot.continuous || chartSymbol != ticket.symbol || chartTick <= 0 || account != chartAccount) return
        val price = gesture.price.snapToTick(chartTick) ?: return
        if (ticket.type in setOf("TrailingStop", "TrailingStopLimit")) {
            notice = DeskNotice(Bilingual("追踪单请填写追踪距离。", "Enter a trailing distance for trailing orders."))
            publish()
            return
        }
        val text = price.plainDecimal()
        // Stop and StopLimit take the click as a stop price, and a Market ticket becomes Limit; a
        // Market ticket clicked at 4500.25 becomes a Limit at "4500.25".
        ticket = if (ticket.type in setOf("Stop", "StopLimit")) ticket.copy(stopPrice = text) else ticket.copy(type = if (ticket.type == "Market") "Limit" else ticket.type, price = text)
        notice = DeskNotice(Bilingual("图表价格已填入订单表单，请核对后提交。", "Chart price filled into the order ticket. Review before submitting."))
        updateTicket()
        publish()
    }
}
