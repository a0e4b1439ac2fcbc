/*
 * Holds a theme's color and brush tables, corner radii and density flag, and derives sizes from
 * them. Lookups fall back instead of returning null. The md3 flag routes text roles, column widths
 * and corners through Md3.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Immutable
class WpfTheme(
    val colors: Map<String, Color>,
    val brushes: Map<String, Brush>,
    val cardRadius: Dp,
    val buttonRadius: Dp,
    val inputRadius: Dp,
    val compact: Boolean,
    val md3: Boolean = false,
    val chipRadius: Dp = buttonRadius,
    val tooltipRadius: Dp = 8.dp,
    val dialogRadius: Dp = 0.dp,
) {
    /**
     * Missing keys fall back to OnSurface, and getValue throws if OnSurface itself is absent, so
     * every colors map must contain it.
     */
    fun c(key: String): Color = colors[key] ?: colors.getValue("OnSurface")

    /**
     * Without a brush entry, a solid brush of the same-keyed color is used, which may itself fall
     * back to OnSurface.
     */
    fun b(key: String): Brush = brushes[key] ?: SolidColor(c(key))

    /**
     * Compact mode shrinks each height, e.g. controls go from 40 to 36 dp.
     */
    val controlHeight: Dp get() = if (compact) 36.dp else 40.dp

    val navigationHeight: Dp get() = if (compact) 42.dp else 46.dp

    val tableRowHeight: Dp get() = if (compact) 36.dp else 46.dp

    val boardRowHeight: Dp get() = if (compact) 60.dp else 72.dp

    // Under MD3 the type scale comes from Md3; otherwise the legacy line height is used.
    fun role(size: Int, weight: FontWeight = FontWeight.Normal): TextRole =
        if (md3) Md3.type(size, weight) else TextRole(size, wpfLineHeight(size), weight)

    // Column widths scale by 1.12 under MD3.
    fun column(width: Int): Int = if (md3) (width * 1.12f).toInt() else width

    // Under MD3 corners come from Md3 instead of the given radius.
    fun corner(radius: Dp): Dp = if (md3) Md3.corner(radius) else radius

    val disabledContent: Color get() = c("OnSurface").copy(alpha = 0.38f)
}
