/*
 * Places exactly two children side by side at fixed widths, the row spanning the incoming maximum
 * width.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** 3:2 双卡行：左卡占五分之三宽度减去间距，右卡占余下宽度，行高取两卡中较高者。 */
internal object CardPairMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val gap = 12.dp.roundToPx()
        val width = constraints.maxWidth
        // With width 500px and gap 12px, left gets 288 and right 200, placed at x 300, leaving
        // 12px between them.
        val leftWidth = (width * 3 / 5) - gap
        val rightWidth = width - leftWidth - gap
        // Needs at least two children; any others are never measured or placed.
        val left = measurables[0].measure(Constraints.fixedWidth(leftWidth))
        val right = measurables[1].measure(Constraints.fixedWidth(rightWidth))
        return layout(width, maxOf(left.height, right.height)) {
            left.place(0, 0)
            right.place(width - rightWidth, 0)
        }
    }
}
