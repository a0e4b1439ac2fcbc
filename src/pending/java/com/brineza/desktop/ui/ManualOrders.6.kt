/*
 * Renders one watch-list row for a symbol and reduces the list's interrupted and online flags,
 * plus the symbol's quote, to a state string. That state picks the row label, whether prices are
 * shown and the status dot colour. The same values are joined into a multi-line tooltip. The row
 * is highlighted when it is the selected symbol or is hovered, and clicking it calls onSelect.
 * Symbols ending in '!' also show the dated contract the quote came from, when one is known.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.WatchlistState
import com.brineza.desktop.protocol.displayText
import kotlin.time.Instant

// One watch-list row: state label, price summary and a hover tooltip with the full details.
@Composable
internal fun WatchRow(symbol: String, watch: WatchlistState, text: UiText, onSelect: () -> Unit) {
    val quote = watch.quotes[symbol]
    val wpf = LocalWpf.current
    // When interrupted, a quote with any last, bid or offer is "stale". With no prices the state
    // is "unavailable" if still online, else "offline". Otherwise the quote's own state is used,
    // and a missing quote or empty state becomes "pending".
    val state = when { watch.interrupted -> if (quote != null && (quote.last != null || quote.bid != null || quote.offer != null)) "stale" else if (watch.online) "unavailable" else "offline"; else -> quote?.state.orEmpty() }.ifEmpty { "pending" }
    val mode = when (quote?.mode) { "RealTime" -> text.tr("实时", "Real-time"); "Delayed" -> text.tr("延迟", "Delayed"); "EndOfDay" -> text.tr("日终", "End of day"); "None" -> text.tr("无行情", "No data"); else -> text.tr("类型未确认", "Mode unconfirmed") }
    val isAggregate = symbol.endsWith('!')
    val executionSymbol = quote?.executionSymbol.orEmpty()
    // Only "ready" shows the bare mode and "stale" prefixes it with the cached word. "pending" and
    // any unrecognised state fall to the else branch.
    val label = when (state) { "offline" -> text.tr("未连接", "Offline"); "unavailable" -> text.tr("不可用", "Unavailable"); "ready" -> mode; "stale" -> text.tr("缓存", "Cached") + " · " + mode; else -> if (isAggregate) text.tr("主力待核实", "Leader unverified") else text.tr("等待行情", "Awaiting data") }
    // A stale or ready quote whose mode is "None" still counts as having no price, so all three
    // price slots and the dot treat it as unpriced.
    val hasPrice = state in setOf("ready", "stale") && quote?.mode != "None"
    // Instant.toString gives ISO-8601 text. Its first 19 characters are the date and time to the
    // second, dropping fractional seconds and the zone. An unparsable timestamp becomes null via
    // runCatching, which yields the "Quote time unknown" line below.
    val quotedAt = quote?.timestamp?.let { runCatching { Instant.parse(it).toString().take(19).replace('T', ' ') + " UTC" }.getOrNull() }
    // Empty entries are filtered out before joining, so a missing description or the blank
    // non-aggregate line leaves no empty line in the tooltip.
    val details = listOf(
        symbol,
        watch.descriptions[symbol].orEmpty(),
        "Tradovate · ${watch.accountLabel}",
        label,
        if (isAggregate) {
            if (executionSymbol.isNotEmpty()) text.tr("报价来自到期合约：", "Quoted dated contract: ") + displayText(executionSymbol) else text.tr("点击此行核实主力合约并查看图表。", "Select this row to verify the main contract and view the chart.")
        } else "",
        text.tr("最新 / 买价 / 卖价：", "Last / bid / ask: ") + WatchRowPrice(hasPrice, quote?.last) + " / " + WatchRowPrice(hasPrice, quote?.bid) + " / " + WatchRowPrice(hasPrice, quote?.offer),
        quotedAt?.let { text.tr("报价时间：", "Quote time: ") + it } ?: text.tr("报价时间未知", "Quote time unknown"),
    ).filter { it.isNotEmpty() }.joinToString("\n")
    // The remembered source survives recomposition and is shared with clickable below, so hover is
    // tracked on the whole row.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    PlatformTooltip(details) {
        // Selection colour wins over hover colour. Padding placed after clickable keeps the inner
        // spacing inside the clickable area, and indication = null removes the press ripple.
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp).scale(if (hovered) 1.018f else 1f).background(if (watch.selectedSymbol == symbol) BrandBlue.copy(0.24f) else if (hovered) Color.White.copy(0.075f) else Color.White.copy(0.05f), RoundedCornerShape(12.dp)).clickable(interactionSource, indication = null, onClick = onSelect).padding(horizontal = 10.dp, vertical = 8.dp).testTag("manual_symbol_$symbol"),
            verticalAlignment = Alignment.CenterVertically) {
            // The dot is green when prices are shown, red when offline, and amber otherwise.
            Box(Modifier.size(8.dp).background(if (hasPrice) SuccessGreen else if (!watch.online) DangerRed else WarningAmber, CircleShape)); Spacer(Modifier.width(8.dp))
            // The weighted column takes the width left over after the fixed 112 dp price column.
            Column(Modifier.weight(1f)) {
                Text(displayText(symbol), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(label, color = Color.White.copy(alpha = .58f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End, modifier = Modifier.width(112.dp)) {
                if (isAggregate && executionSymbol.isNotEmpty()) Text(displayText(executionSymbol), color = BrandVividBlue, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(WatchRowPrice(hasPrice, quote?.last), fontFamily = FontFamily.Monospace, fontSize = 11.sp); Text(WatchRowPrice(hasPrice, quote?.bid) + " / " + WatchRowPrice(hasPrice, quote?.offer), color = Color.White.copy(0.5f), fontFamily = FontFamily.Monospace, fontSize = 10.sp)
            }
        }
    }
}
