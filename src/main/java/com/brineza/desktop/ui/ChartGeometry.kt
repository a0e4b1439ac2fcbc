/*
 * Converts between price and vertical plot position, with higher prices drawn nearer the top.
 */
package com.brineza.desktop.ui

/**
 * Pixel size of the plot area, excluding the axes, plus the price range being shown.
 * TradingChartView builds it with top at 12% and span at 64% of the plot height.
 */
internal class ChartGeometry(
    val plotWidth: Float,
    val plotHeight: Float,
    val top: Float,
    val span: Float,
    val low: Double,
    val high: Double
) {
    /**
     * With top 0, span 100, low 10 and high 20, price 15 gives y 50, and price(50f) returns 15.
     */
    fun y(price: Double): Float =
        (top + (high - price) / (high - low) * span).toFloat()

    fun price(y: Float): Double =
        high - ((y - top) / span) * (high - low)
}
