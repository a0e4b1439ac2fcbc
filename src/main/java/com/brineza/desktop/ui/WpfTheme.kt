/*
 * Holds a theme's color and brush tables, corner radii and density flag, and derives sizes from
 * them. Lookups fall back instead of returning null. The md3 flag routes text roles, column widths
 * and corners through Md3. wpfTheme builds one from a skin: its palette for the mode, with the
 * component keys that the palette lacks filled from their roles as Skins.componentColors takes
 * them for md3, its gradients as brushes and its radius entries as corners.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.Skin
import com.brineza.desktop.model.Skins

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

    val disabledContent: Color get() = c("OnSurface").copy(alpha = Md3.DisabledContent)
}

/** The legacy line height for a text size: half as much again plus 2, so 12 gives 20 and 14 gives 23. */
fun wpfLineHeight(size: Int): Int = size * 3 / 2 + 2

/**
 * The theme of [skin] in [dark] mode. A palette key the kit reads gets its default only when the
 * palette lacks it, so md3 skins, whose palette md3Kit already filled, keep their own values.
 */
fun wpfTheme(skin: Skin, dark: Boolean, compact: Boolean): WpfTheme {
    val palette = Skins.palette(skin, dark)
    val r = skin.radius
    val button = (r["button"] ?: 12.0).toFloat().dp
    return WpfTheme(
        colors = (kitDefaults(palette) + palette).mapValues { Color(it.value) },
        brushes = skin.gradients.mapValues { (_, stops) -> Brush.verticalGradient(stops.map { Color(it) }) },
        cardRadius = (r["card"] ?: 16.0).toFloat().dp,
        buttonRadius = button,
        inputRadius = (r["input"] ?: 8.0).toFloat().dp,
        compact = compact,
        md3 = skin.md3,
        chipRadius = r["chip"]?.toFloat()?.dp ?: button,
        tooltipRadius = (r["tooltip"] ?: 8.0).toFloat().dp,
        dialogRadius = (r["dialog"] ?: 0.0).toFloat().dp,
    )
}

/**
 * The component keys of Skins.componentColors, taken from the roles of [p]. Roles the base
 * palettes lack stand in as SkinTheme reads them (SurfaceContainer as SurfaceLowest), the inverse
 * pair as OnSurface and Surface; the button fills componentColors leaves out take the roles
 * appColors gives them, the accent fill the tertiary role or else the primary one.
 */
private fun kitDefaults(p: Map<String, Long>): Map<String, Long> {
    val roles = mapOf(
        "SurfaceContainer" to p.getValue("SurfaceLowest"),
        "InverseSurface" to p.getValue("OnSurface"),
        "InverseOnSurface" to p.getValue("Surface"),
    ) + p
    return Skins.componentColors(roles) + mapOf(
        "ButtonPrimaryBackground" to roles.getValue("Primary"),
        "ButtonPrimaryForeground" to roles.getValue("OnPrimary"),
        "ButtonAccentBackground" to (roles["Tertiary"] ?: roles.getValue("Primary")),
        "ButtonAccentForeground" to (roles["OnTertiary"] ?: roles.getValue("OnPrimary")),
        "ButtonDangerBackground" to roles.getValue("ErrorContainer"),
        "ButtonDangerForeground" to roles.getValue("OnErrorContainer"),
    )
}
