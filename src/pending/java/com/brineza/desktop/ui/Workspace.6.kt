/*
 * Builds the main desktop workspace: a sidebar of fixed pages beside a content column chosen by
 * the selected page, with contact, setup and alert dialogs composed after it. Engine state and the
 * connection flag are collected from the client on every recomposition. Page, dialog, running
 * flags, status line, searches and selections live in remembered state objects. These objects are
 * handed by reference to the key, setup and alert handlers, which change the workspace by writing
 * into them. Pages without a branch in the content switch leave the column empty.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.PolicyEditors
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.model.WatchSymbolStore
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineStatus
import kotlinx.serialization.json.JsonObject

@Composable
fun Workspace(
    client: EngineClient,
    language: String,
    services: DesktopServices,
    policyEditors: PolicyEditors,
    settingsEditor: SettingsSession,
    preferences: DesktopPreferenceSession,
    manualOrders: Boolean,
    watchStore: WatchSymbolStore,
    deployment: JsonObject,
    isolated: Boolean,
    skins: SkinCatalog,
    onLanguage: (String) -> Unit,
) {
    // Keyed on language, so the UiText is rebuilt only when the language changes.
    val text = remember(language) { UiText(language) }
    val scope = rememberCoroutineScope()
    // Reading the collected value here makes this composable recompose on each emission from the
    // client's state flow.
    val state = client.state.collectAsState().value
    val engineConnected = client.connected.collectAsState().value
    val skin = skins.current
    // Remembered without keys, so the same list instance reaches the sidebar and the alert order
    // handler for the composable's lifetime.
    val pages = remember {
        listOf(
            WorkspacePage.Overview,
            WorkspacePage.Accounts,
            WorkspacePage.Platform,
            WorkspacePage.Orders,
            WorkspacePage.PropFirm,
            WorkspacePage.Ctrader,
            WorkspacePage.Risk,
            WorkspacePage.Firms,
            WorkspacePage.Logs,
            WorkspacePage.Diagnostics,
            WorkspacePage.Settings,
        )
    }
    val pageState = remember { mutableStateOf(WorkspacePage.Overview) }
    val dialogState = remember { mutableStateOf<SetupDialog?>(null) }
    // A snapshot state map, so handlers that flip an entry trigger recomposition of readers.
    val running = remember { mutableStateMapOf<String, Boolean>() }
    val statusLineState = remember { mutableStateOf("") }
    val messageState = remember { mutableStateOf("") }
    val snapshotState = remember { mutableStateOf(defaultSnapshot()) }
    val searches = remember { mutableStateMapOf<String, String>() }
    val selections = remember { mutableStateMapOf<String, String>() }
    val showOfflineAccountsState = remember { mutableStateOf(true) }
    // Used with navigationState only by the alert order handler.
    val navigationSequenceState = remember { mutableStateOf(0L) }
    val navigationState = remember { mutableStateOf(AccountNavigationRequest()) }
    val showingContactState = remember { mutableStateOf(false) }
    // The tracker rebuilds the alert list from each snapshot and the engine status.
    val tracker = remember(scope) { WorkspaceAlertTracker(scope) }
    tracker.time = remember(services) { services::localTime }
    val alertsState = tracker.alerts.collectAsState()
    val snapshot = client.snapshots.collectAsState().value
    val status = client.status.collectAsState().value
    LaunchedEffect(snapshot, status, language) { tracker.update(snapshot, status is EngineStatus.Failed, language) }
    DisposableEffect(tracker) { AlertTrackerDisposer(tracker) }
    val showingAlertsState = remember { mutableStateOf(false) }
    // Shared by the sidebar, so every link goes through openWorkspaceLink with the same scope and
    // message state.
    val openLink: (String) -> Unit = { url ->
        openWorkspaceLink(scope, services, messageState, url)
    }
    // onPreviewKeyEvent sees keys before focused children. The handler is rebuilt on every
    // recomposition, so it captures the current state and connection values.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(LocalAppColors.current.window)
            .testTag("workspace-root")
            .onPreviewKeyEvent(
                previewKeyHandler(
                    engineConnected,
                    running,
                    text,
                    scope,
                    statusLineState,
                    client,
                    language,
                    services,
                    messageState,
                    state,
                    pageState,
                    dialogState,
                ),
            ),
    ) {
        Row(Modifier.fillMaxSize()) {
            // Choosing a page writes pageState directly, which recomposes the content switch
            // below.
            Sidebar(skin, skins, settingsEditor, pages, pageState.value, text, { pageState.value = it }, openLink)
            Column(Modifier.weight(1f).fillMaxSize()) {
                // The contact button shows only when the brand has contact text; the banner opens
                // the alerts dialog.
                if (skin.brand.contactText.isNotEmpty()) WButton(text.tr(skin.brand.contactLabelZh, skin.brand.contactLabelEn).ifEmpty { text.tr("联系", "Contact") }, { showingContactState.value = true }, style = WStyle.Tonal, icon = "help", tag = "shell-contact")
                if (alertsState.value.isNotEmpty()) SafetyBanner(alertsState.value, text) { showingAlertsState.value = true }
                when (pageState.value) {
                    WorkspacePage.Risk -> RiskPage(snapshotState.value, state, text)
                    WorkspacePage.PropFirm -> PropFirmPage(snapshotState.value, text)
                    WorkspacePage.Ctrader -> CtraderPage(snapshotState.value, text)
                    WorkspacePage.Platform -> PlatformPage(
                        snapshotState.value,
                        text,
                    )
                    WorkspacePage.Logs -> {
                        // The search text is stored under an id derived from a name and the page.
                        // The map is remembered, so the text survives leaving the page and
                        // returning.
                        val id = searchKey("all-logs", pageState.value)
                        // orEmpty gives an empty query before anything is typed.
                        EventsPage("logs", searches[id].orEmpty(), text, false, null) { searches[id] = it }
                    }

                    else -> Unit
                }
            }
        }
    }
    // When the brand's translated contact label is empty, a generic Contact label is used instead.
    if (showingContactState.value) TextDialog(text.tr(skin.brand.contactLabelZh, skin.brand.contactLabelEn).ifEmpty { text.tr("联系", "Contact") }, skin.brand.contactText, text) { showingContactState.value = false }
    // key(dialog) gives each distinct dialog a fresh subtree, so state from a previous dialog is
    // not reused. Dismissing clears dialogState, and the trailing lambda swaps in another dialog.
    dialogState.value?.let { dialog -> key(dialog) { SetupDialogs(dialog, text, engineConnected, setupDialogAction(client), { dialogState.value = null }, { url -> setupSubmitted(selections, dialog, running, text, scope, statusLineState, client, language, services, messageState, url) }, services, preferences) { dialogState.value = it } } }
    if (showingAlertsState.value) WorkspaceAlertsDialog(alertsState.value, text, engineConnected, alertHandler(client), { showingAlertsState.value = false }, alertOrderHandler(manualOrders, pages, searches, selections, state, pageState, showOfflineAccountsState, navigationSequenceState, navigationState))
}
