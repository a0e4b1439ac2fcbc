/*
 * Renders the manual-orders desk: a chart toolbar, the trading chart, and a collapsible dock below
 * it with tabs for orders, positions, flatten settings and request history. It also holds small
 * helpers that filter account rows, turn timestamps into local text, format money and shift dates
 * by months. Center reads DeskState through a State holder and changes dock-open, dock-touched,
 * dock-tab and side-tab values through MutableState holders passed in by the caller, so those
 * choices live outside this composable and survive recomposition. User actions go either to
 * ManualDesk methods or to the run callback with an EngineCommand. The tables read JSON rows from
 * the state object through the text, rows and flag helpers.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.DeskState
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import java.math.BigDecimal
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Turns a server timestamp string into local "yyyy-MM-dd HH:mm" text; blank input gives an empty
 * string, and seconds are always dropped from the output.
 */
private fun manualExchanged(value: String, zoned: Boolean = false): String {
    if (value.isBlank()) return ""
    // Normalises before parsing: a space becomes T, fraction digits past three are cut (".1234567"
    // becomes ".123"), and Z is appended unless zoned is set or it is already there, so
    // offset-less text is read as UTC.
    val utc = value.replace(" ", "T").replace(Regex("(\\.\\d{3})\\d+"), "$1").let {
        if (zoned || it.endsWith("Z")) it else "${it}Z"
    }
    // The return inside getOrElse leaves manualExchanged itself, so unparseable text is shown
    // as-is with its fraction removed and T turned back into a space.
    val instant = runCatching { Instant.parse(utc) }.getOrElse {
        return value.substringBefore(".").replace("T", " ")
    }
    // The result depends on the machine's current default time zone, so the same input can print
    // differently on other machines.
    val local = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    // Pads to two digits, so 7 becomes "07" in the month, day, hour and minute fields.
    fun number(value: Int) = value.toString().padStart(2, '0')
    return "${local.year}-${number(local.monthNumber)}-${number(local.dayOfMonth)} " +
        "${number(local.hour)}:${number(local.minute)}"
}

/**
 * Account filter choices, each carrying a Chinese and an English label for display.
 */
private enum class ManualAccountFilter(val zh: String, val en: String) {
    All("全部", "All"),
    Platform("平台", "Platform"),
    Remote("客户端", "Remote")
}

/**
 * Platform matches type "模拟" or kind "platform", and Remote matches type "远程" or kind "terminal",
 * with kind compared ignoring case; a row with any other type and kind matches only All.
 */
private fun ManualAccountRow.matchesFilter(filter: ManualAccountFilter): Boolean = when (filter) {
    ManualAccountFilter.All -> true
    ManualAccountFilter.Platform -> type == "模拟" || kind.equals("platform", ignoreCase = true)
    ManualAccountFilter.Remote -> type == "远程" || kind.equals("terminal", ignoreCase = true)
}

/** True when the selected account is present among the loaded account rows. */
internal fun ManualDesk.hasExecutableAccountSnapshot(): Boolean =
    state.account.isNotBlank() && state.accounts.any { it.key == state.account }

/**
 * Gives the trigger direction only for take-profit orders whose price parses: SELL maps to Up and
 * any other side to Down; every other order, or a missing price, gives null.
 */
private fun deskTriggerDirection(order: JsonObject): TriggerDirection? {
    val price = decimal(order, "price")
    // Lowercasing the type lets "Take" or "TAKE" match the "take" check below.
    val type = text(order, "type").lowercase()
    // Falls back to the "action" field when "side" is blank, and uppercases it so "sell" and
    // "SELL" compare the same.
    val side = text(order, "side").ifBlank { text(order, "action") }.uppercase()
    return when {
        "止盈" in type || "take" in type -> if (side == "SELL") TriggerDirection.Up else TriggerDirection.Down
        else -> null
    }?.takeIf { price != null && it != TriggerDirection.None }
}

/**
 * One shared formatter set to between zero and two fraction digits, reused by every money call.
 */
