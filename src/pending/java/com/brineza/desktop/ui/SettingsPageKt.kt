/*
 * Wraps desktop content in the skin theme, picking dark or light mode from the saved preference
 * and the system setting, then passes the preferences to nested content through a static
 * composition local.
 */
@file:JvmName("SettingsPageKt")

package com.brineza.desktop.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.model.Skin

/**
 * Supplies the current desktop preferences to composables below DesktopTheme.
 */
val LocalDesktopPreferences = staticCompositionLocalOf { DesktopPreferences() }

/**
 * Wraps content in the skin theme, choosing dark or light from the preferences and the system setting.
 */
@Composable
fun DesktopTheme(preferences: DesktopPreferences, skin: Skin = LocalSkin.current, images: SkinImages = LocalSkinImages.current, content: @Composable () -> Unit) {
    // The skin decides how the preference combines with the system flag.
    val dark = skin.dark(preferences.theme, isSystemInDarkTheme())
    SkinTheme(skin, dark, images = images) {
        // Content below here reads these preferences instead of the default DesktopPreferences();
        // as a static local, a new value recomposes the whole subtree.
        CompositionLocalProvider(LocalDesktopPreferences provides preferences) {
            content()
        }
    }
}
