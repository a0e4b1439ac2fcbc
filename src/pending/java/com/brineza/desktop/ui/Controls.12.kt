/*
 * Lays out a data table inside a BoxWithConstraints. It measures column widths against the box,
 * decides whether vertical and horizontal scrollbars are needed, and picks which scrollable
 * columns to compose. The same widths, start offsets and visible index range feed both the header
 * row and every lazy body row, so header and body cells stay aligned while sharing one horizontal
 * ScrollState. The vertical LazyListState drives the body and its scrollbar, and an empty-state
 * message overlays the body when there are no rows.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Part of Controls.kt: the content of a data table inside a BoxWithConstraints:
// the header row, the lazy rows, the scrollbars and the empty state.
// Members used here and declared in other parts:
//   private val ScrollBarWidth: Dp
//   fun Modifier.bottomRule(color: Color): Modifier
//   private fun dataTableWidthOf(star: Int, wpf: WpfTheme, column: TableColumn): Int
//   dataTableLazyRows
//   dataTableCells

@Composable
private fun BoxWithConstraintsScope.dataTableContent(
    dock: Boolean,
    rowHeight: Dp,
    shownColumns: List<TableColumn>,
    rows: List<Any>,
    maxHeight: Dp?,
    frozenColumns: List<TableColumn>,
    visibleColumns: List<TableColumn>,
    wpf: WpfTheme,
    horizontal: ScrollState,
    cellSize: Int,
    tag: String,
    vertical: LazyListState,
    key: ((Any) -> Any)?,
    onOpen: ((Any) -> Unit)?,
    onSelect: ((Any) -> Unit)?,
    selected: String?,
    clickable: Boolean,
    doubleClick: Long,
    surface: Boolean,
    detailsState: MutableState<Any?>,
    text: UiText,
) {
    // Scale the header and row heights with the font scale.
    val density = LocalDensity.current
    // Dock tables get a compact header, and both heights multiply by fontScale, so 44dp at a scale
    // of 1.25 becomes 55dp.
    val header = (if (dock) 28 else 44).dp * density.fontScale
    val line = rowHeight * density.fontScale

    // Estimate the intrinsic table width, then reserve space for a possible vertical scrollbar.
    var fixed = 0
    for (column in shownColumns) {
        // Columns with a positive width are fixed and converted through the theme; zero or
        // negative widths mark star columns, which add nothing here.
        fixed += if (column.width > 0) wpf.column(column.width) else 0
    }
    val stars = shownColumns.count { it.width <= 0 }
    // Each star column is assumed to need at least 160, so fixed columns totalling 220 plus two
    // stars give 540, which counts as wide in a 500dp box.
    val minimumWidth = fixed + stars * 160
    val boxWidth = maxWidth.value
    val wide = minimumWidth > boxWidth
    val rowsHeight = header + line * rows.size
    val scrollbarWidth = if (wide) ScrollBarWidth else 0.dp
    // The horizontal scrollbar's height is added only when the table is expected to be wide; the
    // limit is the smaller of the given maxHeight and the box constraint, so a null maxHeight
    // falls back to the constraint alone.
    val tall = (rowsHeight + scrollbarWidth) > minOf(maxHeight ?: this@dataTableContent.maxHeight, this@dataTableContent.maxHeight)
    // bar is the vertical scrollbar width in whole dp and is taken from the space star columns
    // share: a 1000dp box with no bar, 220 fixed and two stars gives each 390, while a 500dp box
    // gives 140, raised to the 160 floor.
    val bar = if (tall) ScrollBarWidth.value.toInt() else 0

    // Star columns share the width left after the fixed columns and the scrollbar.
    val star = if (stars == 0) 0 else ((maxWidth.value - bar - fixed) / stars).toInt().coerceAtLeast(160)
    var frozenWidth = 0
    for (column in frozenColumns) {
        // Frozen columns use the same star width and stay outside the horizontal scroll, so their
        // total is removed from the scrollable viewport.
        frozenWidth += dataTableWidthOf(star, wpf, column)
    }
    // The 40 floor keeps the viewport positive when frozen columns fill or exceed the box.
    val viewport = (maxWidth.value - frozenWidth).coerceAtLeast(40f)
    val widths = visibleColumns.map { dataTableWidthOf(star, wpf, it) }
    // starts holds each column's left edge plus a final total, so widths 100, 200, 150 give 0,
    // 100, 300, 450.
    val starts = widths.runningFold(0) { acc, w -> acc + w }
    // The scroll position is in pixels, so it is converted to dp to match starts.
    val offset = with(density) { horizontal.value.toDp() }

    // Virtualize horizontal columns so very wide tables do not allocate every hidden cell.
    val indices = visibleColumns.indices.filter { i ->
        starts[i + 1] >= offset.value - viewport && starts[i] <= offset.value + viewport * 2
    }
    // With viewport 400 and offset 600, kept columns end at 200 or later and start at 1400 or
    // earlier; when none qualify, first and end are both 0, an empty range.
    val first = indices.firstOrNull() ?: 0
    val end = (indices.lastOrNull() ?: -1) + 1
    val total = starts.lastOrNull() ?: 0
    // Cells allow one text line per 17 of row height after 6 of padding: a 40 row gives 2 lines,
    // and anything under 23 still gives 1.
    val lines = ((rowHeight.value - 6) / 17).toInt().coerceAtLeast(1)

    // Render a sticky header over the vertically scrolling body, preserving frozen columns.
    Column {

        // The header follows horizontal scrolling and reserves space for the vertical scrollbar.
        Row(
            Modifier
                .fillMaxWidth()
                .height(header)
                .background(wpf.c("TableHeader"))
                .bottomRule(wpf.c("OutlineVariant"))
                .padding(end = bar.dp),
        ) {
            // row = null makes these the header cells, built from the same widths and range as the
            // body rows.
            dataTableCells(
                frozenColumns = frozenColumns,
                horizontal = horizontal,
                star = star,
                wpf = wpf,
                lines = lines,
                cellSize = cellSize,
                starts = starts,
                first = first,
                indices = indices,
                total = total,
                end = end,
                visibleColumns = visibleColumns,
                widths = widths,
                row = null,
            )
        }

        // Without a maxHeight the body fills the remaining height; with one it wraps its rows.
        Box(Modifier.weight(1f, fill = maxHeight == null).fillMaxWidth(), Alignment.TopStart) {
            // The end padding matches the header's, keeping body columns under header columns
            // beside the vertical scrollbar.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .let { if (maxHeight == null) it.fillMaxHeight() else it }
                    .padding(end = bar.dp)
                    .testTag(tag),
                state = vertical,
            ) {
                // scope hands over this LazyListScope so the row items are added to this
                // LazyColumn.
                dataTableLazyRows(
                    rows = rows,
                    key = key,
                    onOpen = onOpen,
                    onSelect = onSelect,
                    line = line,
                    selected = selected,
                    wpf = wpf,
                    clickable = clickable,
                    doubleClick = doubleClick,
                    tag = tag,
                    detailsState = detailsState,
                    frozenColumns = frozenColumns,
                    horizontal = horizontal,
                    star = star,
                    lines = lines,
                    cellSize = cellSize,
                    starts = starts,
                    first = first,
                    indices = indices,
                    total = total,
                    end = end,
                    visibleColumns = visibleColumns,
                    widths = widths,
                    scope = this,
                )
            }

            // Present a localized empty-state message for non-dock tables with no visible rows.
            if (rows.isEmpty() && surface && !dock) {
                // The message is drawn in the Box over the empty LazyColumn, centred and capped at
                // 340dp wide.
                Column(
                    Modifier
                        .align(Alignment.Center)
                        .padding(start = 20.dp, end = 20.dp, top = 44.dp, bottom = 12.dp)
                        .widthIn(max = 340.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    WIcon("board", 28.dp, "Outline")
                    WText(
                        text.tr("暂无记录", "No records to show"),
                        16,
                        weight = true,
                        modifier = Modifier.padding(top = 12.dp, bottom = 7.dp),
                        textAlign = TextAlign.Center,
                    )
                    WText(
                        text.tr("等待同步，或调整搜索条件。", "Wait for synchronization, or adjust the search."),
                        12,
                        "OnSurfaceVariant",
                        textAlign = TextAlign.Center,
                    )
                }
            }
            if (tall) {
                // The scrollbar overlays the Box's end edge, in the space the bar padding left
                // free.
                PlatformLazyVerticalScrollbar(vertical, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
        // This uses the measured total plus frozen width rather than the 160-per-star estimate, so
        // it can disagree with wide.
        if (total + frozenWidth > boxWidth) {
            // The bar starts after the frozen columns, since only columns to their right scroll,
            // and stops short of the vertical scrollbar.
            PlatformHorizontalScrollbar(horizontal, Modifier.fillMaxWidth().padding(start = frozenWidth.dp, end = bar.dp), frozenWidth.dp)
        }
    }
}
