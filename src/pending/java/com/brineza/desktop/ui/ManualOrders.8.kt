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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import java.math.MathContext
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
                        LocalWpf.current.c(if (selectedTerminalType == "远程") "Tertiary" else "Primary").copy(0.16f), RoundedCornerShape(
                        if (selectedTerminalType == "远程") com.brineza.desktop.platform.Radius.chip
                        else com.brineza.desktop.platform.Radius.control
                    ))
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
                (last - previous).divide(previous, MathContext.DECIMAL64) * BigDecimal(100)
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
