/*
 * Renders a data table's scrollable body and footer, and shows single records as readable text or
 * pretty-printed JSON. dataTableContent sizes a BoxWithConstraints and passes all table state,
 * including scroll states, selection and the details holder, to dataTableBoxContent. It then adds
 * a footer with the record count and a double-click hint. The record-details helpers show labels,
 * copyable values and a whole row as monospace JSON.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.protocol.displayText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Built once at file level, so every details view reuses one configured Json instead of creating
 * one on each recomposition.
 */
private val PrettyJson = Json { prettyPrint = true }

@Composable
private fun ColumnScope.dataTableContent(
    maxHeight: Dp?,
    surface: Boolean,
    dock: Boolean,
    wpf: WpfTheme,
    rowHeight: Dp,
    shownColumns: List<TC>,
    rows: List<JsonObject>,
    frozenColumns: List<TC>,
    visibleColumns: List<TC>,
    horizontal: ScrollState,
    cellSize: Int,
    tag: String,
    vertical: LazyListState,
    key: (JsonObject) -> String,
    onOpen: ((JsonObject) -> Unit)?,
    onSelect: (String) -> Unit,
    selected: String?,
    clickable: Boolean,
    doubleClick: Long,
    details: MutableState<JsonObject?>,
    text: UiText,
    hint: String?,
) {
    // With a maxHeight the table grows only up to that cap. Without one, weight(1f) fills the
    // column's remaining height, which is why this is a ColumnScope extension.
    BoxWithConstraints(
        Modifier.fillMaxWidth().then(if (maxHeight != null) Modifier.heightIn(max = maxHeight) else Modifier.weight(1f))
    ) {
        // The BoxWithConstraints scope is passed last, so the inner content can read the measured
        // constraints.
        dataTableBoxContent(dock, rowHeight, shownColumns, rows, maxHeight, frozenColumns, visibleColumns, wpf, horizontal, cellSize, tag, vertical, key, onOpen, onSelect, selected, clickable, doubleClick, surface, details, text, this)
    }
    // Footer with the record count and the double-click hint
    if (surface && !dock) {
        Row(
            Modifier.fillMaxWidth().topRule(wpf.c("OutlineVariant")).padding(top = 1.dp).padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // Each tr call gets the Chinese text first and the English second. Only the English
            // picks a plural form: 1 gives "1 record" and 3 gives "3 records". weight(1f) pushes
            // the hint to the row's end.
            WText(text.tr("${rows.size} 条记录", "${rows.size} ${if (rows.size == 1) "record" else "records"}"), 11, "OnSurfaceVariant", modifier = Modifier.weight(1f).testTag("$tag-count"))
            // An explicit hint wins. Otherwise the wording follows whether onOpen is set.
            WText(hint ?: if (onOpen != null) text.tr("双击打开对应页面", "Double-click to open") else text.tr("双击查看详情", "Double-click for details"), 11, "OnSurfaceVariant", maxLines = 1)
        }
    }
}

@Composable private fun recordDetailsLine(text: String) { WText(text, 13, "OnSurfaceVariant") }

@Composable private fun recordDetailsValueText(value: String) {
    WText(value, 13)
}

@Composable private fun recordDetailsSelectable(value: String) {
    // Wrapping the value lets the user select and copy it.
    SelectionContainer { recordDetailsValueText(value) }
}

@Composable private fun recordDetailsRow(row: JsonObject) {
    // The 220dp cap with verticalScroll keeps long JSON scrolling inside its own area.
    // rememberScrollState keeps the position across recompositions.
    Text(
        displayText(PrettyJson.encodeToString(JsonObject.serializer(), row)),
        Modifier.padding(top = 6.dp).heightIn(max = 220.dp).verticalScroll(rememberScrollState()),
        LocalWpf.current.c("OnSurface"),
        fontFamily = FontFamily.Monospace,
        fontSize = 12.sp,
    )
}
