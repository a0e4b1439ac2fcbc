/*
 * Wraps the plot width, right index and spacing as an Int-to-Float function that forwards each
 * index to x.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState

private class TradingChartViewXFunction(
    private val plotWidth: Float,
    private val rightIndex: MutableState<Float>,
    private val spacing: MutableState<Float>,
) : (Int) -> Float {
    override fun invoke(index: Int): Float = x(plotWidth, rightIndex, spacing, index)
}
