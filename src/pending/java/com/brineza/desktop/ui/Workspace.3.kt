/*
 * Composes the desktop workspace shell: a sidebar on the left and, to its right, a column holding
 * a top bar of tabs and actions, status banners, the current page body and a bottom status bar.
 * All state is owned by the caller and passed in as State or MutableState holders plus callbacks.
 * The frame reads those holders during composition and writes back only a few: the contact and
 * alerts dialog flags, the dismissed message, and the auto-collapse flag. Engine actions go out
 * through the command callback, and sidebar and theme choices go to the preference session.
 * Compact mode moves the page title and the refresh button into the top bar and drops the large
 * heading.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.Skin
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineSnapshot
import com.brineza.desktop.protocol.EngineStatus
import com.brineza.desktop.protocol.flag
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun manualPageFit(value: Dp) {
}

/**
 * Takes no state of its own, so every value shown is read from the passed holders on each
 * recomposition. The compact, wide and tall flags choose padding, header height and which controls
 * appear.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WorkspaceFrame(
    pages: List<WorkspacePage>,
    collapsed: Boolean,
    text: UiText,
    manualOrders: Boolean,
    state: JsonObject,
    desktopPreferences: DesktopPreferenceSession,
    openLink: (String) -> Unit,
    pageState: MutableState<WorkspacePage>,
    snapshotState: State<EngineSnapshot?>,
    autoCollapseState: MutableState<Boolean>,
    compact: Boolean,
    wide: Boolean,
    connected: Boolean,
    scope: CoroutineScope,
    services: DesktopServices,
    client: EngineClient,
    language: String,
    skin: Skin,
    statusLineState: MutableState<String>,
    messageState: MutableState<String>,
    showingContactState: MutableState<Boolean>,
    tall: Boolean,
    alertsState: State<List<UiText>>,
    showingAlertsState: MutableState<Boolean>,
    statusState: State<EngineStatus>,
    updatedAtState: MutableState<String>,
    command: (EngineCommand) -> Unit,
    onSelectPage: (WorkspacePage) -> Unit,
    tabs: @Composable FlowRowScope.() -> Unit,
    pageContent: @Composable ColumnScope.() -> Unit
) {
    Row(Modifier.fillMaxSize()) {
        // The version shown falls back to an empty string until the first snapshot arrives.
        ShellSidebar(
            pages,
            pageState.value,
            collapsed,
            snapshotState.value?.version ?: "",
            text,
            remember(manualOrders, pages, state) { { target: WorkspacePage -> onSelectPage(target) } },
            remember(desktopPreferences, collapsed) {
                {
                    // The remember is keyed on collapsed, so the stored value is always the
                    // opposite of what is on screen: with collapsed true, this writes
                    // sidebarCollapsed false. The next line then turns off auto-collapse.
                    desktopPreferences.update(buildJsonObject { put("sidebarCollapsed", !collapsed) })
                    autoCollapseState.value = false
                }
            },
            openLink
        )
        // Weight 1f gives this column all the width the sidebar leaves.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // Top padding is 8 dp in compact mode and 12 dp otherwise.
            Row(Modifier.fillMaxWidth().padding(start = 24.dp, top = if (compact) 8.dp else 12.dp, end = 16.dp)) {
                if (compact) {
                    WText(
                        text.tr(pageState.value.zh, pageState.value.en),
                        20,
                        bold = true,
                        modifier = Modifier
                            .padding(end = 16.dp, bottom = 6.dp)
                            .align(Alignment.CenterVertically)
                            .testTag("shell-compact-title"),
                        maxLines = 1
                    )
                }
                // The weighted FlowRow takes the space between the optional title and the action
                // buttons, and wraps tabs onto extra rows when they overflow.
                FlowRow(
                    Modifier.weight(1f).align(Alignment.CenterVertically),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = tabs
                )
                Row(
                    Modifier.padding(end = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The heading's own refresh button is hidden in compact mode, so it moves here.
                    if (compact && pageState.value != WorkspacePage.Groups) {
                        // This button appears on every page except Groups. It stays disabled while
                        // disconnected and requests a fresh snapshot.
                        WButton(
                            text.tr("刷新", "Refresh"),
                            remember(text, scope, services, client, language) { { command(EngineCommand.Snapshot) } },
                            style = WStyle.Icon,
                            icon = "refresh",
                            enabled = connected,
                            testTag = "shell-compact-refresh",
                            tooltip = text.tr("刷新 (F5)", "Refresh (F5)")
                        )
                    }
                    // The contact button appears only when the brand has contact text. If the
                    // brand's localized label is empty, it falls back to the built-in "Contact"
                    // wording.
                    if (skin.brand.contactText.isNotEmpty()) {
                        WButton(
                            text.tr(skin.brand.contactLabelZh, skin.brand.contactLabelEn)
                                .ifEmpty { text.tr("联系", "Contact") },
                            remember { { showingContactState.value = true } },
                            style = WStyle.Tonal,
                            icon = "help",
                            testTag = "shell-contact"
                        )
                    }
                    if (skin.supportsLight && skin.supportsDark) {
                        // Darkness is read from the rendered surface colour, not from the stored
                        // preference. For example, a surface luminance of 0.1 counts as dark, so
                        // the button shows a sun icon and stores "light".
                        val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
                        WButton(
                            text.tr("切换明暗主题", "Switch light / dark"),
                            remember(desktopPreferences, dark) {
                                {
                                    desktopPreferences.update(buildJsonObject { put("theme", if (dark) "light" else "dark") })
                                }
                            },
                            style = WStyle.Icon,
                            icon = if (dark) "sun" else "moon",
                            testTag = "shell-theme"
                        )
                    }
                    // Sends GroupDisarmAll to the engine through the same command callback as the
                    // refresh buttons.
                    WButton(
                        text.tr("全部停止", "Stop all"),
                        remember(text, scope, services, client, language) { { command(EngineCommand.GroupDisarmAll) } },
                        Modifier.padding(bottom = 8.dp),
                        WStyle.Danger,
                        "emergency",
                        connected,
                        "stop-all",
                        "Ctrl+Shift+X"
                    )
                }
            }
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(start = 24.dp, top = if (compact) 4.dp else 10.dp, end = 24.dp)
            ) {
                // The large heading appears only outside compact mode and never on the Groups or
                // Manual pages. Its height is the skin's headerHeight in dp, used only when the
                // window is tall and that value is positive. For example, 72.0 with tall gives 72
                // dp, and anything else gives 0 dp.
                if (!compact && pageState.value !in setOf(WorkspacePage.Groups, WorkspacePage.Manual)) {
                    ShellHeading(
                        pageState.value,
                        state,
                        text,
                        connected,
                        if (tall && skin.headerHeight > 0.0) skin.headerHeight.dp else 0.dp,
                        remember(text, scope, services, client, language) { { command(EngineCommand.Snapshot) } }
                    )
                    Spacer(Modifier.height(14.dp))
                }
                if (alertsState.value.isNotEmpty()) {
                    // Clicking the banner sets the flag that opens the alerts view.
                    SafetyBanner(alertsState.value, text, remember { { showingAlertsState.value = true } })
                    Spacer(Modifier.height(14.dp))
                }
                // Built only when the status is Failed. It joins the cached-data notice with the
                // localized engine message for that code.
                val failure = (statusState.value as? EngineStatus.Failed)?.let {
                    text.tr("连接已断开，当前显示缓存数据。", "Disconnected; the displayed data is cached.") + " " +
                        engineMessage(it.code, it.message, language)
                }
                // Cases are tried in order: a failure wins, then Starting yields no text, then
                // disconnected, then the frozen flag in state. For example, while Starting and not
                // yet connected, no "Engine stopped" banner appears.
                val persistent = failure ?: when {
                    statusState.value == EngineStatus.Starting -> ""
                    !connected -> text.tr("引擎已停止", "Engine stopped")
                    flag(state, "frozen") -> text.tr(
                        "存储故障：交易已冻结。修复存储后重启，并核对平台账户。",
                        "Storage failure: trading is frozen. Repair storage, restart and reconcile platform accounts."
                    )
                    else -> ""
                }
                // A persistent banner gets a dismiss action that does nothing, so it stays until
                // its condition clears. The transient message shows only when no persistent text
                // exists, and dismissing it empties messageState.
                if (persistent.isNotEmpty()) {
                    ShellErrorBanner(persistent, true, text, onDismiss = remember { {} })
                    Spacer(Modifier.height(14.dp))
                } else if (messageState.value.isNotEmpty()) {
                    ShellErrorBanner(messageState.value, false, text, onDismiss = remember { { messageState.value = "" } })
                    Spacer(Modifier.height(14.dp))
                }
                // Weight 1f lets the page body fill whatever height remains below the heading and
                // banners.
                FitWorkspacePage(
                    Modifier.weight(1f),
                    onFit = if (pageState.value == WorkspacePage.Manual) {
                        // Only the Manual page is given an onFit callback. Every other page passes
                        // null.
                        remember { { value: Dp -> manualPageFit(value) } }
                    } else {
                        null
                    },
                    page = pageState.value,
                    content = pageContent
                )
            }
            // The status bar sits outside the padded column, so it spans the full width of the
            // right-hand area at the bottom.
            ShellStatusBar(statusLineState.value, updatedAtState.value, wide, compact, text, openLink)
        }
    }
}
