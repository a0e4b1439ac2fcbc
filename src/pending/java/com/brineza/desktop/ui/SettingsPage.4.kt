/*
 * Builds parts of the desktop app's settings screen (DesktopTheme now stands in DesktopTheme.kt;
 * updateInstalledText and aboutText in SettingsPage.kt). What is left is a variant of SettingsPage
 * written against another editor and call shape (editor.edit, invoke(String, JsonObject, callback),
 * open(String), skins as strings). SettingsPage keeps
 * the selected tab and flushes the SettingsSession's pending edits on every tab change and when
 * the page leaves composition. GeneralSettings writes skin choices back as preference patches.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.model.Skin
import com.brineza.desktop.platform.DesktopServices
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun ColumnScope.SettingsPage(
    state: JsonObject,
    text: UiText,
    connected: Boolean,
    editor: SettingsSession,
    preferences: DesktopPreferenceSession,
    services: DesktopServices,
    invoke: (String, JsonObject, (JsonObject) -> Unit) -> Unit,
    open: (String) -> Unit,
    skinChoices: List<String> = emptyList(),
) {
    // A plain remember, so the tab goes back to "accounts" whenever the page re-enters
    // composition.
    var tab by remember { mutableStateOf("accounts") }
    val edit by editor.edit.collectAsState()
    // Keyed on editor. When the page is disposed, or a different editor is passed in, the old
    // editor's pending edits are flushed so they are not lost.
    DisposableEffect(editor) { onDispose { editor.flushOnLeave() } }
    // Switching tabs saves pending edits of the page being left.
    val onTab: (String) -> Unit = remember(editor) {
        { next: String ->
            tab = next
            // This runs inside the click callback rather than in composition, so it saves once per
            // tab change.
            editor.flushOnLeave()
        }
    }
}

/**
 * General preferences section. Choosing a skin goes straight to the preference session and is not
 * saved through the settings editor.
 */
@Composable
private fun GeneralSettings(preferences: DesktopPreferenceSession) {
    // The patch carries only the "skin" key, holding the chosen skin identifier.
    val selectSkin: (String) -> Unit = { preferences.update(buildJsonObject { put("skin", it) }) }
}
