/*
 * Loads and tracks a trading desk's chart. loadChart checks the selected account, group,
 * instrument and timeframe, puts the ChartSession into a loading state, subscribes through the
 * injected engine call, then configures the session from the reply. A generation counter lets a
 * newer load discard the reply or failure of an older one. Later status callbacks and incoming
 * packets update the bilingual status notice, the ticket preview and the session, each ending with
 * publish.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ManualDesk(
    private val call: suspend (EngineCommand, JsonObject) -> JsonElement,
    val chart: ChartSession,
) {
    private var closed = false
    private var groupId = ""
    private var account = ""
    private var continuous = ""
    private var mainView = ""
    private var timeframe = ""
    private var chartId = ""
    private var chartAccount = ""
    private var chartGroup = ""
    private var chartSymbol = ""
    private var chartTick = 0.0
    private var chartSource = ""
    private var chartStatus: DeskNotice? = null
    /**
     * Captured by loadChart just after invalidateChart, then compared after the suspending
     * subscribe and in the error path, so work for a superseded load is dropped.
     */
    private var chartGeneration = 0L

    suspend fun loadChart() {
        val selectedAccount = account
        val selectedGroup = groupId
        val selectedSymbol = instrument
        val selectedTimeframe = timeframe
        // The reply's instrumentType must later equal this kind, or the load fails.
        val kind = if (TradingSymbols.continuous(selectedSymbol)) "continuous" else "exact"
        // Only a continuous symbol viewed in "trade" mode is seeded from the current main
        // contract; its provisional source symbol and snapshotMainContract then stay empty.
        val seedCurrentMainContract = kind == "continuous" && mainView == "trade"
        // Runs before invalidateChart, so rejected input leaves the current chart as it was.
        if (selectedAccount.isEmpty() || selectedSymbol.isEmpty()) {
            throw InputProblem(
                "请选择账户，并从合约列表中选择合约。",
                "Choose an account and select a contract from the list.",
            )
        }
        invalidateChart()
        val generation = chartGeneration
        val id = newId()
        chartId = id
        chartAccount = selectedAccount
        chartGroup = selectedGroup
        chartSymbol = selectedSymbol
        chartStatus = DeskNotice(Bilingual("正在加载 Tradovate 行情…", "Loading Tradovate market data…"))
        // The 0.01 tick and the source symbol are placeholders until the reply arrives. For a
        // continuous symbol "XY!" not seeded from the main contract, the source becomes "@XY".
        chart.reset(id, selectedSymbol, selectedTimeframe, 0.01, kind, if (seedCurrentMainContract) "" else if (kind == "continuous") "@${selectedSymbol.dropLast(1)}" else selectedSymbol, 0, seedCurrentMainContract)
        // Published before the await so the loading notice shows while the engine call is pending.
        publish()
        try {
            val result = call(EngineCommand.ChartSubscribe, buildJsonObject {
                put("id", id); put("account", selectedAccount); put("groupId", selectedGroup)
                put("symbol", selectedSymbol); put("timeframe", selectedTimeframe)
                if (kind == "continuous") put("initialView", mainView)
            }).jsonObject
            // A newer chart load has started meanwhile; drop this subscription.
            if (generation != chartGeneration) { unsubscribeChart(id); return }
            chartSymbol = text(result, "symbol")
            chartTick = number(result, "tickSize") ?: 0.0
            chartSource = "Tradovate ${text(result, "environment")}"
            // A missing tickSize becomes 0.0 and is rejected here. The throw lands in the catch
            // below, which unsubscribes the chart and resets the session.
            if (chartTick <= 0) throw InputProblem("合约最小变动价位不可用。", "Contract tick size is unavailable.")
            if (text(result, "instrumentType") != kind) throw InputProblem("图表标的类型与所选合约不一致。", "The chart instrument type does not match the selection.")
            val snapshotMainContract = if (seedCurrentMainContract) "" else text(result, "sourceSymbol")
            chart.configure(id, chartSymbol, selectedTimeframe, chartTick, kind, snapshotMainContract, long(result, "viewRevision") ?: 0L, seedCurrentMainContract)
            refreshProtectionPermission()
            if (kind == "exact") rememberWatchContract(result)
            updateTicket()
            chartStatus = DeskNotice(Bilingual("等待行情", "Awaiting market data"), meta = "$chartSymbol · Tradovate ${text(result, "environment")} · ")
            publish()
            // Only a continuous chart follows a main contract.
            if (kind == "continuous") refreshMainContract()
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not shown as an error notice.
            throw error
        } catch (error: Exception) {
            // A failure from a superseded load is ignored, because the newer load now owns the
            // chart state.
            if (generation != chartGeneration) return
            unsubscribeChart(id)
            chartId = ""
            chartGroup = ""
            // An empty id and seeding set to false leave the session with no live subscription.
            chart.reset("", selectedSymbol, selectedTimeframe, 0.01, kind, if (kind == "continuous") "@${selectedSymbol.dropLast(1)}" else selectedSymbol, 0, false)
            chartStatus = errorNotice(error)
            publish()
        }
    }

    internal fun chartStatusChanged(state: String, message: String) {
        val label = when (state) {
            "stopped" -> Bilingual("已停止", "Stopped")
            "failed" -> Bilingual("行情不可用", "Feed unavailable")
            "subscribed" -> Bilingual("已订阅", "Subscribed")
            "reconnecting" -> Bilingual("行情中断，重连中", "Feed interrupted; reconnecting")
            else -> Bilingual("连接行情中", "Connecting to market data")
        }
        // Uses the symbol and source from the last successful subscribe, which may still be empty
        // while loading.
        val prefix = "$chartSymbol · $chartSource · "
        // A non-empty message replaces the state label; an unknown state falls back to
        // "Connecting".
        chartStatus = if (message.isNotEmpty()) {
            DeskNotice(rawDetail = message.displayText(), meta = prefix)
        } else {
            DeskNotice(label, meta = prefix)
        }
        // Main-contract data for a continuous selection is cleared when the feed fails or stops,
        // and the ticket is recomputed from what remains.
        if (continuous.isNotEmpty() && state in setOf("failed", "stopped")) {
            resetMainContract()
            updateTicket()
        }
        publishTicketPreview()
        publish()
    }

    internal fun chartHistoryReady() {
        refreshProtectionPermission()
        publishTicketPreview()
        publish()
    }

    fun receiveChart(packet: JsonObject) {
        // Packets arriving after the desk is closed are dropped.
        if (closed) return
        chart.receive(packet)
    }
}
