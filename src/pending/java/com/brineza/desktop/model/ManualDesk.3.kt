/*
 * Keeps the state of a manual order ticket and its price chart, and talks to the engine only
 * through the injected suspend `call`, with background work launched on `tasks`. Selecting or
 * loading an order feeds the ticket, then `updateTicket` and `publish` run. A symbol or timeframe
 * change goes through `invalidateChart`, which bumps the generation counters, clears every chart
 * field, resets `chart` and, when connected, unsubscribes the old chart id without waiting.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

class ManualDesk(
    private val call: suspend (EngineCommand, JsonObject) -> JsonElement,
    private val tasks: CoroutineScope,
    private val chart: ChartSession,
) {
    private var connected = false
    private var account = ""
    private var ticket = TicketDraft()
    private var selectedOrder = ""
    private var continuous = ""
    private var timeframe = ""
    /**
     * Chart fields describe the current chart subscription; an empty `chartId` means there is
     * none.
     */
    private var chartId = ""
    private var chartAccount = ""
    private var chartGroup = ""
    private var chartSymbol = ""
    private var chartTick = 0.0
    private var chartSource = ""
    private var chartStatus: DeskNotice? = null
    private var chartGeneration = 0L
    private var chartViewGeneration = 0L
    private var ticketPreviewKey = ""
    private var selectionGeneration = 0L
    /**
     * Both branches mark the ticket manual with source "Manual". A non-numeric quantity only sets
     * an error, while qty "3" with step -1 becomes "2".
     */
    fun stepQuantity(step: Int) = editTicket { val value = it.qty.toIntOrNull()
        if (value == null) it.copy(qtyError = "请输入数字数量", manualTicket = true, source = "Manual")
        else it.copy(qty = (value + step).toString(), qtyError = "", manualTicket = true, source = "Manual") }
    /**
     * A null argument keeps the current flag. The protection prompt is cancelled only when a flag
     * was already on before this edit.
     */
    fun setProtection(takeProfit: Boolean? = null, stopLoss: Boolean? = null) = editTicket { if (it.takeProfit || it.stopLoss) cancelPrompt("protection"); it.copy(takeProfit = takeProfit ?: it.takeProfit, takeProfitError = "", stopLoss = stopLoss?:it.stopLoss, protectionPrompt = "", protectionError = "") }
    fun selectOrder(key: String) {
        // Reselecting the same key returns early, so the prompt is not cleared and nothing is
        // republished.
        if (key == selectedOrder) return
        selectedOrder = key; ticket = ticket.copy(protectionPrompt = ""); updateTicket(); publish() }
    fun loadOrder() {
        val row = selectedOrderRow ?: throw InputProblem("请选择订单", "Select an order")
        exitContinuous()
        // The symbol is switched before the row is applied. Otherwise the ticket would already
        // hold the row's symbol, `changeSymbol` would return early and the chart would not be
        // invalidated.
        if (text(row, "symbol") != ticket.symbol) changeSymbol(text(row, "symbol"))
        // The desk's current account replaces whatever account the row carries.
        ticket = ticket.loaded(row).copy(account = account)
        ticketPreviewKey = ""
        updateTicket()
        publish()
        launchChart()
    }
    /**
     * Only five timeframes are accepted, so "30" or a repeat of the current value does nothing.
     */
    fun setTimeframe(value: String) { if (value !in setOf("1","5","15","60","1D") || value == timeframe) return
        timeframe = value; invalidateChart(); publish(); if (instrument.isNotEmpty()) launchChart() }
    internal fun updateTicket() { refreshMainContractState(); publishTicketPreview() }
    /**
     * With `selecting` true, continuous mode is left as it is.
     */
    private fun changeSymbol(symbol: String, selecting: Boolean = false) { if (symbol == ticket.symbol) return
        if (!selecting) exitContinuous()
        ticket = ticket.copy(symbol = symbol, takeProfitError = "", protectionError = "", protectionPrompt = "")
        ticketPreviewKey = ""
        invalidateChart()
        updateTicket() }
    private fun invalidateChart() {
        // This is read before any reset and passed to `resetMainContract`.
        val wasContinuous = continuous.isNotEmpty()
        selectionGeneration++
        resetMainContract(wasContinuous)
        cancelPrompt("protection")
        // Each invalidation adds one to all three generation counters, so every reset gets a new
        // number.
        chartGeneration++
        chartViewGeneration++
        val previous = chartId
        chartId = ""
        chartAccount = ""
        chartGroup = ""
        chartSymbol = ""
        chartTick = 0.0
        chartSource = "Tradovate"
        chart.protectionEditing = false
        chart.reset("", "", timeframe, 0.01)
        chartStatus = DeskNotice(Bilingual("选择账户，再从合约列表中选择。", "Choose an account, then select a contract from the list."))
        // The old id is captured before clearing, and an unsubscribe is launched only if a chart
        // existed and the desk is connected.
        if (previous.isNotEmpty() && connected) tasks.launch { unsubscribeChart(previous) }
    }
    internal suspend fun unsubscribeChart(id: String) {
        try {
            call(EngineCommand.ChartUnsubscribe, buildJsonObject { put("id", id) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Unsubscribing is best effort; failures are ignored.
        }
    } }
