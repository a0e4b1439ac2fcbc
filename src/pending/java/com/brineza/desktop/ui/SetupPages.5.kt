/*
 * Renders an accounts screen: a toolbar of engine actions and an offline toggle beside a search
 * box, above a table of account rows taken from the engine state object. That one state JsonObject
 * drives everything shown. Its accounts list feeds both the filtering and the table. Its top-level
 * frozen flag and the connection status gate the toolbar. Its settings flags decide which P&L
 * columns appear. Actions leave only through callbacks: run sends an EngineCommand with a JSON
 * payload, open asks for a SetupDialog and select passes back a row key. search and toggleOffline
 * pass changes to the caller, which must supply the new query and showOffline values for the page
 * to reflect them.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.platform.UnavailableDesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds no state of its own: the query, the selected key and the offline preference all come in as
 * parameters, so the page only changes when the caller recomposes it with new values.
 */
@Composable
fun ColumnScope.AccountPage(
    state: JsonObject,
    selected: String,
    query: String,
    text: UiText,
    connected: Boolean,
    run: (EngineCommand, JsonObject) -> Unit,
    open: (SetupDialog) -> Unit,
    revealToken: Long = 0L,
    services: DesktopServices? = UnavailableDesktopServices,
    showOffline: Boolean = true,
    toggleOffline: (() -> Unit)? = null,
    search: ((String) -> Unit)? = remember { {} },
    select: (String) -> Unit
) {
    val report = LocalReport.current
    // If no row has the selected key, this is null and Refresh sends an empty payload instead of a
    // row.
    val selectedRow = rows(state, "accounts").firstOrNull { it.text("key") == selected }
    // A frozen engine counts as offline even while connected, and this gates every engine action
    // below. The offline toggle and Changelog stay usable regardless.
    val engineOnline = connected && !state.flag("frozen")
    val all = rows(state, "accounts")
    // The search filter runs first, and both the offline count and the visible rows are derived
    // from its result.
    val matching = all.filter { row -> accountMatches(row, query) }
    // Counted over matching rows, not visible ones, so the label keeps showing hidden rows. For
    // example, with 5 matches of which 2 are offline and offline hidden, the button reads "Show
    // Offline (2)" while the table lists 3 rows.
    val offlineCount = matching.count { row -> !row.flag("online") }
    // Offline accounts stay listed while a search is active.
    val showOfflineEffective = showOffline || query.isNotEmpty()
    // Online rows always pass. Offline rows pass only when showOfflineEffective is true.
    val visibleByStatus = matching.filter { it.flag("online") || showOfflineEffective }
    // dayPnl controls both the Day P&L and Realized today columns. totalPnl controls only Cash
    // P&L.
    val dayPnlOn = state.obj("settings").flag("dayPnl")
    val totalPnlOn = state.obj("settings").flag("totalPnl")
    // The FlowRow takes all width left over by the search box, so toolbar buttons wrap onto new
    // lines instead of pushing the search off screen.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        FlowRow(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                WTextAction(
                    text.tr("刷新", "Refresh"),
                    { report("scope_refresh"); run(EngineCommand.RefreshAccounts, selectedRow ?: JsonObject(emptyMap())) },
                    enabled = engineOnline
                )
                WTextAction(text.tr("启动监控", "Start"), { report("monitor_start"); run(EngineCommand.StartMonitoring, JsonObject(emptyMap())) }, enabled = engineOnline, starStyle = true)
                WTextAction(text.tr("停止监控", "Stop"), { report("monitor_stop"); run(EngineCommand.StopMonitoring, JsonObject(emptyMap())) }, enabled = engineOnline)
                if (toggleOffline != null) {
                    // The label and accent follow the effective value. During a search the button
                    // reads Hide Offline even when showOffline is false, and pressing it changes
                    // nothing visible until the query is cleared.
                    WTextAction(
                        if (showOfflineEffective) text.tr("隐藏离线 ($offlineCount)", "Hide Offline ($offlineCount)")
                        else text.tr("显示离线 ($offlineCount)", "Show Offline ($offlineCount)"),
                        toggleOffline,
                        paletteStyle = true,
                        accent = if (showOfflineEffective) SuccessGreen else Grid.AccentTeal
                    )
                }
                WTextAction(text.tr("添加", "Add"), { open(SetupDialog.AddAccount) }, enabled = engineOnline, starStyle = true)
                WTextAction(text.tr("导出", "Export"), { report("tool_export_accounts"); run(EngineCommand.ExportAccounts, JsonObject(mapOf("scope" to JsonPrimitive("ALL")))) }, enabled = engineOnline)
                WTextAction(text.tr("导入", "Import"), { open(SetupDialog.ImportAccounts) }, enabled = engineOnline)
                WTextAction(
                    text.tr("检查更新", "Check update"),
                    { report("tool_check_update"); run(EngineCommand.CheckUpdate, JsonObject(emptyMap())) },
                    enabled = engineOnline
                )
                WTextAction(
                    text.tr("更新日志", "Changelog"),
                    { open(SetupDialog.Updates("BACKTEST")) },
                    accent = Grid.AccentTeal
                )
            }
        )
        // Centred vertically against the possibly multi-line toolbar. search is passed through as
        // given, including null.
        WSearch(
            text.tr("搜索账户", "Search accounts"),
            query,
            search,
            Modifier.align(Alignment.CenterVertically)
                .padding(bottom = 8.dp, end = 8.dp)
        )
    }

    // Rows are keyed by their key field, which is also the value compared with selected and handed
    // to select.
    DataTable(
        visibleByStatus,
        { it.text("key") },
        selected,
        select,
        listOf(
            TableColumn(
                text.tr("账户 / 备注", "Account / note"),
                220,
                render = { row ->
                    val note = row.text("note")
                    if (note == "N/A" || note == "-" || note.isBlank()) row.text("externalAccountId") else note
                }
            ),
            TableColumn(
                text.tr("状态", "Status"),
                100,
                render = { if (it.flag("frozen")) text.tr("冻结", "Frozen") else if (it.flag("online")) text.tr("在线", "Online") else text.tr("离线", "Offline") },
                colorKind = CellColor.Status
            ),
            TableColumn(
                text.tr("账户净值", "Equity"),
                135,
                render = { it.moneyText("visibleEquity") },
                numeric = true
            ),
            TableColumn(
                text.tr("可回撤额度", "Drawdown room"),
                210,
                render = { row ->
                    val limit = row.moneyText("maxLoss")
                    "${row.moneyText("ddRemaining")}  ${text.tr("距", "to")} $limit"
                },
                numeric = true,
                colorKind = CellColor.Profit
            ),
            TableColumn(
                text.tr("危险度", "Danger"),
                150,
                cell = { row ->
                    BasicText(
                        when {
                            // Order matters: a lost connection masks every row flag, frozen then
                            // beats both danger levels, and dangerLow is checked before
                            // dangerMedium, so a row carrying both reads Low.
                            !connected -> text.tr("离线", "Offline")
                            // The Status column uses the same precedence, so a frozen row that is
                            // also online shows Frozen.
                            row.flag("frozen") -> text.tr("冻结", "Frozen")
                            row.flag("dangerLow") -> text.tr("低", "Low")
                            row.flag("dangerMedium") -> text.tr("中", "Medium")
                            else -> text.tr("正常", "Normal")
                        }
                    )
                },
                render = {
                    val low = it.flag("dangerLow")
                    val med = it.flag("dangerMedium")
                    busyText(connected, it, text, if (it.flag("frozen")) text.tr("冻结", "Frozen") else if (low) text.tr("低", "Low") else if (med) text.tr("中", "Medium") else text.tr("正常", "Normal"))
                }
            ),
            TableColumn(
                text.tr("浮盈浮亏", "Open P&L"),
                125,
                render = { it.moneyText("floatingPnl") },
                numeric = true,
                colorKind = CellColor.Profit
            ),
            TableColumn(
                text.tr("今日盈亏", "Day P&L"),
                120,
                render = { it.moneyText("dayPnl") },
                visible = dayPnlOn,
                numeric = true,
                colorKind = CellColor.Profit
            ),
            TableColumn(
                text.tr("日盈亏上限", "Daily limits"),
                180,
                render = { row ->
                    row.dailyPnl(text)
                }
            ),
            TableColumn(
                text.tr("现金余额", "Cash balance"),
                125,
                render = { it.moneyText("cashBalance") },
                numeric = true
            ),
            TableColumn(
                text.tr("今日已实现", "Realized today"),
                120,
                render = { it.moneyText("realizedToday") },
                visible = dayPnlOn,
                numeric = true,
                colorKind = CellColor.Profit
            ),
            TableColumn(
                text.tr("累计现金盈亏", "Cash P&L"),
                125,
                render = { it.moneyText("cumulativeCashPnl") },
                visible = totalPnlOn,
                numeric = true,
                colorKind = CellColor.Profit
            ),
            TableColumn(
                text.tr("占用保证金", "Initial margin"),
                130,
                render = { it.moneyText("initialMargin") },
                numeric = true
            ),
            TableColumn(
                text.tr("资金数据时间", "Funds data time"),
                250,
                render = { row ->
                    val observed = row.text("fundsObservedAt")
                    if (!connected || observed == "N/A") text.tr("无", "N/A") else observed
                }
            ),
            TableColumn(
                text.tr("持仓", "Positions"),
                0,
                render = { row ->
                    val symbols = row.strings("openPositions")
                        .map { it.uppercase().replace(Regex("USD[TL]$"), "") }
                        .filter { it.isNotBlank() }
                    when {
                        // Checked before the symbol list, so a row marked unknown shows N/A even
                        // when openPositions is empty or filled.
                        row.flag("positionsUnknown") -> text.tr("未知", "N/A")
                        // Symbols are uppercased and a trailing USDT or USDL is cut off, so
                        // "btcusdt" becomes "BTC". A bare "usdt" becomes blank and is dropped,
                        // which means a list holding only such entries shows 0. Otherwise two
                        // positions render as "2: BTC, ETH".
                        symbols.isEmpty() -> "0"
                        else -> "${symbols.size}: ${symbols.joinToString(", ")}"
                    }
                }
            )
        ),
        text.tr("尚无已发现账户。", "No accounts discovered yet."),
        "account-table",
        revealToken,
        1,
        footer = FundsHint(text),
        modifier = Modifier.weight(1f).fillMaxWidth(),
        cellTooltip = { row ->
            val observed = row.text("fundsObservedAt")
            if (connected) text.tr("资金数据时间：", "Funds data time: ") + observed else text.tr("未连接", "Not connected")
        }
    )
}