private val compactMoneyFormat = NumberFormat().apply {
    minimumFractionDigits = 0
    maximumFractionDigits = 2
}

/**
 * A null value shows an em dash and drops the prefix; otherwise the prefix goes in front of the
 * formatted number, e.g. prefix "$" with 5 gives "$5".
 */
private fun money(value: BigDecimal?, prefix: String = ""): String =
    value?.let { prefix + compactMoneyFormat.format(it) } ?: "—"


/**
 * Dock tabs with Chinese and English labels; the enum name is the WTabs key and is turned back
 * with valueOf, so renaming an entry changes that key.
 */
private enum class DeskTab(val zh: String, val en: String) {
    Orders("订单", "Orders"),
    Positions("持仓", "Positions"),
    Flatten("平仓设置", "Flatten settings"),
    Requests("请求记录", "Request history")
}

private enum class HistoryPreset { Today, Week, Month, Custom }

/**
 * Moves a "yyyy-MM-dd"-prefixed string by monthOffset months and keeps the day inside the target
 * month; null or wrongly shaped text gives null.
 */
private fun dateNearMonth(value: String?, monthOffset: Int): LocalDate? {
    value ?: return null
    // Checks only that the dashes and the digits sit in place; any text after the first ten
    // characters is ignored.
    val parsed = value.length >= 10 && value[4] == '-' && value[7] == '-' &&
        value.take(4).all { it.isDigit() } && value.substring(5, 7).all { it.isDigit() } &&
        value.substring(8, 10).all { it.isDigit() }
    if (!parsed) return null
    val start = LocalDate(value.substring(0, 4).toInt(), value.substring(5, 7).toInt(), value.substring(8, 10).toInt())
    // One-based month plus the offset, which may fall below 1 or above 12 here.
    val month = start.month.ordinal + 1 + monthOffset
    // floorDiv keeps negative offsets right: January with offset -1 gives month 0, floorDiv(-1,
    // 12) is -1 year, and floorMod(-1, 12) + 1 is 12, i.e. December of the year before.
    val year = start.year + Math.floorDiv(month - 1, 12)
    val safeMonth = Math.floorMod(month - 1, 12) + 1
    // The day is clamped to the length of the target month, so the 31st moved one month from
    // January becomes the 28th or 29th of February.
    val dayCount = com.brineza.desktop.model.daysInMonth(LocalDate(year, safeMonth, 1))
    return LocalDate(year, safeMonth, start.dayOfMonth.coerceAtMost(dayCount))
}

