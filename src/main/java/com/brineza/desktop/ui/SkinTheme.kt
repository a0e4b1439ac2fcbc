/*
 * Builds the app's Material 3 theme from a skin's palette, where each palette entry maps a token
 * name to a color stored as a Long. `resolve` picks a skin from a catalog and brands it.
 * `SkinTheme` asks `Skins.palette` for the light or dark palette and sets every scheme role over
 * the stock scheme. It turns `skin.radius` into shapes and publishes the skin, images and extended
 * tokens through composition locals around `MaterialTheme`. The private helpers `c`, `optional`
 * and `b` read palette keys with a fallback key, a base-scheme color or a gradient.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.Skin
import com.brineza.desktop.model.Skins
import kotlinx.serialization.json.JsonObject

/**
 * Static locals make every reader below the provider recompose when the provided value changes, so
 * this suits values that are set once per theme.
 */
val LocalSkin = staticCompositionLocalOf { Skin() }

val LocalSkinImages = staticCompositionLocalOf<SkinImages> { SkinImages.None }

/**
 * Extended tokens for roles Material 3 does not model, resolved per skin.
 */
val LocalAppColors = staticCompositionLocalOf { appColors(Skin(), true) }

/**
 * The catalog list is fetched once. `preferredId` runs inside the lambda, so it is evaluated for
 * each skin that `find` checks.
 */
fun SkinCatalog.resolve(saved: String, deployment: JsonObject): Skin {
    val skins = available()
    // If no skin has the preferred id, "island" is tried, then a default `Skin()`. Whichever is
    // chosen, it always goes through `Skins.branded` with the deployment data.
    val chosen = skins.find { it.id == Skins.preferredId(saved, deployment) }
        ?: skins.find { it.id == "island" }
        ?: Skin()
    return Skins.branded(chosen, deployment)
}

/** The same choice in call form, `resolve(catalog, saved, deployment)`, as Main and Workspace write it. */
@JvmName("resolveIn")
fun resolve(catalog: SkinCatalog, saved: String, deployment: JsonObject): Skin = catalog.resolve(saved, deployment)

/** The extended tokens for a skin/mode, taken straight from the palette and its gradients. */
fun appColors(skin: Skin, dark: Boolean): AppColors {

    // Each `b` call gives a gradient key, then solid keys. For example, `cardBackground` uses the
    // `CardBackground` gradient if the skin has one. Otherwise it is a solid `SurfaceLowest`,
    // because the second key defaults to the first. `sidebarBackground` instead tries a palette
    // `SidebarBackground` color before `SurfaceLow`.
    val palette = Skins.palette(skin, dark)
    return AppColors(
        success = palette.c("Success"),
        successContainer = palette.c("SuccessContainer"),
        onSuccessContainer = palette.c("OnSuccessContainer"),
        warning = palette.c("Warning"),
        warningContainer = palette.c("WarningContainer"),
        onWarningContainer = palette.c("OnWarningContainer"),
        card = palette.b(skin, "CardBackground", "SurfaceLowest"),
        cardBorder = palette.c("CardBorder", "OutlineVariant"),
        sidebar =
        palette.b(skin, "SidebarBackground", "SidebarBackground", "SurfaceLow"),
        navActive =
        palette.b(skin, "NavActiveBackground", "NavActiveBackground", "PrimaryContainer"),
        navActiveForeground = palette.c("NavActiveForeground", "OnPrimaryContainer"),
        window = palette.c("Surface"),
        danger = palette.b(skin, "ButtonDangerBackground", "ErrorContainer"),
        dangerForeground = palette.c("ButtonDangerForeground", "OnErrorContainer"),
        tonal = palette.b(skin, "ButtonTonalBackground", "PrimaryContainer"),
        tonalForeground = palette.c("ButtonTonalForeground", "OnPrimaryContainer"),
        primaryButton = palette.b(skin, "ButtonPrimaryBackground", "Primary"),
        primaryButtonForeground = palette.c("ButtonPrimaryForeground", "OnPrimary"),
    )
}

/**
 * Wraps [content] in a MaterialTheme built from [skin]'s palette for [dark] mode.
 *
 * Every Material role is set explicitly from the palette on top of the stock light or dark scheme.
 */
