/*
 * Builds the global settings page as a column of cards, choosing which sections appear from two
 * flags: the edit state's connected value and PlatformEdition.sandboxed. Values come from two
 * sources. One is SettingsSession, whose typed edit state is changed by passing a copy to
 * editor.edit. The other is DesktopPreferenceSession, read through its state flow and changed by
 * its setters. Rows backed by the edit state are disabled while disconnected, while preference
 * rows stay usable. The push card holds the typed key only in local remembered state and hands it
 * to editor.setPushKey on save.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cable
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.SettingsEditState
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.model.Skin
import com.brineza.desktop.platform.DesktopServices
import kotlinx.serialization.json.JsonObject

/**
 * 全局设置页：外观、通知、语言、别名、交易操作与关于。
 */
@Composable
fun SettingsPage(
    editor: SettingsSession,
    preferences: DesktopPreferenceSession,
    services: DesktopServices,
    text: UiText,
    onTestPush: () -> Unit,
    onTestTakeProfit: () -> Unit,
    invoke: (String, JsonObject, (Result<JsonObject>) -> Unit) -> Unit,
    open: (String) -> Unit,
    onLogout: () -> Unit,
    skinChoices: List<Skin> = emptyList(),
) {
    // The raw JsonObject state goes to the general, automation and alias sections, while the typed
    // edit state and its connected flag drive the gating below.
    val state = editor.state
    val edit = editor.edit
    val connected = edit.connected
    Column(
        verticalArrangement = Arrangement.spacedBy(Mat3.Spacing.lg),
    ) {
        // Sandboxed editions skip the whole general block. That includes appearance and alert
        // preferences, which do not depend on a connection.
        if (!PlatformEdition.sandboxed) {
            GeneralSettings(state, text, connected, editor, edit, preferences, services, invoke, open, skinChoices)
        }

        // Shown only while connected. The key field inside is also disabled on edit.connected, so
        // both checks must agree for the field to be editable.
        if (connected) {
            PushSettingsCard(edit, editor, text, onTestPush, onTestTakeProfit)
        }

        // The automation section needs all three conditions. When edit.automation is null, the
        // section is left out entirely rather than drawn empty.
        if (connected && !PlatformEdition.sandboxed && edit.automation != null) {
            CollapsibleSettingsSection(
                icon = Icons.Outlined.Cable,
                title = text.automationSectionTitle,
                text = text,
                subtitle = text.automationSectionLabel
            ) { AutomationSettings(state, edit, preferences, services, text) }
        }

        // The operations and About sections always render. They receive connected so their own
        // controls can be disabled while offline.
        SettingsSection(
            icon = Icons.Outlined.Settings,
            title = text.operationsSectionTitle to text.operationsSectionLabel,
            text = text,
        ) { TradingOperationSettings(edit, connected, text) }

        if (connected && !PlatformEdition.sandboxed) {
            // This title is a literal Chinese/English pair, while the other sections take their
            // titles from UiText.
            SettingsSection(
                icon = Icons.Outlined.PersonOutline,
                title = "别名、信号源与日内处理" to "Aliases, sources and events",
                text = text,
            ) { AliasSettings(state, editor, text) }
        }

        SettingsSection(
            icon = Icons.Outlined.Info,
            title = text.aboutSectionTitle to text.aboutSectionLabel,
            text = text,
        ) { AboutSettings(text, edit, editor, connected, services, onLogout) }
    }
}

/**
 * Draws the appearance, alerts, language and orders, sign-in and display cards, followed by any
 * preference error.
 */