/** Chart area of the manual orders page with the collapsible orders/positions dock below it. */
@Composable
private fun Center(
    desk: ManualDesk,
    text: UiText,
    connected: Boolean,
    dark: Boolean,
    run: (EngineCommand, JsonObject) -> Unit,
    wpf: WpfTheme,
    deskStateHolder: State<DeskState>,
    openPicker: (Boolean) -> Unit,
    dockExpandedHolder: MutableState<Boolean>,
    dockTouchedHolder: MutableState<Boolean>,
    state: JsonObject,
    groupId: String,
    query: String,
    services: DesktopServices,
    group: JsonObject?,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    open: (SetupDialog) -> Unit,
    dockTabHolder: MutableState<DeskTab>,
    selectedRow: JsonObject?,
    working: Boolean,
    sideTabHolder: MutableState<Int>,
    enabled: (String) -> Boolean,
    modifier: Modifier
) {
    // These delegates read and write through the caller's holders, so assigning dockExpanded or
    // sideTab below updates state the caller owns.
    val deskState by deskStateHolder
    var dockExpanded by dockExpandedHolder
    var dockTouched by dockTouchedHolder
    var dockTab by dockTabHolder
    var sideTab by sideTabHolder

    Column(modifier) {
        // The picker lambda is remembered per desk, so recomposition passes the same instance and
        // opens the picker with false.
        ChartToolbar(deskState, desk, text, connected, remember(desk) { { openPicker(false) } })
        // Shows the chart notice when DeskState has one, otherwise a hint to choose an account and
        // then a contract.
        WText(
            deskState.chartStatus?.let { deskNoticeText(it, text) }
                ?: text.tr("选择账户，再从合约列表中选择。", "Choose an account, then select a contract from the list."),
            11, "OnSurfaceVariant", false, Modifier.padding(bottom = 4.dp).testTag("manual-chart-status"),
            2, null, 0L, null, false, false
        )
        // The chart gets the desk's gesture handler and a callback that sends GroupDisarmAll with
        // an empty payload; it takes the spare height but never less than 300dp.
        TradingChartView(
            desk.chart, text, dark,
            remember(desk) { desk::gesture },
            remember(run) { { run(EngineCommand.GroupDisarmAll, emptyPayload) } },
            Modifier.weight(1f).fillMaxWidth().heightIn(min = 300.dp)
        )
        // A 4dp divider between the chart and the dock.
        Box(Modifier.fillMaxWidth().height(4.dp).background(wpf.c("OutlineVariant")))
        // The label and chevron both follow dockExpanded, so the button always names the action
        // the next click will take.
        WButton(
            if (dockExpanded) text.tr("收起订单与持仓", "Collapse orders & positions")
            else text.tr("展开订单与持仓", "Show orders & positions"),
            remember {
                {
                    // Flips the dock and records in dockTouched that the user toggled it by hand.
                    dockExpanded = !dockExpanded
                    dockTouched = true
                }
            },
            Modifier.padding(top = 4.dp), WStyle.Text,
            if (dockExpanded) "chevron-down" else "chevron-up",
            true, "manual-dock-toggle", null, null, null, null, null,
            PaddingValues(8.dp, 3.dp), 28.dp, 0.dp
        )
        // The dock content is composed only while expanded, in a fixed 240dp area.
        if (dockExpanded) {
            Column(Modifier.fillMaxWidth().height(240.dp)) {
                // Only the Orders tab shows a count, taken from the size of deskOrders for the
                // current state.
                WTabs(
                    DeskTab.entries.map { tab ->
                        tab.name to if (tab == DeskTab.Orders) {
                            text.tr(
                                "订单 (${deskOrders(state, deskState).size})",
                                "Orders (${deskOrders(state, deskState).size})"
                            )
                        } else {
                            text.tr(tab.zh, tab.en)
                        }
                    },
                    dockTab.name,
                    remember { { key: String -> dockTab = DeskTab.valueOf(key) } },
                    testTag = "manual-tab"
                )
                Spacer(Modifier.height(14.dp))
                when (dockTab) {
                    DeskTab.Orders -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Enabled only while a row is selected.
                            WButton(
                                text.tr("编辑选中订单", "Edit selected"),
                                remember(desk) {
                                    {
                                        // Loads the selected order inside desk.run tagged "load",
                                        // then switches the side panel to tab 0 so the loaded
                                        // order is shown.
                                        desk.run("load") {
                                            desk.loadSelectedOrder()
                                            sideTab = 0
                                        }
                                    }
                                },
                                Modifier.padding(bottom = 4.dp), WStyle.Text, "edit", selectedRow != null,
                                "manual-load", null, null, null, null, 11, PaddingValues(8.dp, 2.dp), 28.dp, 0.dp
                            )
                            // Cancel needs all three: the "cancel" action enabled, an authorized
                            // desk and working set to true.
                            WButton(
                                text.tr("撤销选中订单", "Cancel selected"),
                                remember(desk) { { desk.run("cancel") { desk.cancelSelectedOrder() } } },
                                Modifier.padding(bottom = 4.dp), WStyle.Text, "close",
                                enabled("cancel") && deskState.authorized && working,
                                "manual-cancel", null, null, null, null, 11, PaddingValues(8.dp, 2.dp), 28.dp, 0.dp
                            )
                        }
                        // Order rows are keyed by their "id" field, highlighted from
                        // deskState.selectedOrder, and keep the first column frozen while
                        // scrolling sideways.
                        DataTable(
                            deskOrders(state, deskState),
                            remember { { row: JsonObject -> text(row, "id") } },
                            deskState.selectedOrder,
                            remember(desk) { desk::selectOrder },
                            listOf(
                                TableColumn(
                                    text.tr("订单", "Order"), 170,
                                    value = remember(text) {
                                        { row: JsonObject -> "${text(row, "side")} ${text(row, "symbol")}" }
                                    }
                                ),
                                TableColumn(
                                    text.tr("状态", "State"), 92, color = CellColor.Status,
                                    value = remember(text) { { row: JsonObject -> text(row, "state") } }
                                ),
                                TableColumn(
                                    text.tr("成交 / 数量", "Filled / qty"), 100,
                                    value = remember {
                                        { row: JsonObject -> "${text(row, "filled")} / ${text(row, "qty")}" }
                                    }
                                ),
                                TableColumn(
                                    text.tr("价格", "Prices"), 130,
                                    value = remember(text) { { row: JsonObject -> text(row, "price") } }
                                )
                            ),
                            "", "manual-orders",
                            frozenColumns = 1,
                            rowStyle = TableRows.Dock,
                            onActivate = remember(desk) {
                                { id: String ->
                                    desk.selectOrder(id)
                                    // Activating a row selects it and jumps to side tab 0, like
                                    // Edit but without loading the order.
                                    sideTab = 0
                                }
                            },
                            modifier = Modifier.weight(1f).fillMaxWidth()
                        )
                    }
                    // The account is matched against the ticket's account key, not the toolbar's
                    // selected account, and a miss falls back to an empty payload, giving an empty
                    // positions table.
                    DeskTab.Positions -> {
                        val account = rows(state, "accounts").firstOrNull {
                            text(it, "key") == deskState.ticket.account
                        } ?: emptyPayload
                        // Positions count as synchronized only when the app is connected and the
                        // account row's "online" flag is set.
                        val online = connected && flag(account, "online")
                        WText(
                            "${desk.accountName(deskState.ticket.account)} · " + if (online) {
                                text.tr("券商持仓已同步", "Broker positions synchronized")
                            } else {
                                text.tr("账户未同步，所示持仓仅为缓存", "Account not synchronized; displayed positions are cached")
                            },
                            11, "OnSurfaceVariant", false, Modifier, 0, null, 0L, null, false, false
                        )
                        // Positions are keyed by symbol, with an empty selection and a no-op
                        // select, so no row is highlighted; the State column shows a dash while
                        // offline.
                        DataTable(
                            rows(account, "positions"),
                            remember { { row: JsonObject -> text(row, "symbol") } },
                            "",
                            remember { { _: String -> } },
                            listOf(
                                TableColumn(
                                    text.tr("合约", "Contract"), 140,
                                    value = remember { { row: JsonObject -> text(row, "symbol") } }
                                ),
                                TableColumn(
                                    text.tr("净持仓", "Net position"), 110,
                                    value = remember(text) { { row: JsonObject -> text(row, "net") } }
                                ),
                                TableColumn(
                                    text.tr("状态", "State"), 150, color = CellColor.Status,
                                    value = remember(online, text) {
                                        { row: JsonObject -> if (online) text(row, "state") else "—" }
                                    }
                                )
                            ),
                            "", "manual-positions",
                            rowStyle = TableRows.Dock,
                            onActivate = remember(desk) {
                                { symbol: String ->
                                    desk.selectPosition(symbol)
                                    // Activating a position selects its symbol on the desk and
                                    // switches the side panel to tab 0.
                                    sideTab = 0
                                }
                            },
                            modifier = Modifier.weight(1f).fillMaxWidth()
                        )
                    }
                    // Request history is drawn by its own panel from the same state, group id and
                    // query.
                    DeskTab.Requests -> RequestHistoryPanel(state, groupId, query, text, connected, run, services)
                    // Flatten settings get an empty payload when there is no group and are enabled
                    // only when connected with a group present.
                    DeskTab.Flatten -> FlattenPanel(
                        state, group ?: emptyPayload, text, connected && group != null, invoke, run, open, services
                    )
                }
            }
        }
    }
}

