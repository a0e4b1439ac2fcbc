/*
 * Renders one watchlist row and a contract search field. WatchRow reads the symbol's quote,
 * freshness state and instrument binding from WatchlistState. It shows the symbol, an optional
 * execution symbol with a state label, and the last, bid and offer prices, which are hidden unless
 * freshness allows them. ContractPickerDialog keeps a generation counter: each edit to the query
 * bumps it and clears old results. A launched coroutine copies the query into lookup only while
 * its generation is still current.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.WatchlistState
import com.brineza.desktop.protocol.displayText
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun WatchRow(symbol: String, watch: WatchlistState, text: UiText, onSelect: () -> Unit) {
    val wpf = LocalWpfTheme.current
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val quote = watch.quotes[symbol]
    val selectedInstrument = watch.selectedInstrument
    // True only when a binding exists and is not an identity one. A null binding gives false.
    val alias = watch.binding?.isIdentity == false
    // With an alias, the selected instrument's execution symbol is used, or an empty string when
    // none is selected. Otherwise it is the row's own symbol.
    val execution = if (alias) selectedInstrument?.executionSymbol.orEmpty() else symbol
    // A symbol with no freshness entry is treated as NoData.
    val freshness = watch.quoteStates[symbol] ?: QuoteFreshnessState(symbol, QuoteFreshness.NoData)
    // The label appears only for states that quoteStateSafe rejects. Safe states give an empty
    // string.
    val stateLabel = quoteStateLabel(freshness.state).takeUnless { quoteStateSafe(freshness.state) }.orEmpty()
    val show = quoteDisplayValuesAllowed(freshness)

    // Locale.ROOT always uses a dot as the decimal separator, so 4321.5 becomes "4321.50". A null
    // or hidden value shows a dash.
    fun price(show: Boolean, value: Double?): String = if (show) value?.let { "%.2f".format(Locale.ROOT, it) } ?: "—" else "—"

    // Selection outranks hover when picking the background. Passing null as the indication leaves
    // the hover colour as the only pointer feedback.
    Row(Modifier.fillMaxWidth().height(38.dp).background(when { watch.selected == symbol -> wpf.c("RowSelected"); hovered -> wpf.c("RowHover"); else -> Color.Transparent }).bottomRule(wpf.c("OutlineVariant")).clickable(interaction, null, onClick = onSelect).semantics { contentDescription = symbol; selected = watch.selected == symbol }.testTag("watch-row:$symbol"), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(start = 8.dp, end = 5.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            WText(symbol, 11, maxLines = 1, softWrap = false)
            // The execution prefix is added only for a non-empty alias. An identity row shows just
            // the state label.
            WText((if (alias && execution.isNotEmpty()) displayText(execution) + " · " else "") + stateLabel, 11, maxLines = 1, softWrap = false)
        }
        // Three fixed 68dp columns, always in the order last, bid, offer.
        listOf(quote?.last, quote?.bid, quote?.offer).forEach { value -> WText(price(show, value), 11, modifier = Modifier.width(68.dp).padding(start = 3.dp, end = 5.dp), maxLines = 1, align = TextAlign.End) }
    }
}

@Composable
fun ContractPickerDialog(text: UiText) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var generation by remember { mutableStateOf(0L) }
    var resultGeneration by remember { mutableStateOf(0L) }
    var selected by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<List<String>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var product by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf("") }
    var lookup by remember { mutableStateOf("") }

    // Starts a new search generation and drops what belonged to the previous one.
    fun invalidate(clearProduct: Boolean): Long {
        generation += 1
        // generation starts at 0 and only grows, so -1 never equals any generation.
        resultGeneration = -1L
        selected = null
        result = emptyList()
        error = null
        if (clearProduct) product = null
        return generation
    }

    Column {
        // Every edit clears the chosen product as well as the results.
        BasicTextField(query, onValueChange = { value ->
            query = value
            val current = invalidate(true)
            status = text.tr("\u6b63\u5728\u7b49\u5f85\u641c\u7d22\u2026", "Preparing search\u2026")
            scope.launch {
                // The coroutine runs after this callback returns. If a later edit has bumped
                // generation by then, this value is dropped, so lookup only takes the newest
                // query.
                if (generation == current) lookup = value
            }
        })
    }
}