@Composable
private fun GeneralSettings(
    state: JsonObject,
    text: UiText,
    connected: Boolean,
    editor: SettingsSession,
    edit: SettingsEditState,
    preferences: DesktopPreferenceSession,
    services: DesktopServices,
    invoke: (String, JsonObject, (Result<JsonObject>) -> Unit) -> Unit,
    open: (String) -> Unit,
    skinChoices: List<Skin>,
) {
    // collectAsState recomposes this card whenever the preference flow emits. Every prefs-backed
    // row reads from this snapshot, not from edit.
    val prefs by preferences.state.collectAsState()
    val skin = LocalSkin.current
    val words = services.words
    // Only rows backed by the edit state use this flag. Skin, theme, density, sidebar, alerts and
    // hide sizing go through preference setters and stay enabled offline.
    val enabled = connected

    WSettingsCard(text.tr("外观", "Appearance")) {
        // An empty skinChoices list, which is SettingsPage's default, removes the skin row
        // entirely.
        skinChoices.takeIf { it.isNotEmpty() }?.let {
            WSettingRow(
                text.tr("皮肤", "Skin"),
                if (skin.builtin) {
                    text.tr(
                        "默认为海岛冒险皮肤；Material Design 3 按官方规范绘制配色、控件与排版。自定义皮肤放在 data/skins/<名称>/skin.json。",
                        "The island skin is the default; Material Design 3 follows the official color, component and type specifications. Custom skins live in data/skins/<name>/skin.json.",
                    )
                } else {
                    text.tr(
                        "当前使用 data/skins/${skin.id} 中的自定义皮肤。",
                        "Using the custom skin from data/skins/${skin.id}.",
                    )
                },
            ) {
                // The selected value comes from LocalSkin, not prefs. Choosing an option stores
                // only the skin's id through setSkin.
                WDropdown(
                    selected = skin,
                    options = skinChoices,
                    label = { it.name },
                    onSelect = { preferences.setSkin(it.id) },
                    width = 200.dp,
                )
            }
        }
        // 只有同时提供明暗两套配色的皮肤才能切换主题
        if (skin.supportsLight && skin.supportsDark) {
            WSettingRow(
                text.tr("明暗主题", "Color theme"),
                text.tr("立即生效，也可使用右上角按钮切换。", "Applies immediately. Also available in the top bar."),
            ) {
                // The theme mode is written straight to preferences. Per the row hint, it takes
                // effect without any save step.
                WDropdown(
                    selected = prefs.themeMode,
                    options = ThemeMode.entries.toList(),
                    label = { mode -> text.themeModeLabel(mode) },
                    onSelect = { preferences.setThemeMode(it) },
                    width = 200.dp,
                )
            }
        }
        WSettingRow(
            text.tr("显示密度", "Display density"),
            text.tr(
                "跟随窗口时，较小或较矮的窗口自动使用紧凑模式；紧凑模式在同一窗口内显示更多记录。",
                "Follow window switches small or short windows to compact automatically; compact fits more records in the same window.",
            ),
        ) {
            WDropdown(
                selected = prefs.density,
                options = DisplayDensity.entries.toList(),
                label = { density -> text.densityLabel(density) },
                onSelect = { preferences.setDensity(it) },
                width = 200.dp,
            )
        }
        WSettingRow(
            text.tr("收起侧边栏", "Collapse sidebar"),
            text.tr("只显示图标；窗口较窄时会自动收起。", "Icons only; the sidebar also collapses automatically in narrow windows."),
        ) {
            WToggle("", prefs.sidebarCollapsed, { preferences.setSidebarCollapsed(it) })
        }
    }

    WSettingsCard(text.tr("提醒", "Alerts")) {
        WSettingRow(
            text.tr("声音提醒", "Sound alerts"),
            text.tr("断线、反向持仓或请求被拒时提醒，同一事件不重复。", "Alert on disconnects, opposing positions or rejected requests; no repeated alert for the same incident."),
        ) {
            WToggle("", prefs.soundAlerts, { preferences.setSoundAlerts(it) })
        }
        WSettingRow(
            text.tr(words.notifications.first, words.notifications.second),
            text.tr(words.notificationsHint.first, words.notificationsHint.second),
        ) {
            WToggle("", prefs.notifications, { preferences.setNotifications(it) })
        }
    }

    WSettingsCard(text.tr("语言与下单", "Language and orders")) {
        WSettingRow(
            text.tr("界面语言", "Display language"),
            text.tr("跟随系统，或固定为简体中文、English。", "Use the system language, Chinese or English."),
        ) {
            // The locale dropdown is backed by the edit state, so it is disabled while
            // disconnected.
            WDropdown(
                selected = edit.uiLocale,
                options = DesktopUiLocale.entries.toList(),
                label = { value -> text.uiLanguageLabel(value) },
                onSelect = { locale ->
                    if (locale != edit.uiLocale) {
                        editor.edit { it.copy(uiLocale = locale) }
                    }
                },
                width = 200.dp,
                enabled = enabled,
            )
        }
        WSettingRow(
            text.tr("每单最多合约数", "Maximum contracts per order"),
            text.tr("1 到 1000。跟随账户设置的更小上限优先。", "1 to 1000. A smaller follower limit takes precedence."),
        ) {
            // Every keystroke writes the raw text into edit.maxContractsPerOrder through
            // editor.edit. The 1–1000 range appears only in the hint and placeholder here.
            WTextField(
                value = edit.maxContractsPerOrder,
                onValueChange = { value -> editor.edit { it.copy(maxContractsPerOrder = value) } },
                placeholder = "1-1000",
                width = 120.dp,
                enabled = enabled,
            )
        }
    }

    WSettingsCard(text.tr("登录", "Sign-in")) {
        WSettingRow(
            text.tr("登录窗口使用的浏览器", "Browser for sign-in windows"),
            text.tr(
                "自动时优先使用 Microsoft Edge，没有时用 Google Chrome。两个浏览器各记各的登录，切换后需要重新登录一次。",
                "Automatic prefers Microsoft Edge, then Google Chrome. Each browser keeps its own saved logins, so after a switch you sign in once more.",
            ),
        ) {
            // The browser choice is stored in the edit state through a copy, so it is disabled
            // while disconnected like the other server-backed rows.
            WDropdown(
                selected = edit.loginBrowser,
                options = LoginBrowser.entries.toList(),
                label = { browser -> text.loginBrowserLabel(browser) },
                onSelect = { browser -> editor.edit { it.copy(loginBrowser = browser) } },
                width = 200.dp,
                enabled = enabled,
            )
        }
    }

    WSettingsCard(text.tr("显示", "Display")) {
        WSettingRow(
            text.tr("今日盈亏", "Day P&L"),
            text.tr(
                "券商交易日的已实现盈亏，以及加上按行情计算的浮动盈亏后的今日盈亏。",
                "Realized P&L for the broker's trading day, and the day total including quote-marked open P&L.",
            ),
        ) {
            // Day and total P&L visibility live in the edit state, so they use the
            // connection-gated path. The hide-sizing toggle below is a local preference instead.
            WToggle("", edit.showDayPnl, enabled = enabled) { value -> editor.edit { it.copy(showDayPnl = value) } }
        }
        WSettingRow(
            text.tr("总盈亏", "Total P&L"),
            text.tr("当前现金减去起始余额；起始余额在账户页设置。", "Current cash minus the starting balance set on Accounts."),
        ) {
            WToggle("", edit.showTotalPnl, enabled = enabled) { value -> editor.edit { it.copy(showTotalPnl = value) } }
        }
        WSettingRow(
            text.tr("隐藏默认倍数和上限", "Hide default sizing"),
            text.tr("仅隐藏工作台的默认倍数和上限；编辑配置、实际订单数量和持仓仍然显示。",
                "Hide default weights and limits in the workspace. Configuration editing, actual order quantities and positions remain visible."),
        ) {
            WToggle("", prefs.hideDefaultMultiplier, { preferences.setHideDefaultMultiplier(it) })
        }
    }

    // Shows the most recent preference error as a caption under the cards. It uses the exception's
    // message or, when that is null, its simple class name, run through humanize.
    val prefError by preferences.error.collectAsState()
    prefError?.let { Caption((it.message ?: it.javaClass.simpleName).humanize(text)) }
}

