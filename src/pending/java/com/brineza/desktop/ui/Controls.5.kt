/*
 * Shows one table record as a dialog of label and value rows built from the table's columns, and
 * adds modifiers that draw a rule along a composable's top or bottom edge.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * Reads as Dp.Unspecified and "zh" wherever no ancestor provides a value.
 */
internal val LocalPageWidth = staticCompositionLocalOf<Dp> { Dp.Unspecified }
internal val LocalTextLanguage = staticCompositionLocalOf { "zh" }

@Composable
private fun RecordDetails(row: JsonObject, columns: List<TableColumn>, funds: (JsonObject) -> String, text: UiText, dismiss: () -> Unit) {
    FormDialog(
        title = text.tr("记录详情", "Record details"),
        text = text,
        subtitle = null,
        onDismiss = dismiss,
        onSubmit = {},
        terminatesDesktopOnClose = false,
        submitText = text.tr("关闭", "Close"),
        showCancel = false,
        maxWidth = 800.dp,
        maxHeight = 640.dp,
    ) {
        val items = columns.toList()
        // The actions column takes text.actionText as its label, and the same text is the row key
        // its value is read from below.
        val labels = items.map { column -> if (column.key == "__actions") text.actionText else column.label }
        // A transfer record is recognised by a column labelled in either language or by a
        // non-empty transferLabel.
        val hasTransferRow = "转账" in labels || "Transfer" in labels || row.text("transferLabel").isNotEmpty()
        items.forEachIndexed { index, column ->
            val value = if (column.key == "__actions") row[text.actionText]?.jsonPrimitiveText().orEmpty() else fieldValue(row, column.key, funds)
            val label = labels[index]
            // Only the first column is split: its label gains the balance-currency label and a
            // transfer-currency row follows, so three columns give four rows.
            if (hasTransferRow && index == 0 && row.balanceCurrency.isNotEmpty() && row.transferCurrency.isNotEmpty()) {
                DetailRow("$label / ${text.fieldLabel("balanceCurrency")}", value, strongValue = false)
                DetailRow(text.fieldLabel("transferCurrency"), row.text("transferCurrencyText"), strongValue = false)
            } else {
                DetailRow(label, value, strongValue = false, emphasizedLabel = label == text.actionText)
            }
        }
    }
}

// Draws a line along the bottom edge.
fun Modifier.bottomRule(color: Color): Modifier = drawBehind {
    drawLine(color, Offset(0f, size.height), Offset(size.width, size.height))
}

// Draws a line along the top edge.
fun Modifier.topRule(color: Color): Modifier = drawBehind {
    drawLine(color, Offset.Zero, Offset(size.width, 0f))
}
