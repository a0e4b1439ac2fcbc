/*
 * Builds the general-settings controls, each pairing a widget with a change handler. Current
 * values are read through generalSettingsPrefs from the preferences state. Theme and density
 * changes send a one-key JSON object to DesktopPreferenceSession.update. Boolean switches pass a
 * key name to generalSettingsLocal. Language and quantity changes go to a SettingsSession editor
 * instead of the preference session.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.model.Skin
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The selected value is the skin's id, and each choice keeps a skin id with a label from text.tr,
 * given the Chinese name first and the English name second. Selection goes to
 * generalSettingsSkinChanged.
 */
@Composable
private fun generalSettingsSkin(
    skin: Skin,
    skinChoices: List<Skin>,
    preferences: DesktopPreferenceSession,
    text: UiText,
) = WCombo(skin.id, skinChoices.map { Choice(it.id, text.tr(it.nameZh, it.nameEn)) }, { generalSettingsSkinChanged(preferences, it) }, Modifier.fillMaxWidth(), testTag = "settings-skin", label = text.tr("皮肤", "Skin"))

/**
 * The object holds only the theme key, so no other preference is sent. If the combo hands back
 * "dark", the update carries {"theme":"dark"}.
 */
private fun generalSettingsThemeChanged(preferences: DesktopPreferenceSession, it: String) { preferences.update(buildJsonObject { put("theme", it) }) }

/**
 * Offers three fixed ids: auto, light and dark. The current value comes from the theme field of
 * generalSettingsPrefs(prefs).
 */
@Composable
private fun generalSettingsTheme(text: UiText, preferences: DesktopPreferenceSession, prefs: State<DesktopPreferences>) = WCombo(generalSettingsPrefs(prefs).theme, listOf(Choice("auto", text.tr("跟随系统", "System")), Choice("light", text.tr("浅色", "Light")), Choice("dark", text.tr("深色", "Dark"))), { generalSettingsThemeChanged(preferences, it) }, Modifier.fillMaxWidth(), testTag = "settings-theme", label = text.tr("明暗主题", "Color theme"))

/**
 * Follows the theme pattern with the density key. For example, "compact" becomes
 * {"density":"compact"}.
 */
private fun generalSettingsDensityChanged(preferences: DesktopPreferenceSession, it: String) { preferences.update(buildJsonObject { put("density", it) }) }

@Composable
private fun generalSettingsDensity(text: UiText, preferences: DesktopPreferenceSession, prefs: State<DesktopPreferences>) = WCombo(generalSettingsPrefs(prefs).density, listOf(Choice("auto", text.tr("跟随窗口", "Follow window")), Choice("comfortable", text.tr("舒适", "Comfortable")), Choice("compact", text.tr("紧凑", "Compact"))), { generalSettingsDensityChanged(preferences, it) }, Modifier.fillMaxWidth(), testTag = "settings-density", label = text.tr("显示密度", "Display density"))

/**
 * Unlike theme and density, no JSON is built here; the key name and the new boolean go to
 * generalSettingsLocal.
 */
private fun generalSettingsSidebarChanged(preferences: DesktopPreferenceSession, it: Boolean) = generalSettingsLocal(preferences, "sidebarCollapsed", it)

@Composable
private fun generalSettingsSidebar(preferences: DesktopPreferenceSession, text: UiText, prefs: State<DesktopPreferences>) = WSwitch(generalSettingsPrefs(prefs).sidebarCollapsed, { generalSettingsSidebarChanged(preferences, it) }, testTag = "settings-sidebar", label = text.tr("收起侧边栏", "Collapse sidebar"))

private fun generalSettingsSoundChanged(preferences: DesktopPreferenceSession, it: Boolean) = generalSettingsLocal(preferences, "soundAlerts", it)

@Composable
private fun generalSettingsSound(preferences: DesktopPreferenceSession, text: UiText, prefs: State<DesktopPreferences>) = WSwitch(generalSettingsPrefs(prefs).soundAlerts, { generalSettingsSoundChanged(preferences, it) }, testTag = "settings-sound", label = text.tr("声音提醒", "Sound alerts"))

private fun generalSettingsSystemChanged(preferences: DesktopPreferenceSession, it: Boolean) = generalSettingsLocal(preferences, "systemAlerts", it)

/**
 * The label comes from the words.notifications pair, with first in the Chinese slot and second in
 * the English slot of text.tr.
 */
@Composable
private fun generalSettingsSystem(preferences: DesktopPreferenceSession, text: UiText, words: PlatformWords, prefs: State<DesktopPreferences>) = WSwitch(generalSettingsPrefs(prefs).systemAlerts, { generalSettingsSystemChanged(preferences, it) }, testTag = "settings-system-alerts", label = text.tr(words.notifications.first, words.notifications.second))

/**
 * The language is not sent to the preference session; it is queued on the editor under "language"
 * as a JSON string primitive.
 */
private fun generalSettingsLanguageChanged(editor: SettingsSession, it: String) = editor.queue("language", JsonPrimitive(it))

// Quantity input is ignored once it grows past four characters.
private fun generalSettingsQuantityChanged(editor: SettingsSession, it: String) { if (it.length <= 4) editor.quantityChanged(it) }
