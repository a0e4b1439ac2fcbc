/*
 * Renders the general settings section: display language, per-order contract limit, sign-in
 * browser and quick-panel toggles. Most controls read from the edit state and stage changes
 * through the settings session by key, so they follow its pending edits. The hide-sizing switch is
 * the exception: it reads the collected preference state and writes to the local preference
 * session. The `enabled` flag gates every engine-backed control, but it is not passed to the local
 * switch.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.model.SettingsEditState
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
private fun GeneralSettings(
    edit: SettingsEditState,
    text: UiText,
    editor: SettingsSession,
    enabled: Boolean,
    preferences: DesktopPreferenceSession,
    density: DesktopDensity,
) {
    // Until the preference flow emits, this shows a default `DesktopPreferences()`, and it
    // recomposes whenever the flow emits again.
    val prefs by preferences.state.collectAsState(initial = DesktopPreferences())

    // Desktop-only flags are written to the local preference store instead of the engine settings.
    fun local(key: String, value: Boolean) {
        // Sends a single-key object, for example `{"hideSizing": true}`, rather than the whole
        // preference set.
        preferences.update(buildJsonObject { put(key, value) })
    }

    SettingCardGroup(text.tr("通用 / 参数", "General / Parameters"), modifier = Modifier.fillMaxWidth()) {
        WFormField(text.tr("界面语言", "Display language")) {
            // Language reads `edit.choice` directly, while the other engine controls read values
            // out of `edit.effective`.
            WCombo(
                current = edit.choice,
                options = listOf(Choice("auto", text.tr("跟随系统", "System")), Choice("zh", "简体中文"), Choice("en", "English")),
                onSelect = remember(editor) { { editor.queue("choice", JsonPrimitive(it)) } },
                width = Modifier.fillMaxWidth(),
                enabled = enabled,
                tag = "settings-language",
                label = text.tr("界面语言", "Display language"),
            )
        }
        WFormField(text.tr("每单最多合约数", "Maximum contracts per order")) {
            // Raw text goes through `stageQuantity` rather than a generic `queue` call, so the
            // session decides how to handle non-numeric input.
            WTextBox(edit.quantity, remember(editor) { { editor.stageQuantity(it) } }, Modifier.fillMaxWidth(), enabled, tag = "settings-quantity", placeholder = text.tr("每单最多合约数", "Maximum contracts per order"))
        }
    }

    SettingCardGroupTitle(text.tr("登录窗口设置", "Sign-in window"))
    WCard(Modifier.fillMaxWidth()) {
        WFormField(text.tr("登录窗口使用的浏览器", "Browser for sign-in windows")) {
            WCombo(
                current = text(edit.effective, "browser").ifEmpty { "auto" },
                options = listOf(Choice("auto", text.tr("自动", "Automatic")), Choice("edge", "Microsoft Edge"), Choice("chrome", "Google Chrome")),
                onSelect = remember(editor) { { editor.queue("browser", JsonPrimitive(it)) } },
                width = Modifier.fillMaxWidth(),
                enabled = enabled,
                tag = "settings-browser",
                label = text.tr("登录窗口使用的浏览器", "Browser for sign-in windows"),
            )
        }
    }

    SettingCardGroupTitle(text.tr("通用 / 浮窗设置", "General / Quick panel"))
    WCard(Modifier.fillMaxWidth()) {
        WFormField(text.tr("今日盈亏", "Day P&L")) {
            WSwitch(
                checked = flag(edit.effective, "dayPnl"),
                onCheckedChange = remember(editor) { { editor.queue("dayPnl", JsonPrimitive(it)) } },
                enabled = enabled,
                tag = "settings-day-pnl",
                label = text.tr("今日盈亏", "Day P&L"),
            )
        }
        WFormField(text.tr("总盈亏", "Total P&L")) {
            WSwitch(
                checked = flag(edit.effective, "totalPnl"),
                onCheckedChange = remember(editor) { { editor.queue("totalPnl", JsonPrimitive(it)) } },
                enabled = enabled,
                tag = "settings-total-pnl",
                label = text.tr("总盈亏", "Total P&L"),
            )
        }
        WFormField(text.tr("隐藏默认倍数和上限", "Hide default sizing")) {
            WSwitch(
                checked = prefs.hideSizing,
                onCheckedChange = remember(preferences) { { local("hideSizing", it) } },
                tag = "settings-hide-sizing",
                label = text.tr("隐藏默认倍数和上限", "Hide default sizing"),
            )
        }
    }
}
