/*
 * Renders pieces of a Compose data table built from JSON rows. tableRows feeds each row into a
 * lazy list and passes it, with all shared layout, scroll and selection state, to tableRow.
 * columnWidth resolves a column's width, and tableCell draws one cell as a header, a text cell or
 * custom content. Numeric columns align to the end in both header and text cells.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brineza.desktop.protocol.displayText
import kotlinx.serialization.json.JsonObject

// Body rows of the data table; each row is drawn by tableRow.
private fun LazyListScope.tableRows(
    rows: List<JsonObject>,
    key: ((JsonObject) -> Any)?,
    onOpen: (String) -> Unit,
    onSelect: (String) -> Unit,
    line: Dp,
    selected: String?,
    wpf: WpfTheme,
    clickable: Boolean,
    doubleClick: Long,
    tag: String,
    details: MutableState<JsonObject?>,
    frozenColumns: List<TableColumn>,
    horizontal: ScrollState,
    star: Int,
    lines: Int,
    cellSize: Int,
    starts: List<Int>,
    first: Int,
    indices: List<Int>,
    total: Int,
    end: Int,
    visibleColumns: List<TableColumn>,
    widths: List<Int>
) {
    // When key is non-null, rows keep their identity across recomposition by that key; a null key
    // falls back to position.
    items(rows, key = key) { row ->
        tableRow(
            row, key, onOpen, onSelect, line, selected, wpf, clickable, doubleClick, tag, details,
            frozenColumns, horizontal, star, lines, cellSize, starts, first, indices, total, end,
            visibleColumns, widths
        )
    }
}

// Columns without a fixed width share the star width.
private fun TableColumn.columnWidth(star: Int, wpf: WpfTheme): Int =
    if (width <= 0) star else wpf.column(width)

/** Draws one cell of the data table: the header cell when [row] is null, otherwise a body cell. */
@Composable
private fun tableCell(
    wpf: WpfTheme,
    lines: Int,
    cellSize: Int,
    column: TableColumn,
    row: JsonObject?,
    cellWidth: Int
) {
    // Header cells show the column title and body cells show the row's value; both go through
    // displayText.
    val cell = displayText(if (row == null) column.title else column.value(row))
    val align = if (column.numeric) Alignment.CenterEnd else Alignment.CenterStart
    if (row == null) {
        Box(
            Modifier
                .width(cellWidth.dp)
                .fillMaxHeight()
                .padding(horizontal = 12.dp),
            contentAlignment = align
        ) {
            // Header text wraps to at most two lines, ends with an ellipsis when cut, and cannot
            // be selected.
            WText(
                cell, 12, "OnSurfaceVariant", true,
                lines = 2,
                align = if (column.numeric) TextAlign.End else null,
                selectable = false,
                ellipsis = true
            )
        }
        // Returning here keeps a header cell out of the body paths below.
        return
    }
    val content = column.content
    // Without custom content, the text is drawn with a tooltip repeating it, and a tone is
    // computed only when the column defines one.
    if (content == null) {
        val tone = column.tone?.invoke(row)
        PlatformTooltip(cell) {
            tableCellContent(tone, cellWidth, wpf, column, cell, align, lines, cellSize)
        }
        return
    }
    // Custom content gets the cell width and full height but no horizontal padding, unlike header
    // cells.
    Box(
        Modifier
            .width(cellWidth.dp)
            .fillMaxHeight()
    ) {
        content(row)
    }
}
