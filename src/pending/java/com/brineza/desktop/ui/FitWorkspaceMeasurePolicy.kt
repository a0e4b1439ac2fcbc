/*
 * Stacks children in one column at the parent's maximum width. Children without a positive weight
 * are measured first. The viewport height they leave is split among weighted children by weight,
 * and each weighted child keeps at least minimum or its own floor. Children are then placed top to
 * bottom in their given order.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.max

class FitWorkspaceMeasurePolicy(
    private val viewport: Int,
    private val minimum: Int,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        children: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val width = constraints.maxWidth

        // A child is weighted only when its weight is above zero; missing FitData counts as zero.
        val weightedGroup = children.filter { child ->
            val fit = child.data
            fit?.weight ?: 0f > 0f
        }
        val fixedGroup = children - weightedGroup.toSet()

        val fixedPlaceable = fixedGroup.associateWith { child ->
            child.measure(Constraints(maxWidth = width))
        }

        val totalWeight = weightedGroup.sumOf { child ->
            val fit = child.data
            fit!!.weight.toDouble()
        }.takeIf { sum ->
            sum > 0.0
        } ?: 1.0

        // Goes negative when fixed children are taller than viewport, and the max below then wins.
        val grossHeight = viewport - fixedPlaceable.values.sumOf { weighted -> weighted.height }

        fun floorOf(child: Measurable): Int {
            val fit = child.data
            // The floor gets the width in Dp; with no floor the result is 0 px.
            return fit!!.floor?.invoke(width.toDp())?.roundToPx() ?: 0
        }

        // Weighted children share what the fixed ones leave, but never less than their floors combined.
        val stableHeight = max(
            grossHeight,
            weightedGroup.sumOf { child ->
                max(minimum, floorOf(child))
            },
        )

        val weightedPlaceable = weightedGroup.associateWith { child ->
            val floor = floorOf(child)
            val fit = child.data
            // With stableHeight 600, weights 1 and 2 and totalWeight 3, the shares are 200 and 400
            // before the floor check.
            val share = (stableHeight * fit!!.weight / totalWeight).toInt()
                .coerceAtLeast(max(minimum, floor))

            // With fill the child gets exactly share px; otherwise it may be shorter.
            child.measure(
                if (fit.fill) Constraints.fixed(width, share)
                else Constraints(0, width, 0, share),
            )
        }

        // Every child sits in exactly one map, so the lookup keeps the original order.
        val ordered = children.map { child -> child to (fixedPlaceable[child] ?: weightedPlaceable.getValue(child)) }
        // Can exceed viewport when floors win.
        val height = ordered.sumOf { group -> group.second.height }

        return layout(width, height) {
            var top = 0
            ordered.forEach { group ->
                val child = group.first
                val placeable = group.second

                val fit = child.data
                // With no align the child sits at x = 0.
                val align = fit?.align?.align(placeable.width, width, layoutDirection) ?: 0
                placeable.place(align, top)
                top += placeable.height
            }
        }
    }

    private val Measurable.data: FitData?
        get() = parentData as? FitData
}
