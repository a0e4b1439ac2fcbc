/*
 * Builds the general settings page as a fixed sequence of cards, each drawing its body through a
 * helper that receives the card's own scope as `this`. Local desktop preferences are collected
 * from `DesktopPreferenceSession` as Compose state, so any preference change recomposes the cards
 * that read them. Engine-backed cards share one enabled flag, which is true only while connected
 * and not frozen. `PushSettingsCard` keeps a typed key and a busy flag of its own and hands them,
 * with the engine's notify data, to `pushSettingsContent`.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.SettingsEditState
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.model.Skin
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Notification and secret-store wording for the current desktop platform.
private fun platformWords(): PlatformWords = if (desktopPlatform() == "macos") PlatformWords(
    "macOS 系统通知" to "macOS notifications",
    "点击通知回到对应页面。通知不显示账户名或资金数据；系统专注模式可能抑制提示。" to
        "Click to return to the relevant page. Notifications omit account names and funds; macOS Focus settings can suppress them.",
    "macOS 钥匙串" to "the macOS Keychain"
) else PlatformWords(
    "Windows 系统通知" to "Windows notifications",
    "点击通知回到对应页面。通知不显示账户名或资金数据；系统免打扰设置可能抑制提示。" to
        "Click to return to the relevant page. Notifications omit account names and funds; Windows quiet settings can suppress them.",
    "Windows" to "Windows"
)

/**
 * The appearance and alerts cards get no enabled flag, so they stay editable while disconnected;
 * the language, sign-in and wallet cards are gated by `enabled`.
 */
@Composable
private fun GeneralSettings(state: JsonObject, text: UiText, connected: Boolean, editor: SettingsSession, edit: SettingsEditState, preferences: DesktopPreferenceSession, services: DesktopServices, invoke: suspend (EngineCommand, JsonObject) -> JsonElement, open: (SetupDialog) -> Unit, skinChoices: List<Skin>) {
    val prefs = preferences.state.collectAsState()
    val skin = LocalSkin.current
    // Any platform value other than "macos" gets the Windows wording.
    val words = platformWords()
    // Engine-backed settings are editable only while connected and not frozen.
    val enabled = connected && !flag(state, "frozen")
    WSettingsCard("palette", text.tr("外观", "Appearance")) {
        generalSettingsAppearance(skinChoices, text, skin, preferences, prefs, this)
    }
    WSettingsCard("bell", text.tr("提醒", "Alerts")) {
        generalSettingsAlerts(text, words, preferences, prefs, this)
    }
    // The push card is passed `connected` rather than `enabled` because it derives its own
    // usability from the notify state.
    PushSettingsCard(state, text, connected, services, invoke, open, words)
    WSettingsCard("language", text.tr("语言与交易上限", "Language & order limit")) {
        generalSettingsLanguage(text, edit, editor, enabled, this)
    }
    WSettingsCard("shield", text.tr("登录浏览器", "Sign-in browser")) {
        generalSettingsSignIn(text, edit, editor, enabled, this)
    }
    WSettingsCard("wallet", text.tr("盈亏与数量显示", "P&L & sizing display")) {
        generalSettingsWallet(text, edit, editor, enabled, preferences, prefs, this)
    }
    val prefError = preferences.error.collectAsState()
    // When the error has no message, an empty string is appended, so only the prefix is shown.
    generalSettingsPrefError(prefError)?.let { error ->
        WText(text.tr("桌面偏好未能保存：", "Desktop preferences could not be saved: ") + (error.message ?: ""), 12, "Error", modifier = Modifier.padding(bottom = 8.dp))
    }
}

@Composable
private fun PushSettingsCard(state: JsonObject, text: UiText, connected: Boolean, services: DesktopServices, invoke: suspend (EngineCommand, JsonObject) -> JsonElement, open: (SetupDialog) -> Unit, words: PlatformWords) {
    val notify = obj(state, "notify")
    val status = obj(notify, "status")
    // `key` and `busy` survive recomposition through `remember`, but both reset to empty and false
    // whenever the card leaves composition.
    val key = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val report = LocalReport.current
    // Encryption counts as configured whenever the engine's "encryption" text is non-empty,
    // whatever its value.
    val encrypted = notify.text("encryption").isNotEmpty()
    val hasKey = flag(notify, "hasKey")
    // `usable` also turns false while `busy` is set, so the controls stay disabled until a pending
    // action clears it.
    val usable = flag(notify, "available") && connected && !flag(state, "frozen") && !busy.value
    // With `Unit` as its key, the effect runs once each time the card enters composition.
    // `pushSettingsEffect` receives the effect scope, since `DisposableEffect` needs a disposal
    // result returned.
    DisposableEffect(Unit) {
        pushSettingsEffect(key, this)
    }
    WSettingsCard("bell", text.tr("微信推送（Server酱）", "WeChat push (Server酱)")) {
        pushSettingsContent(text, status, words, notify, encrypted, hasKey, usable, report, scope, invoke, connected, state, open, key, busy, services, this)
    }
}
