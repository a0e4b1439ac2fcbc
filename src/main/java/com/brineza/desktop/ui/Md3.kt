/*
 * Holds Material 3 design values as constants and lookup functions that components read directly.
 * The focus-ring modifier draws an outline grown by the offset plus half the stroke, so the ring
 * sits outside the element. The corner and type functions snap any input onto fixed stops through
 * ordered threshold checks, where the first matching branch wins. Nothing here is mutable, so the
 * order of calls never matters.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The Material 3 spec as values: one type table, one shape ladder, one
 *  focus ring and the elevation levels the components draw from. */
object Md3 {

    // Elevation levels 2 and 3.
    val Level2 = 3.dp
    val Level3 = 6.dp

    /** The spec's disabled opacity pair: content and container alphas. */
    const val DisabledContent = 0.38f
    const val DisabledContainer = 0.12f

    /**
     * These two values are private, so only focusRing reads them.
     */
    private val FocusRingWidth = 3.dp
    private val FocusRingOffset = 2.dp

    /** An outset ring, 3 dp wide and 2 dp off the element, following its shape. */
    fun Modifier.focusRing(color: Color, shape: Shape): Modifier =
        this.drawBehind {
            // Half the stroke width is added because a stroke is centred on its path. With a 2 dp
            // offset and a 3 dp width, the path sits 3.5 dp out and the ring's inner edge sits
            // exactly 2 dp from the element.
            val inset = FocusRingOffset.toPx() + FocusRingWidth.toPx() / 2f
            val outline = shape.createOutline(
                Size(size.width + 2 * inset, size.height + 2 * inset),
                layoutDirection,
                this
            )
            // The origin in drawBehind is the element's top-left corner, so shifting back by the
            // inset centres the enlarged outline on the element.
            translate(-inset, -inset) {
                drawOutline(outline, color, style = Stroke(FocusRingWidth.toPx()))
            }
        }

    /** The shape ladder: snaps a radius to one of the corner stops. */
    fun corner(radius: Dp): Dp = when {
        // Bounds are checked in rising order, and a radius takes the first stop whose bound it
        // meets: 6 dp snaps to 8 dp, 21 dp to 28 dp, and zero or negative gives square corners.
        radius <= 0.dp -> 0.dp
        radius <= 5.dp -> 4.dp
        radius <= 9.dp -> 8.dp
        radius <= 13.dp -> 12.dp
        radius <= 20.dp -> 16.dp
        else -> 28.dp
    }

    /** The type table as (size, line-height, weight, tracking). The title
     *  and headline stops keep the default tracking. */
    private val LabelSmall = TextRole(11, 16, FontWeight.Medium, 0.5.sp)
    private val LabelMedium = TextRole(12, 16, FontWeight.Medium, 0.5.sp)
    private val LabelLarge = TextRole(14, 20, FontWeight.Medium, 0.1.sp)
    private val BodySmall = TextRole(12, 16, FontWeight.Normal, 0.4.sp)
    private val BodyMedium = TextRole(14, 20, FontWeight.Normal, 0.25.sp)
    private val BodyLarge = TextRole(16, 24, FontWeight.Normal, 0.5.sp)
    private val TitleMedium = TextRole(16, 24, FontWeight.Medium, 0.15.sp)
    private val TitleLarge = TextRole(22, 28, FontWeight.Normal)
    private val HeadlineSmall = TextRole(24, 32, FontWeight.Normal)
    private val HeadlineMedium = TextRole(28, 36, FontWeight.Normal)

    /** Pick the type-system row that owns a spec text size and weight. */
    fun type(size: Int, weight: FontWeight): TextRole {
        // Medium and heavier weights count as emphasized, and this only decides the row for sizes
        // 12 to 17.
        val emphasized = weight >= FontWeight.Medium
        return when {
            // Examples: size 14 in Bold gives LabelLarge, 15 in Normal gives BodyLarge, and
            // anything above 26 gives HeadlineMedium.
            size <= 11 -> LabelSmall
            size == 12 -> if (emphasized) LabelMedium else BodySmall
            size <= 14 -> if (emphasized) LabelLarge else BodyMedium
            size <= 17 -> if (emphasized) TitleMedium else BodyLarge
            size <= 22 -> TitleLarge
            size <= 26 -> HeadlineSmall
            else -> HeadlineMedium
        }
    }
}
