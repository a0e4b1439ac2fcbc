/*
 * Builds the body of an overview metric tile as a composable lambda run inside a Row and given a
 * Color. The lambda lays out a top-aligned skin icon with 12 dp of space after it, then a column
 * that fills the rest of the row width. The column holds the metric title, with the value and hint
 * on one row below it.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Tile body for one overview metric: skin icon on the left, title above value and hint.
internal fun metricTileContent(
    images: SkinImages,
    metric: WorkspaceMetric,
): @Composable RowScope.(Color) -> Unit = {
    Box(
        modifier = Modifier.align(Alignment.Top).padding(end = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Both the skin image and the glyph are picked from the metric key and drawn at 32 dp.
        WSkinIcon(images.metricIcon(metric.key), metricGlyph(metric.key), 32.dp, tint = "Primary")
    }
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WText(metric.title, 11, "OnSurfaceVariant", maxLines = 1)
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f) lets the value take all width the hint leaves, so the hint stays at the
            // row's end; key "pnl" gives tag "metric-value-pnl".
            WText(metric.value, 24, bold = true, modifier = Modifier.weight(1f).testTag("metric-value-${metric.key}"), maxLines = 1)
            // Bottom alignment plus 3 dp bottom padding lifts the small hint slightly off the
            // larger value's bottom edge.
            WText(
                metric.hint, 10,
                "OnSurfaceVariant",
                modifier = Modifier.padding(start = 8.dp, bottom = 3.dp),
                maxLines = 1,
            )
        }
    }
}