/**
 * Builds the toolbar from the account row whose key matches state.account, so the terminal name,
 * account label, status pill and type chip all come from that one lookup.
 */
@Composable
private fun ChartToolbar(
    state: DeskState,
    desk: ManualDesk,
    text: UiText,
    connected: Boolean,
    pick: () -> Unit
) {
    val selectedTerminal = state.accounts.find { it.key == state.account }
    // Uses the row's own type, or derives it from kind: "terminal" gives "远程", anything else "模拟";
    // it is null only when no account row matches.
    val selectedTerminalType = selectedTerminal?.let { it.type.ifBlank { if (it.kind.equals("terminal", true)) "远程" else "模拟" } }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // 终端/平台视图切换
        val chartLeft = desk.state.available.terminal && desk.state.available.platform
        val chartRight = desk.state.available.terminal && desk.state.treeView == "平台"
        // The switch label names the view it would switch to, and the switch is on while the tree
        // view is "平台".
        val chartTarget = if (desk.state.treeView == "平台") "终端" else "平台"
        WSwitch(
            chartTarget, desk.state.treeView == "平台",
            { desk.toggleTree() },
            Modifier.testTag("trade-view-control"),
            chartLeft, chartRight, "switch"
        )
        // A thin rail stands in for the left edge when both views are not available.
        if (!chartLeft) {
            WSwitchRail(Modifier.width(1.dp).height(18.dp))
        }
        Box(Modifier.width(2.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            WText(
                text.tr("当前终端: ", "Current terminal: "),
                12, "OnSurfaceVariant", false, Modifier, 1, null, 0L, null, false, false
            )
            // Shows the provider, falling back to the account name when the provider is blank, and
            // nothing when no row matches.
            WText(
                selectedTerminal?.provider?.ifBlank { selectedTerminal.name }.orEmpty(), 12, "Primary", false,
                Modifier, 1, null, 0L, null, false, false
            )
        }

        Spacer(Modifier.width(20.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            WText(
                text.tr("账户：", "Account:"),
                12, "OnSurfaceVariant", false, Modifier, 1, null, 0L, null, false, false
            )
            Box {
                // The label falls back in order: state.accountName, a dropdown placeholder when no
                // row matches, the raw "name" field, then the raw "account" field.
                val accountName = state.accountName.ifBlank {
                    if (selectedTerminal == null) text.tr("账户下拉", "Account dropdown")
                    else text(selectedTerminal.raw, "name").ifBlank { text(selectedTerminal.raw, "account") }
                }
                WButton(
                    accountName, { pick() }, Modifier.testTag("account-dropdown").width(180.dp), WStyle.Tonal, "",
                    true, null, null, null, null, null,
                    1, PaddingValues(9.dp, 7.dp), 34.dp, 0.dp, 0f, false, null, null
                )
                // The arrow button opens the same picker as the wide button and carries the
                // "account-picker" test tag.
                WButton(
                    "▾", { pick() },
                    Modifier.size(38.dp, 34.dp), WStyle.Tonal, "", true, "account-picker", null, null,
                    null, null, 1, PaddingValues(0.dp, 0.dp), 34.dp, 0.dp, 0f, false,
                    Alignment.End, Arrangement.End
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // Shown only while connected; a missing row has a null status, which takes the else branch
        // and shows a Warning pill labelled "...".
        if (connected) {
            WStatusPill(
                when (selectedTerminal?.status) {
                    "在线" -> WStatus.Success
                    "离线", "异常" -> WStatus.Error
                    "" -> WStatus.Neutral
                    else -> WStatus.Warning
                },
                selectedTerminal?.status ?: "...",
                null,
                com.brineza.desktop.platform.homePillWidth(selectedTerminal?.status ?: "..."),
                selectedTerminal?.statusDetail ?: "", "account-status"
            )
        }
        // The type chip appears only when a type is known; "远程" gets chip rounding and the
        // Tertiary colour, and every other type gets control rounding and Primary.
        if (!selectedTerminalType.isNullOrBlank()) {
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier
                    .background(
                        if (selectedTerminalType == "远程") com.brineza.desktop.platform.Radius.chip
                        else com.brineza.desktop.platform.Radius.control
                    )
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            ) {
                // "实盘" shows as Live, and any type other than "远程" or "实盘" shows as Sim.
                WText(
                    when (selectedTerminalType) {
                        "远程" -> text.tr("远程", "Remote")
                        "实盘" -> text.tr("实盘", "Live")
                        else -> text.tr("模拟", "Sim")
                    },
                    10, if (selectedTerminalType == "远程") "Tertiary" else "Primary", false,
                    Modifier, 1, null, 0L, null, false, false
                )
            }
        }
        Spacer(Modifier.width(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            WText(
                "${text.tr("合约：", "Contract:")}${desk.chart.symbol}",
                12, "OnSurfaceVariant", false, Modifier, 1, null, 0L, null, false, false
            )
            Spacer(Modifier.width(12.dp))
            WText(
                text.tr("周期 ", "TF "), 12, "OnSurfaceVariant", false, Modifier, 1, null, 0L, null, false,
                false
            )
            // Each timeframe string is both the option value and its label, and picking one goes
            // straight to desk.setTimeframe.
            WUiSelect(
                options = listOf("1M", "5M", "15M", "1H", "4H", "1D").map { it to it },
                selected = desk.chart.timeframe,
                onSelect = desk::setTimeframe,
                width = 58.dp, height = 28.dp
            )
            Spacer(Modifier.width(10.dp))
            val last = desk.chart.last.toBigDecimalOrNull()
            val previous = desk.chart.previousClose.toBigDecimalOrNull()
            // The change is computed only when both prices parse and the previous close is above
            // zero, which avoids dividing by zero; otherwise no percentage is shown.
            val change = if (last != null && previous != null && previous > BigDecimal.ZERO) {
                (last - previous) / previous * BigDecimal(100)
            } else null
            // A plus sign is added for zero or rising changes, and the text uses Error only when
            // the change is negative; a missing change keeps Tertiary.
            WText(
                desk.chart.last.ifBlank { "—" } +
                    (change?.let {
                        " ${if (it >= BigDecimal.ZERO) "+" else ""}${decimalString(it, 2)}%"
                    } ?: ""),
                15, if ((change ?: BigDecimal.ZERO) >= BigDecimal.ZERO) "Tertiary" else "Error",
                true, Modifier, 1, null, 0L, null, false, false
            )
        }
        // The weighted spacer pushes the two trade buttons to the right edge.
        Spacer(Modifier.weight(1f))
        // Selling switches the ticket to the sell side and sets protection to Down; the buy button
        // mirrors this with the buy side and Up.
        WButton(
            text.tr("按图表卖出", "Sell at chart"),
            { desk.switchSide("sell"); desk.setProtection(TriggerDirection.Down) },
            Modifier.width(104.dp), WStyle.Danger, "arrow-down", true, "chart-set-sell-sl",
            null, null, null, null, 1, PaddingValues(8.dp, 7.dp), 34.dp,
            0.dp, 0f, false, null, null
        )
        Spacer(Modifier.width(8.dp))
        WButton(
            text.tr("按图表买入", "Buy at chart"),
            { desk.switchSide("buy"); desk.setProtection(TriggerDirection.Up) },
            Modifier.width(104.dp), WStyle.Success, "arrow-up", true, "chart-set-buy-tp",
            null, null, null, null, 1, PaddingValues(8.dp, 7.dp), 34.dp,
            0.dp, 0f, false, null, null
        )
    }
}
