/*
 * Builds pieces of the manual trading panel in Compose: a caption column for the
 * continuous-contract trading target, compact icon buttons, and the watchlist list with its status
 * line. Small helpers set accessibility semantics and format row values for the watchlist. Row
 * selection comes from WatchlistState, and filter text is passed on to ManualDesk. All user-facing
 * text goes through UiText.tr, which takes Chinese and English forms.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.Bilingual
import com.brineza.desktop.model.MainContractBinding
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.WatchlistState
import com.brineza.desktop.model.plainDecimal

/**
 * The details line appears only when binding is non-null, even though the details text is passed
 * in separately. A non-null warning is translated from its zh/en pair and tagged for tests.
 */
@Composable
private fun mainContractCaptionColumn(text: UiText, caption: String, binding: MainContractBinding?, details: String, warning: Bilingual?) {
    Column(
        Modifier.padding(bottom = 8.dp).testTag("manual-main-contract").semantics {
            contentDescription = text.tr("连续合约交易目标", "Continuous chart trading target")
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WText(caption, fontSize = 12, max = 2)
        binding?.let { WText(details, fontSize = 11, color = "OnSurfaceVariant") }
        warning?.let { WText(text.tr(it.zh, it.en), fontSize = 11, color = "Error", role = Modifier.testTag("manual-comparison-warning")) }
    }
}

/**
 * A fixed 30×28 dp size with 4 dp padding keeps the icon button compact, and the 28 dp minimums
 * keep its default sizing from enlarging it.
 */
@Composable
private fun smallWatchButton(label: String, glyph: String, tag: String, enabled: Boolean, onClick: () -> Unit) {
    WButton(
        label, onClick, enabled = enabled, style = WStyle.Icon, icon = glyph,
        contentPadding = PaddingValues(4.dp), modifier = Modifier.size(width = 30.dp, height = 28.dp),
        minWidth = 28.dp, minHeight = 28.dp, tag = tag,
    )
}

// Queries longer than 64 characters are ignored.
private fun watchFilterChanged(desk: ManualDesk, query: String) { if (query.length <= 64) desk.filterWatch(query) }

private fun watchlistDescription(text: UiText, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = text.tr("自选合约行情", "Watchlist market data")
}

/**
 * Each symbol is its own item key, so rows must hold distinct symbols.
 */
private fun LazyListScope.watchlistItems(
    rows: List<String>,
    watch: WatchlistState,
    text: UiText,
    desk: ManualDesk,
) = items(rows, key = { it }, itemContent = watchlistItemContent(rows, watch, text, desk))

@Composable
private fun watchStatusText(status: String) {
    WText(status, fontSize = 10, color = "OnSurfaceVariant", max = 1, role = Modifier.padding(horizontal = 8.dp, vertical = 3.dp).testTag("watch-status"))
}

private fun watchRowSelected(watch: WatchlistState, symbol: String, semantics: SemanticsPropertyReceiver) {
    // Only the row whose symbol equals watch.selected is marked selected.
    semantics.selected = watch.selected == symbol
}

/**
 * Hidden or missing prices show an em dash; for example, show=true with value=null still gives
 * "—".
 */
private fun watchRowPrice(show: Boolean, value: Double?): String = if (!show || value == null) "—" else plainDecimal(value)

private fun watchRowHovered(hovered: State<Boolean>): Boolean = hovered.value
