/*
 * Wraps desktop content in the skin theme, picking dark or light mode from the saved preference
 * and the system setting, then passes the preferences to nested content through a static
 * composition local. DesktopTheme also turns an "auto" density into a concrete one from the
 * window size, builds the kit theme for the skin and mode and publishes it through LocalWpf,
 * together with a default text style, for everything inside content to read.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.model.Skin
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Static local filled by DesktopTheme with the density-resolved preferences. Code that reads it
 * outside DesktopTheme gets a default DesktopPreferences() instead of an error.
 */
internal val LocalDesktopPreferences = staticCompositionLocalOf { DesktopPreferences() }

/**
 * Wraps content in the skin theme, choosing dark or light from the preferences and the system setting.
 * The remember below keeps the wpf theme cached until the skin, the dark mode or the resolved
 * density changes, so a resize that keeps the same density does not rebuild it.
 */
@Composable
internal fun DesktopTheme(preferences: DesktopPreferences, skin: Skin = LocalSkin.current, images: SkinImages = LocalSkinImages.current, content: @Composable () -> Unit) {
    // The skin decides how the preference combines with the system flag.
    val dark = skin.dark(preferences.theme, isSystemInDarkTheme())
    SkinTheme(skin, dark, images = images) {
        // BoxWithConstraints exposes maxWidth and maxHeight, which the auto-density decision below
        // needs.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // "auto" density picks comfortable only when the window is both tall and wide enough.
            val effective = if (preferences.density == "auto") preferences.patched(buildJsonObject {
                // For example, a 1300×800 dp window gives comfortable, while 1100×800 or 1300×700
                // gives compact. The result is applied as a patch, so a density of "auto" never
                // reaches the descendants.
                put("density", if (maxHeight >= 760.dp && maxWidth >= 1200.dp) "comfortable" else "compact")
            }) else preferences
            val wpf = remember(skin, dark, effective.density) { wpfTheme(skin, dark, effective.density == "compact") }
            // LocalContentColor and the default TextStyle both take the skin's "OnSurface" colour,
            // so text without an explicit colour matches the skin. Top alignment and Trim.None
            // keep the line height untrimmed. Content below here reads these preferences instead
            // of the default DesktopPreferences(); as a static local, a new value recomposes the
            // whole subtree.
            CompositionLocalProvider(
                LocalDesktopPreferences provides effective,
                LocalWpf provides wpf,
                LocalContentColor provides wpf.c("OnSurface"),
                LocalTextStyle provides TextStyle(
                    color = wpf.c("OnSurface"),
                    fontSize = 14.sp,
                    fontFamily = platformUiFontFamily(),
                    platformStyle = platformTextStyle(),
                    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Top, LineHeightStyle.Trim.None),
                ),
                content = content,
            )
        }
    }
}