/**
 * Renders the push key entry and the test buttons. The key is kept in local state only until it is
 * saved or the page is left.
 */
@Composable
private fun PushSettingsCard(
    edit: SettingsEditState,
    editor: SettingsSession,
    text: UiText,
    onTestPush: () -> Unit,
    onTestTakeProfit: () -> Unit,
) {
    // The key is never read back from the session, so the field starts empty every time the card
    // enters composition.
    var key by remember { mutableStateOf("") }
    // 离开页面时不保留已输入的密钥
    DisposableEffect(Unit) {
        onDispose { key = "" }
    }
    WSettingsCard(text.tr("推送通知", "Push notifications")) {
        WSettingRow(text.tr("推送密钥", "Push key")) {
            WTextField(
                value = key,
                onValueChange = {
                    if (it.length <= 200) {
                        key = it
                    }
                },
                width = 280.dp,
                enabled = edit.connected,
            )
            // Save sends whatever is in the field, an empty string included, and then clears it.
            // The field therefore never shows a saved key.
            WSecondaryButton(text.tr("保存", "Save")) {
                editor.setPushKey(key)
                key = ""
            }
        }
        WSettingRow(text.tr("测试推送", "Test push")) {
            // Both test buttons only forward to their callbacks. They carry no enabled check and
            // rely on the card itself being shown only while connected.
            WSecondaryButton(text.tr("测试", "Test"), onTestPush)
            WSecondaryButton(text.tr("测试止盈", "Test take profit"), onTestTakeProfit)
        }
    }
}
