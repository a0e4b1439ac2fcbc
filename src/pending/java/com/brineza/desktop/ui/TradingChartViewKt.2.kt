/*
 * Renders one frame of a candlestick trading chart in back-to-front layers onto a Compose
 * DrawScope. Bars are placed horizontally by barX from rightIndex and spacing, and prices map to
 * vertical pixels through priceToY with the shared geometry. Every horizontal level, whether an
 * order line, ticket field, selected price, last close or drag preview, is drawn by hline and
 * tagged by axisLabel on the price axis. The hover guides are drawn last, so they sit above every
 * other layer.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import com.brineza.desktop.model.ChartBar
import kotlin.math.abs
import kotlin.math.min

/**
 * Up colours bullish candles, Buy lines and a rising last close, and Down colours the opposite
 * cases.
 */
private val Up = Color(0xFF159B80)
private val Down = Color(0xFFD84B54)
/**
 * PreviewEntry marks prices that are not yet orders: the selected price and the drag preview.
 */
private val PreviewEntry = Color(0xFF6088C7)

// Draws the chart body: the grid, the candles with their volume bars, the price lines, the ticket
// levels, the selected price, the last close, the drag preview, the time axis and the hover guides.
private fun DrawScope.drawTradingChart(
    palette: ChartPalette,
    top: Float,
    span: Float,
    plotWidth: Float,
    visible: List<ChartBar>,
    firstVisible: Int,
    lastVisible: Int,
    plotHeight: Float,
    text: UiText,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
    spacing: MutableState<Float>,
    view: State<ChartViewState>,
    rightIndex: MutableState<Float>,
    geometry: ChartGeometry,
    axis: Float,
    precision: Int,
    hover: MutableState<Offset?>
) {
    // The background is filled first so that every later layer paints over it.
    drawRect(palette.background)
    (0..4).forEach { step ->
        val y = top + span * step / 4f
        drawLine(palette.grid, Offset(0f, y), Offset(plotWidth, y))
    }
    // The fallback of 1.0 covers an empty visible list or all-zero volumes, which keeps the
    // division on the volumeHeight line finite.
    val maxVolume = visible.maxOfOrNull { it.volume }?.takeIf { it > 0 } ?: 1.0
    // The candle body is 70% of the bar spacing and never thinner than 1px; a spacing of 10 gives
    // a body width of 7.
    val candleWidth = (barSpacing(spacing) * 0.7f).coerceAtLeast(1f)
    (firstVisible..lastVisible).forEach { index ->
        val bar = chartViewState(view).bars.getOrNull(index) ?: return@forEach
        val x = barX(plotWidth, rightIndex, spacing, index)
        // This skips bars lying more than one spacing beyond either edge, while bars partly
        // off-screen are still drawn.
        if (x < -barSpacing(spacing) || x > plotWidth + barSpacing(spacing)) return@forEach
        // A bar whose close equals its open counts as bullish.
        val bullish = bar.close >= bar.open
        val color = if (bullish) Up else Down
        // Volume bars rise from the plot bottom and reach at most 18% of plotHeight; half the max
        // volume with plotHeight=400 gives 36px.
        val volumeHeight = (bar.volume / maxVolume * plotHeight * 0.18).toFloat()
        drawRect(color.copy(alpha = 0.38f), Offset(x - candleWidth / 2f, plotHeight - volumeHeight), size = Size(candleWidth, volumeHeight))
        drawLine(color, Offset(x, priceToY(geometry, bar.high)), Offset(x, priceToY(geometry, bar.low)), strokeWidth = 1f)
        val openY = priceToY(geometry, bar.open)
        val closeY = priceToY(geometry, bar.close)
        // The body is forced to at least 1px tall, so a flat candle still shows as a line.
        drawRect(color, Offset(x - candleWidth / 2f, min(openY, closeY)), size = Size(candleWidth, abs(openY - closeY).coerceAtLeast(1f)))
    }
    chartViewState(view).lines.forEach { line ->
        val color = if (line.side == "Buy") Up else Down
        // Position lines are drawn solid at 2px, and other lines are dashed at 1px.
        hline(plotHeight, this, plotWidth, geometry, line.price, color, if (line.position) 2f else 1f, if (line.position) null else PathEffect.dashPathEffect(floatArrayOf(6f, 4f)))
        axisLabel(plotHeight, measurer, labelStyle, this, plotWidth, axis, geometry, precision, line.price, color, chartLineLabel(line, text))
    }
    chartViewState(view).ticket?.let { draft ->
        listOf("entryPrice", "takeProfit", "stopLoss").forEach { field ->
            draft.price(field)?.let { price ->
                val color = ticketColor(field)
                // Only ticket fields whose price is non-null get a line and a label.
                hline(plotHeight, this, plotWidth, geometry, price, color, 2f, PathEffect.dashPathEffect(floatArrayOf(2f, 3f)))
                axisLabel(plotHeight, measurer, labelStyle, this, plotWidth, axis, geometry, precision, price, color, ticketLabel(field, text))
            }
        }
    }
    chartViewState(view).selectedPrice?.let { price ->
        hline(plotHeight, this, plotWidth, geometry, price, PreviewEntry, 1f, PathEffect.dashPathEffect(floatArrayOf(2f, 3f)))
        axisLabel(plotHeight, measurer, labelStyle, this, plotWidth, axis, geometry, precision, price, PreviewEntry, text.tr("已选价格", "Selected price"))
    }
    chartViewState(view).bars.lastOrNull()?.let { bar ->
        hline(plotHeight, this, plotWidth, geometry, bar.close, palette.text.copy(alpha = 0.5f), 1f, PathEffect.dashPathEffect(floatArrayOf(2f, 4f)))
        // The last-close label carries no text, and its colour follows the direction of the final
        // bar.
        axisLabel(plotHeight, measurer, labelStyle, this, plotWidth, axis, geometry, precision, bar.close, if (bar.close >= bar.open) Up else Down)
    }
    // The preview appears only once the drag has moved and has a target price.
    chartViewState(view).drag?.takeIf { it.moved }?.targetPrice?.let { price ->
        hline(plotHeight, this, plotWidth, geometry, price, PreviewEntry, 2f, PathEffect.dashPathEffect(floatArrayOf(8f, 4f)))
        axisLabel(plotHeight, measurer, labelStyle, this, plotWidth, axis, geometry, precision, price, PreviewEntry, text.tr("（预览）", "(preview)"))
    }
    drawTimeAxis(
        chartViewState(view),
        firstVisible,
        lastVisible,
        { index: Int -> barX(plotWidth, rightIndex, spacing, index) },
        plotWidth,
        plotHeight,
        measurer,
        labelStyle,
        palette
    )
    // The guides draw only while the pointer is inside the plot and bars exist, and the label
    // converts the pointer's y back to a price.
    hoverOffset(hover)?.takeIf { it.x in 0f..plotWidth && it.y in 0f..plotHeight && chartViewState(view).bars.isNotEmpty() }?.let { point ->
        val dashed = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
        drawLine(palette.text.copy(alpha = 0.6f), Offset(point.x, 0f), Offset(point.x, plotHeight), pathEffect = dashed)
        drawLine(palette.text.copy(alpha = 0.6f), Offset(0f, point.y), Offset(plotWidth, point.y), pathEffect = dashed)
        axisLabel(plotHeight, measurer, labelStyle, this, plotWidth, axis, geometry, precision, yToPrice(geometry, point.y), palette.text)
    }
}
