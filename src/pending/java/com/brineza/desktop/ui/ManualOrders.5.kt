/*
 * Renders the manual-trading watchlist panel. From top to bottom it shows a header with a symbol
 * count and add, refresh and remove buttons, then a filter box, a column header, a lazily built
 * quote table and a status line at the bottom. Every value comes from WatchlistState, and every
 * action goes back through ManualDesk or the caller's add callback, so the panel keeps no state of
 * its own. Each visible string goes through text.tr with a Chinese and an English variant.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.WatchlistState

/**
 * Add is the only action delegated to the caller. Refresh, remove and filter edits go straight to
 * desk.
 */
@Composable
private fun WatchlistPanel(
    desk: ManualDesk,
    watch: WatchlistState,
    text: UiText,
    connected: Boolean,
    modifier: Modifier,
    add: () -> Unit,
) {
    val wpf = LocalWpf.current
    Column(
        modifier.fillMaxWidth().heightIn(min = 180.dp).background(wpf.c("Surface")),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = 3.dp, end = 4.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WText(text.tr("品种表", "Watchlist"), 14, bold = true, modifier = Modifier.weight(1f))
            // The count is shown against the same fixed cap of 20 that disables the add button.
            WText("${watch.symbols.size}/20", 11, "OnSurfaceVariant", modifier = Modifier.padding(horizontal = 8.dp))
            // Add needs a connected account, an online watchlist and fewer than 20 symbols. For
            // example, 19 symbols leaves it enabled and 20 disables it.
            Small(text.tr("添加合约", "Add contract"), "add", "watch-add", connected && watch.online && watch.symbols.size < 20, add)
            // Refresh has the same connection gates as Add and is also disabled when no symbols
            // are added, since there is nothing to quote.
            Small(text.tr("刷新报价", "Refresh quotes"), "refresh", "watch-refresh", connected && watch.online && watch.symbols.isNotEmpty()) {
                // The request is wrapped in desk.run under the same key as the button's test tag.
                desk.run("watch-refresh") { desk.requestWatchlistRefresh() }
            }
            // Remove depends only on a non-empty selection, so it stays usable while offline or
            // disconnected.
            Small(text.tr("移除选中合约", "Remove selected contract"), "close", "watch-remove", watch.selected.isNotEmpty()) {
                desk.removeWatchSelected()
            }
        }
        Box(Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 5.dp).height(30.dp)) {
            WTextBox(
                watch.filter,
                { watchlistFilter(desk, it) },
                Modifier.fillMaxSize(),
                placeholder = text.tr("筛选已添加合约", "Filter added contracts"),
                inputTag = "watch-filter",
                contentPadding = PaddingValues(horizontal = 7.dp, vertical = 4.dp),
            )
            // This placeholder is drawn over the text box inside the Box and disappears as soon as
            // the filter holds any character.
            if (watch.filter.isEmpty()) {
                WText(
                    text.tr("筛选已添加合约", "Filter added contracts"),
                    11,
                    "OnSurfaceVariant",
                    modifier = Modifier.align(Alignment.CenterStart).padding(horizontal = 8.dp),
                    maxLines = 1,
                )
            }
        }
        // Header widths must match the rows below. The contract column takes the remaining weight,
        // and Last, Bid and Ask are each 68 dp wide and right-aligned.
        Row(
            Modifier.fillMaxWidth().height(25.dp).background(wpf.c("TableHeader"))
                .bottomRule(wpf.c("OutlineVariant")),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WText(
                text.tr("合约", "Contract"),
                11,
                "OnSurfaceVariant",
                true,
                Modifier.weight(1f).padding(start = 8.dp),
            )
            listOf(
                text.tr("最新", "Last"),
                text.tr("买价", "Bid"),
                text.tr("卖价", "Ask"),
            ).forEach { label ->
                WText(label, 11, "OnSurfaceVariant", true, Modifier.width(68.dp).padding(start = 3.dp, end = 5.dp), align = TextAlign.End)
            }
        }
        // The visible list is read once so the table and the empty-state check work from the same
        // rows.
        val rows = watch.visible
        Box(Modifier.weight(1f).fillMaxWidth().background(wpf.c("SurfaceLowest"))) {
            LazyColumn(Modifier.fillMaxSize().testTag("watch-table").semantics { watchlistTableSemantics(text, this) }) {
                watchlistRows(rows, watch, text, desk, this)
            }
            // The empty message separates two cases: no symbols added at all, or symbols present
            // but none matching the filter.
            if (rows.isEmpty()) {
                WText(
                    when {
                        watch.symbols.isEmpty() -> text.tr("点击 + 从账户可用品种中添加合约。", "Use + to add a contract available to this account.")
                        else -> text.tr("没有匹配的已添加合约。", "No added contracts match the filter.")
                    },
                    11,
                    "OnSurfaceVariant",
                    modifier = Modifier.align(Alignment.Center).padding(start = 14.dp, top = 24.dp, end = 14.dp, bottom = 8.dp),
                    align = TextAlign.Center,
                )
            }
        }
        // Several live states share one label, and any state not listed, including an unexpected
        // string, falls back to the awaiting text.
        val feedChinese = when (watch.feedState) {
            "subscribed", "connected", "streaming", "ready" -> "账户行情"
            "reconnecting" -> "行情中断，重连中"
            "failed", "unavailable" -> "行情不可用"
            "stopped" -> "已停止"
            "offline" -> "请选择已连接账户"
            "stale" -> "行情已过时"
            else -> "等待行情"
        }
        val feedEnglish = when (watch.feedState) {
            "subscribed", "connected", "streaming", "ready" -> "Account market data"
            "reconnecting" -> "Data interrupted; reconnecting"
            "failed", "unavailable" -> "Data unavailable"
            "stopped" -> "Stopped"
            "offline" -> "Choose a connected account"
            "stale" -> "Market data is stale"
            else -> "Awaiting market data"
        }
        val feedDescription = text.tr(feedChinese, feedEnglish)
        // Empty strings become null through takeIf and are dropped, so no stray separators appear.
        // For example, with a blank account label and message, state "stale" and no notice, the
        // English status is just "Market data is stale".
        val status = listOfNotNull(
            watch.accountLabel.takeIf { it.isNotEmpty() },
            feedDescription,
            watch.feedMessage.takeIf { it.isNotEmpty() },
            watch.notice?.let { text.tr(it.zh, it.en) },
        ).joinToString(" · ")
        PlatformTooltip(status) {
            watchlistStatusTooltip(status)
        }
    }
}