@Composable
fun SkinTheme(skin: Skin, dark: Boolean, images: SkinImages, content: @Composable () -> Unit) {
    // Read once here; `appColors` below reads the palette again for the same skin and mode.
    val p = Skins.palette(skin, dark)
    // Only roles that are not overwritten in the copy below keep these stock values.
    val base = if (dark) darkColorScheme() else lightColorScheme()

    // Required keys come from the palette (or a named fallback key); only the optional ones fall
    // back to the base scheme's own value.
    val primary = p.c("Primary")
    // `c` throws a `NoSuchElementException` from `getValue` when neither the key nor its fallback
    // key is in the palette, so every key here must be present.
    val onPrimary = p.c("OnPrimary")
    val primaryContainer = p.c("PrimaryContainer")
    val onPrimaryContainer = p.c("OnPrimaryContainer")

    // A palette without secondary tokens reuses `OnSurfaceVariant` for `secondary` and `Surface`
    // for its content color.
    val secondary = p.c("Secondary", "OnSurfaceVariant")
    val onSecondary = p.c("OnSecondary", "Surface")
    val secondaryContainer = p.c("SecondaryContainer")
    val onSecondaryContainer = p.c("OnSecondaryContainer")

    // Tertiary roles borrow the warning tokens when the palette has no tertiary entries.
    val tertiary = p.c("Tertiary", "Warning")
    val onTertiary = p.optional("OnTertiary", base.onTertiary)
    val tertiaryContainer = p.c("TertiaryContainer", "WarningContainer")
    val onTertiaryContainer = p.c("OnTertiaryContainer", "OnWarningContainer")

    // `background` and `surface` share one token, as do their content colors, so screens and
    // surfaces render the same.
    val background = p.c("Surface")
    val onBackground = p.c("OnSurface")
    val surface = p.c("Surface")
    val onSurface = p.c("OnSurface")
    val surfaceVariant = p.c("SurfaceVariant", "SurfaceHigh")
    val onSurfaceVariant = p.c("OnSurfaceVariant")

    // The surface-container family gets its own values from the palette.
    val surfaceLowest = p.c("SurfaceContainerLowest", "SurfaceLowest")
    // `SurfaceLow`, `SurfaceHigh` and `SurfaceHighest` have no fallback key, so a palette must
    // define them.
    val surfaceLow = p.c("SurfaceLow")
    val surfaceContainer = p.c("SurfaceContainer", "SurfaceLowest")
    val surfaceHigh = p.c("SurfaceHigh")
    val surfaceHighest = p.c("SurfaceHighest")
    // `SurfaceDim` and `SurfaceBright` are optional and keep the stock scheme's colors when
    // missing.
    val surfaceDim = p.optional("SurfaceDim", base.surfaceDim)
    val surfaceBright = p.optional("SurfaceBright", base.surfaceBright)

    // `surfaceTint` follows `primary`, so tonal elevation tints with the skin's primary color.
    val scheme = base.copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        inversePrimary = p.optional("InversePrimary", base.inversePrimary),

        secondary = secondary,
        onSecondary = onSecondary,
        secondaryContainer = secondaryContainer,
        onSecondaryContainer = onSecondaryContainer,

        tertiary = tertiary,
        onTertiary = onTertiary,
        tertiaryContainer = tertiaryContainer,
        onTertiaryContainer = onTertiaryContainer,

        background = background,
        onBackground = onBackground,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = onSurfaceVariant,
        surfaceTint = primary,
        inverseSurface = p.optional("InverseSurface", base.inverseSurface),
        inverseOnSurface = p.optional("InverseOnSurface", base.inverseOnSurface),

        error = p.c("Error"),
        onError = p.c("OnError"),
        errorContainer = p.c("ErrorContainer"),
        onErrorContainer = p.c("OnErrorContainer"),

        outline = p.c("Outline"),
        outlineVariant = p.c("OutlineVariant"),

        surfaceBright = surfaceBright,
        surfaceDim = surfaceDim,
        surfaceContainer = surfaceContainer,
        surfaceContainerHigh = surfaceHigh,
        surfaceContainerHighest = surfaceHighest,
        surfaceContainerLow = surfaceLow,
        surfaceContainerLowest = surfaceLowest,
    )

    // Radius values are doubles keyed by `card`, `button` and `input`. A missing entry defaults to
    // 16, 12 or 8 dp.
    val r = skin.radius
    val card = (r["card"] ?: 16.0).toFloat().dp
    val button = (r["button"] ?: 12.0).toFloat().dp
    val input = (r["input"] ?: 8.0).toFloat().dp

    // Skins flagged `md3` keep Material's stock shapes and ignore `skin.radius` entirely.
    val shapes = if (skin.md3) {
        Shapes()
    } else {
        // With the default input radius of 8, `extraSmall` gets 4 dp corners and `small` gets 8
        // dp. `large` and `extraLarge` both use the card radius.
        Shapes(
            extraSmall = RoundedCornerShape(input / 2),
            small = RoundedCornerShape(input),
            medium = RoundedCornerShape(button),

            large = RoundedCornerShape(card),
            extraLarge = RoundedCornerShape(card),
        )
    }

    // The locals wrap `MaterialTheme`, so `content` can read the skin, its images and the extended
    // tokens alongside the Material theme.
    CompositionLocalProvider(
        LocalSkin provides skin,
        LocalSkinImages provides images,
        LocalAppColors provides appColors(skin, dark),
    ) {
        MaterialTheme(colorScheme = scheme, shapes = shapes, content = content)
    }
}

/**
 * The key is tried first, then the fallback key. For example, `c("Secondary", "OnSurfaceVariant")`
 * uses `OnSurfaceVariant` only when `Secondary` is absent.
 */
private fun Map<String, Long>.c(key: String, fallback: String = key): Color =
    Color(this[key] ?: getValue(fallback))

/**
 * Looks up an optional token key, falling back to a value from the base scheme, which the
 * palette maps cannot express. Missing keys land on that baseline instead of crashing.
 */
private fun Map<String, Long>.optional(key: String, default: Color): Color =
    this[key]?.let { Color(it) } ?: default

/**
 * `key` names a gradient in `skin.gradients`, not a palette entry. The solid fallback goes through
 * `c`, so both solid keys may be palette names.
 */
private fun Map<String, Long>.b(
    skin: Skin,
    key: String,
    solidFallback: String,
    solidFallbackKey: String = solidFallback,
): Brush {
    // When present, the stops are spread evenly from top to bottom as a vertical gradient.
    val stops = skin.gradients[key]
    return if (stops != null) Brush.verticalGradient(stops.map { Color(it) })
    else SolidColor(c(solidFallback, solidFallbackKey))
}
