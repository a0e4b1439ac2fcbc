/*
 * Helpers for a candlestick chart composable. They place a draggable handle centred on a price
 * line and store the chart's measured size. They also pick the accessibility description and draw
 * right-axis price tags and horizontal price lines. The drawing helpers map a price to a y
 * coordinate with priceToY and the shared ChartGeometry, and skip prices that fall outside the
 * plot height.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.brineza.desktop.protocol.displayText
import kotlin.math.roundToInt

// Draggable handle placed on a price line; the drag callbacks are read through
// rememberUpdatedState so a running gesture always sees the latest values.
@Composable
private fun BoxScope.DragHandle(
    tag: String,
    label: String,
    description: String,
    color: Color,
    lineY: Float,
    enabled: Boolean,
    start: () -> Boolean,
    move: (Float, Boolean) -> Unit,
    finish: () -> Unit,
    cancel: () -> Unit,
    key: String,
) {
    val density = LocalDensity.current
    // Handle size in pixels for the current density; half of it is subtracted so the handle's
    // centre sits on lineY.
    val handleSizePx = with(density) { 22.dp.toPx() }
    val lineYState by rememberUpdatedState(lineY)
    val startState by rememberUpdatedState(start)
    val moveState by rememberUpdatedState(move)
    val finishState by rememberUpdatedState(finish)
    val cancelState by rememberUpdatedState(cancel)
    // The offset lambda is remembered per density, line position and handle size, so moving the
    // line builds a new lambda. For example, lineY 100 with a 22 px handle gives a vertical offset
    // of 89.
    val offset: Density.() -> IntOffset = remember(density, lineY, handleSizePx) {
        { IntOffset(0, (lineY - handleSizePx / 2f).roundToInt()) }
    }
    // Only the vertical offset is set here; x stays 0, so horizontal placement comes from the
    // content or the enclosing BoxScope.
    Box(Modifier.offset(offset)) {
        PlatformTooltip(description) {
            dragHandleContent(
                tag,
                label,
                description,
                color,
                enabled,
                key,
                cancelState,
                finishState,
                moveState,
                startState,
                lineYState,
            )
        }
    }
}

private fun onChartSizeChanged(sizeState: MutableState<IntSize>, newSize: IntSize) {
    // Writing the state notifies composables that read it, so the chart recomposes with the new
    // size.
    sizeState.value = newSize
}

private fun SemanticsPropertyReceiver.semanticsDescription(text: UiText, view: ChartViewState) {
    // Order matters: awaitingTarget is checked first, so a view that is both awaiting and
    // continuous gets the awaiting description.
    contentDescription = when {
        view.awaitingTarget -> text.tr(
            "\u4ea4\u6613\u56fe\u5c1a\u672a\u8f7d\u5165\uff0c\u6b63\u5728\u7b49\u5f85\u4e3b\u529b\u5408\u7ea6\u6838\u5b9e",
            "Trading chart not loaded; awaiting main-contract verification",
        )
        view.continuous -> text.tr(
            "\u8fde\u7eed\u5386\u53f2 K \u7ebf\u56fe\uff0c\u4ec5\u4f9b\u5206\u6790\uff0c\u4e0d\u80fd\u4ece\u6b64\u56fe\u9009\u62e9\u4ea4\u6613\u4ef7\u683c",
            "Continuous historical candlestick chart for analysis only; trading prices cannot be selected here",
        )
        else -> text.tr(
            "K \u7ebf\u56fe\uff1b\u5355\u51fb\u9009\u62e9\u8ba2\u5355\u4ef7\u683c",
            "Candlestick chart; click to select an order price",
        )
    }
}

// Price tag on the right axis, with an optional caption drawn just above the line.
private fun DrawScope.drawAxisLabel(
    plotHeight: Float,
    measurer: TextMeasurer,
    style: TextStyle,
    plotWidth: Float,
    axis: Float,
    geometry: ChartGeometry,
    priceDigits: Int,
    price: Double,
    color: Color,
    title: String = "",
) {
    val y = priceToY(geometry, price)
    // Both plot edges are inclusive; a price mapped above or below the plot draws nothing at all,
    // neither the tag nor the caption.
    if (y < 0f || y > plotHeight) return
    val label = measurer.measure(formatNumber(priceDigits, price), style.copy(color = Color.White))
    // The background rectangle fills the full axis width right of the plot and is vertically
    // centred on the price's y.
    drawRect(color, Offset(plotWidth, y - label.size.height / 2f), Size(axis, label.size.height.toFloat()))
    drawText(label, topLeft = Offset(plotWidth + 4f, y - label.size.height / 2f))
    if (title.isNotEmpty()) {
        // The caption is cut to 80 characters before display conversion and uses the line colour
        // rather than white.
        val annotation = measurer.measure(displayText(title.take(80)), style.copy(color = color))
        // The caption is right-aligned 6 px inside the plot edge and clamped at 0 for wide text.
        // For example, plotWidth 500 and width 120 give x 374.
        val x = (plotWidth - annotation.size.width - 6f).coerceAtLeast(0f)
        val top = y - annotation.size.height - 1f
        drawText(annotation, topLeft = Offset(x, top))
    }
}

private fun DrawScope.drawHorizontalLine(
    plotHeight: Float,
    plotWidth: Float,
    geometry: ChartGeometry,
    price: Double,
    color: Color,
    strokeWidth: Float,
    pathEffect: PathEffect? = null,
) {
    val y = priceToY(geometry, price)
    // Uses the same inclusive plot range as drawAxisLabel, so a line and its tag appear or vanish
    // together.
    if (y !in 0f..plotHeight) return
    // With the default null pathEffect the line is solid; passing an effect such as a dash pattern
    // styles it across the whole plot width.
    drawLine(color, Offset(0f, y), Offset(plotWidth, y), strokeWidth, pathEffect = pathEffect)
}
