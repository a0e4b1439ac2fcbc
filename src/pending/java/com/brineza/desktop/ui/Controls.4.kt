/*
 * Renders a shared record table inside a card and, while a record is held in the details state, a
 * detail card for it. DataTable splits the visible columns into frozen and scrolling groups and
 * picks row height and cell size from rowSize. It then passes these, the two scroll states and the
 * details state holder to dataTableContent. Because the holder itself is passed, any write made
 * through it also updates this function's details.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * With no provider above, reads give "fr"; being static, a newly provided value recomposes
 * everything under the provider.
 */
private val LocalTextLanguage: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "fr" }

/**
 * Shared record table. Columns flagged visible appear in the declared order;
 * hidden columns are simply not rendered. Rows can be selected and opened.
 * [revealToken] scrolls the viewport back to the selected row when it changes.
 *
 * [frozen] pins the leading shown columns.
 * [rowSize] picks the row height: the theme's board height for [TableRows.Board],
 * 36 dp for [TableRows.Dock], otherwise the theme's table row height.
 */
@Composable
fun DataTable(
    rows: List<JsonObject>,
    key: (JsonObject) -> String,
    selected: String,
    onSelect: (String) -> Unit,
    columns: List<TableColumn>,
    emptyText: String,
    tag: String,
    revealToken: Long = 0L,
    frozen: Int = 0,
    rowSize: TableRows = TableRows.Standard,
    hint: String? = null,
    onOpen: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier.fillMaxSize(),
    funds: ((JsonObject) -> String)? = null,
    maxHeight: Dp? = null,
    surface: Boolean = true,
    clickable: Boolean = true,
) {
    val wpf = LocalWpf.current
    val text = UiText(LocalTextLanguage.current)
    val horizontal = rememberScrollState()
    // Record shown in the floating detail card, if any.
    val detailsState = remember { mutableStateOf<JsonObject?>(null) }
    var details by detailsState
    // Example: five columns with two hidden and frozen = 2 leave three shown, split into two
    // frozen and one scrolling; a frozen count above the shown count freezes all and leaves none
    // scrolling.
    val shownColumns = columns.filter { it.visible }
    val frozenColumns = shownColumns.take(frozen)
    val visibleColumns = shownColumns.drop(frozen)
    val rowHeight = when (rowSize) {
        TableRows.Board -> wpf.boardRowHeight
        TableRows.Dock -> 36.dp
        else -> wpf.tableRowHeight
    }
    // Dock rows use the smaller cell size below.
    val dock = rowSize == TableRows.Dock
    val cellSize = if (dock) 11 else 13
    val vertical = rememberLazyListState()
    // The OS double-click interval, used to tell a double-tap from two single clicks.
    val doubleClick = LocalViewConfiguration.current.doubleTapTimeoutMillis
    // Every selection change or new [revealToken] scrolls the selected row into view.
    LaunchedEffect(selected, revealToken) {
        // A selected key matching no row, as with an empty list, yields -1 and no scroll happens.
        val i = rows.indexOfFirst { key(it) == selected }
        if (i >= 0) vertical.animateScrollToItem(i)
    }
    WCard(modifier, PaddingValues(0.dp), surface = surface) {
        // The arguments are positional, so their order must match dataTableContent's parameter
        // list exactly.
        dataTableContent(
            maxHeight, surface, dock, wpf, rowHeight, shownColumns, rows, frozenColumns, visibleColumns,
            horizontal, cellSize, tag, vertical, key, onOpen, onSelect, selected, clickable, doubleClick,
            detailsState, text, hint
        )
    }
    // The dismiss callback clears details, which removes the card on the next recomposition.
    details?.let { record ->
        RecordDetails(record, shownColumns, funds, text) { details = null }
    }
}
