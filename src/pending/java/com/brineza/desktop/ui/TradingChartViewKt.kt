/*
 * Draws pieces of a trading chart: a styled, clickable button and a time axis along the bottom of
 * the plot. The axis routine draws the borders, then walks the visible bar indices, placing one
 * label under each bar while skipping labels that would overlap the one before.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.ChartBar
import com.brineza.desktop.model.ChartViewState

@Composable
private fun ChartButton(label: String, enabled: Boolean, palette: ChartPalette, tag: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(5.dp)
    // Background, border and clickable come before padding, so the whole padded area is filled,
    // outlined and clickable. A disabled button is drawn at half opacity and ignores clicks.
    val modifier = Modifier
        .heightIn(min = 28.dp)
        .alpha(if (enabled) 1f else .5f)
        .background(palette.button, shape)
        .border(1.dp, palette.grid, shape)
        .clickable(enabled = enabled, onClick = onClick)
        .testTag(tag)
        .padding(horizontal = 9.dp, vertical = 4.dp)
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(label, color = palette.body, fontSize = 12.sp, maxLines = 1)
    }
}

private fun DrawScope.drawTimeAxis(
    view: ChartViewState,
    first: Int,
    last: Int,
    x: (Int) -> Float,
    plotWidth: Float,
    plotHeight: Float,
    measurer: TextMeasurer,
    style: TextStyle,
    palette: ChartPalette,
) {
    // Axis lines are drawn first, so they appear even when there are no bars to label.
    drawLine(palette.grid, Offset(0f, plotHeight), Offset(size.width, plotHeight))
    drawLine(palette.grid, Offset(plotWidth, 0f), Offset(plotWidth, size.height))
    if (last < first) return
    // The timeframe only sets the flag passed to utcLabel.
    val daily = view.timeframe == "1D"
    // Labels closer than this to the previous one are skipped to avoid overlap.
    var nextFree = -1f
    for (index in first..last) {
        // Indices in first..last that have no bar are skipped rather than failing.
        val bar = view.bars.getOrNull(index) ?: continue
        val target = x(index)
        // Labels whose bar lies outside the plot width are skipped.
        if (target < 0f || target > plotWidth || target < nextFree) continue
        val label = measurer.measure(utcLabel(bar.time, daily), style)
        val labelX = target - label.size.width / 2f
        drawText(label, topLeft = Offset(labelX, plotHeight + 4f))
        // For example, with target 100 and a label 40 wide, nextFree is 164. The next label's
        // center must be at 164 or beyond to be drawn.
        nextFree = target + label.size.width + 24f
    }
}
