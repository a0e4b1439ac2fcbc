/*
 * Draws a single row of a lazy table, run once per visible item index with a `LazyItemScope`
 * receiver. Hover comes from a remembered interaction source. The background is chosen by
 * comparing `selected` with the row's key. Pointer, click and semantics objects are built and then
 * remembered. Cells are delegated to `DataTableCells` along with the shared column layout values.
 * Callbacks and the row are wrapped in `rememberUpdatedState`, so remembered handlers always read
 * the latest values.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

import kotlinx.serialization.json.JsonObject

// Renders one table row: selection/hover background, pointer and click handling, then the row's cells.
private class DataTableItemContent(
    private val items: List<JsonObject>,
    private val key: (JsonObject) -> String,
    private val onOpen: ((JsonObject) -> Unit)?,
    private val onSelect: (String?) -> Unit,
    private val line: Dp,
    private val selected: String?,
    private val wpf: WpfTheme,
    private val clickable: Boolean,
    private val doubleClick: Long,
    private val tag: String,
    private val details: MutableState<JsonObject?>,
    private val frozenColumns: List<String>,
    private val horizontal: ScrollState,
    private val star: Int,
    private val lines: Int,
    private val cellSize: Int,
    private val starts: List<Int>,
    private val first: Int,
    private val indices: List<Int>,
    private val total: Int,
    private val end: Int,
    private val visibleColumns: List<String>,
    private val widths: List<Int>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must lie within `items`, or this throws.
        val row = items[index]
        // The key drives selection, remember keys, pointer restarts and the test tag, so duplicate
        // keys would highlight several rows together.
        val rowKey = key(row)
        // The same source is passed to `clickable` below, so the hover state is read from the
        // interactions recorded there.
        val rowInteraction = remember { MutableInteractionSource() }
        val hovered by rowInteraction.collectIsHoveredAsState()
        // These state holders keep the same identity across recompositions, so the handler
        // remembered below is not rebuilt when only the lambdas or row change.
        val rowState = rememberUpdatedState(row)
        val openState = rememberUpdatedState(onOpen)
        val selectState = rememberUpdatedState(onSelect)
        // Selection wins over hover, so a hovered selected row stays `RowSelected`. A null
        // `selected` never equals a key.
        val rowBackground = when {
            selected == rowKey -> wpf.c("RowSelected")
            hovered -> wpf.c("RowHover")
            else -> wpf.c("SurfaceLowest")
        }
        // `details` is not a key, so the handler keeps the instance captured when it was created.
        val rowPointerInput = remember(clickable, doubleClick, selectState, rowKey, openState, rowState) {
            DataTableRowPointerHandler(clickable, doubleClick, rowKey, selectState, openState, rowState, details)
        }
        // This is keyed on the raw `onSelect`, so a new lambda rebuilds the action.
        val rowAction = remember(onSelect, rowKey) { DataTableRowSelect(onSelect, rowKey) }
        // This is rebuilt whenever the selection changes.
        val rowSemantics = remember(selected, rowKey) { DataTableRowSemantics(selected, rowKey) }
        // `indication = null` drops the press effect, leaving the background as the only feedback.
        // The tag joins the table tag and the key, so "orders" with key "42" gives "orders:42".
        Row(
            Modifier.fillMaxWidth().height(line).background(rowBackground).bottomRule(wpf.c("OutlineVariant"))
                .pointerInput(rowKey, clickable, rowPointerInput)
                .clickable(rowInteraction, indication = null, enabled = clickable, onClick = rowAction)
                .semantics(properties = rowSemantics)
                .testTag("$tag:$rowKey"),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, content = {
                DataTableCells(
                    this,
                    frozenColumns,
                    horizontal,
                    star,
                    wpf,
                    lines,
                    cellSize,
                    starts,
                    first,
                    indices,
                    total,
                    end,
                    visibleColumns,
                    widths,
                    row
                )
            })
    }

}
