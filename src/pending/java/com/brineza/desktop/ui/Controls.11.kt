/*
 * Renders one JsonObject row as cells, sizing frozen cells with widthOf and scrolled cells from
 * widths; rows given the same ScrollState scroll together.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

// Lays out the cells of one table row: the frozen columns first, then a
// horizontally scrolling row holding only the visible columns, padded by a
// leading and a trailing spacer that stand in for the columns out of view.
@Composable
internal fun RowScope.Cells(
    frozenColumns: List<TableColumn>,
    horizontal: ScrollState,
    star: Int,
    wpf: WpfTheme,
    lines: Int,
    cellSize: Int,
    starts: List<Int>,
    first: Int,
    indices: List<Int>,
    total: Int,
    end: Int,
    visibleColumns: List<TableColumn>,
    widths: List<Int>,
    row: JsonObject,
) {
    // Frozen cells sit outside the scrolling Row, so they stay in place while the rest scrolls.
    frozenColumns.forEach { column ->
        Cell(wpf, lines, cellSize, column, row, widthOf(star, wpf, column))
    }
    Row(
        Modifier.weight(1f).horizontalScroll(horizontal),
        verticalAlignment = Alignment.Top,
    ) {
        // The leading gap is the offset where column first starts; a first index past the end of
        // starts gives 0.
        Spacer(Modifier.width(starts.getOrElse(first) { 0 }.dp))
        // Each index picks both the column and its width, so visibleColumns and widths must line
        // up.
        indices.forEach { index ->
            Cell(wpf, lines, cellSize, visibleColumns[index], row, widths[index])
        }
        // The trailing gap covers the columns after end: a total of 500 with starts[end] at 300
        // gives 200, and a missing entry gives 0.
        Spacer(Modifier.width((total - starts.getOrElse(end) { total }).dp))
    }
}
