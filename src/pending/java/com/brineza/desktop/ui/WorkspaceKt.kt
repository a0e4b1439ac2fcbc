/*
 * Renders the body of the desktop workspace for whichever page `pageState` currently holds. Each
 * page's selection and search text are kept in per-page snapshot maps and handed to that page's
 * composable along with the callbacks it needs. Engine commands go through `runCommand`, which
 * records in-flight work in `running` and reports through the status-line and message states.
 * Direct queries go to `EngineClient.request`. Cross-page jumps go through `navigate`, which
 * updates page, search, selection, offline-account and navigation-request states together.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.luminance
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.PolicyEditors
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.flag
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Body of the workspace page: shows the empty state for a page without content,
// otherwise the selected page, and wires its callbacks.
@Composable
private fun ColumnScope.workspacePageContent(
    selections: SnapshotStateMap<WorkspacePage, String>,
    searches: SnapshotStateMap<WorkspacePage, String>,
    text: UiText,
    scope: CoroutineScope,
    services: DesktopServices,
    client: EngineClient,
    language: String,
    connected: Boolean,
    state: JsonObject,
    manualOrders: Boolean,
    pages: List<WorkspacePage>,
    running: SnapshotStateMap<String, CommandReceipt>,
    editors: PolicyEditors,
    desk: ManualDesk,
    settings: SettingsSession,
    desktopPreferences: DesktopPreferenceSession,
    deployment: JsonObject,
    skins: SkinCatalog,
    pageState: MutableState<WorkspacePage>,
    statusLineState: MutableState<String>,
    messageState: MutableState<String?>,
    dialogState: MutableState<SetupDialog?>,
    showOfflineAccountsState: MutableState<Boolean>,
    navigationSequenceState: MutableState<Long>,
    navigationState: MutableState<NavigationRequest?>,
    snapshotState: State<com.brineza.desktop.protocol.EngineSnapshot?>,
    alertsState: State<List<String>>,
) {
    // Selection and query are keyed by the current page, so each page keeps its own. A page with
    // no entry yet reads as an empty string.
    val selected = selections[pageState.value] ?: ""
    val query = searches[pageState.value] ?: ""
    // `run` is rebuilt only when one of these keys changes. `running`, `statusLineState` and
    // `messageState` are captured from the composition that created it, so swapping those objects
    // alone would not reach the lambda.
    val run = remember(text, scope, services, client, language) {
        { command: EngineCommand, payload: JsonObject ->
            runCommand(running, text, scope, statusLineState, client, language, services, messageState, command, payload)
        }
    }
    // These key-less lambdas read `pageState.value` when invoked, not when created. A search typed
    // after switching pages is therefore stored under the new page.
    val open = remember { { dialog: SetupDialog -> dialogState.value = dialog } }
    val search = remember { { value: String -> searches[pageState.value] = value } }
    // The empty state is only shown while connected. When offline, the page composable renders
    // even if `emptyPage` would report no content.
    val empty = connected && emptyPage(pageState.value, state)
    if (empty) {
        // `create` hands the page, message and dialog states to `startCreate`, which drives the
        // creation flow from the current engine state.
        val create = remember(state, text) {
            { startCreate(state, text, pageState, messageState, dialogState) }
        }
        // Same navigation path the Overview uses, fixed to the Connections target. It is
        // remembered against the values `navigate` reads, so it sees fresh `pages` and `state`.
        val openConnections = remember(manualOrders, pages, state) {
            {
                navigate(
                    manualOrders, pages, searches, selections, state, pageState, showOfflineAccountsState,
                    navigationSequenceState, navigationState, WorkspaceTarget("Connections"),
                )
            }
        }
        EmptyWorkspace(pageState.value, state, text, open, create, openConnections)
    } else {
        when (pageState.value) {
            WorkspacePage.Connections -> {
                // Passes the call straight to `client.request`, whose result may be null. It is
                // re-created only when the client instance changes.
                val request: suspend (EngineCommand, JsonObject) -> JsonObject? = remember(client) {
                    { command, payload -> client.request(command, payload) }
                }
                val select = remember { { value: String -> selections[pageState.value] = value } }
                // Connections receives `running.keys` so it can tell which commands are still in
                // flight.
                ConnectionPage(state, selected, query, text, connected, running.keys, run, open, services, request, select)
            }
            WorkspacePage.Accounts -> {
                // Flips the shared flag that `AccountPage` reads back through
                // `showOfflineAccountsState.value` on the next recomposition.
                val toggleOffline = remember {
                    { showOfflineAccountsState.value = !showOfflineAccountsState.value }
                }
                val select = remember { { value: String -> selections[pageState.value] = value } }
                // The navigation serial falls back to 0 when no navigation request exists.
                AccountPage(
                    state, selected, query, text, connected, run, open,
                    navigationState.value?.serial ?: 0L, services, showOfflineAccountsState.value,
                    toggleOffline, search, select,
                )
            }
            WorkspacePage.Overview -> {
                // Rebuilt whenever `manualOrders`, `pages` or `state` change, because `navigate`
                // uses all three to resolve the target.
                val navigateTo = remember(manualOrders, pages, state) {
                    { target: WorkspaceTarget ->
                        navigate(
                            manualOrders, pages, searches, selections, state, pageState, showOfflineAccountsState,
                            navigationSequenceState, navigationState, target,
                        )
                    }
                }
                OverviewPage(snapshotState.value, connected, text, services, alertsState.value, navigateTo)
            }
            WorkspacePage.Groups -> {
                // Groups get both the create flow and direct requests, plus the policy editors and
                // the `manualOrders` flag.
                val create = remember(state, text) {
                    { startCreate(state, text, pageState, messageState, dialogState) }
                }
                val request: suspend (EngineCommand, JsonObject) -> JsonObject? = remember(client) {
                    { command, payload -> client.request(command, payload) }
                }
                val select = remember { { value: String -> selections[pageState.value] = value } }
                GroupPage(
                    state, selected, query, text, connected, run, open, create, editors, request, services,
                    navigationState.value, manualOrders, select,
                )
            }
            WorkspacePage.Manual -> {
                // Dark surfaces get the dark variant of the order desk.
                val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
                val request: suspend (EngineCommand, JsonObject) -> JsonObject? = remember(client) {
                    { command, payload -> client.request(command, payload) }
                }
                // Manual selection goes through `selectManualRow` instead of writing the map
                // directly. It is re-keyed on `desk`, `state` and `connected` because those are
                // passed to it.
                val select = remember(desk, state, connected) {
                    { value: String -> selectManualRow(selections, desk, state, connected, pageState, value) }
                }
                ManualOrdersPage(
                    state, desk, selected, query, text, connected, dark, run, request, open, services,
                    navigationState.value, select,
                )
            }
            // Board renders from the typed snapshot rather than the raw state JSON. It takes both
            // search and select callbacks.
            WorkspacePage.Board -> {
                val select = remember { { value: String -> selections[pageState.value] = value } }
                BoardPage(
                    snapshotState.value, connected, selected, query, text, services, navigationState.value,
                    search, select,
                )
            }
            // Pine gets only the page's query and no selection callback, so its selection entry is
            // never written here.
            WorkspacePage.Pine -> {
                PinePage(state, query, text, connected, run, open, services, navigationState.value)
            }
            // `!= false` yields true both for a null snapshot and for `simulated == true`.
            WorkspacePage.Webhook -> {
                // Without a snapshot the engine is treated as simulated.
                WebhookPage(
                    state, snapshotState.value?.simulated != false, query, text, connected, run, open, services,
                )
            }
            WorkspacePage.Settings -> {
                val request: suspend (EngineCommand, JsonObject) -> JsonObject? = remember(client) {
                    { command, payload -> client.request(command, payload) }
                }
                // Skins are offered only when the deployment's `showSkinSetting` flag is set.
                // Otherwise the page receives an empty list.
                SettingsPage(
                    state, text, connected, settings, desktopPreferences, services, request, open,
                    if (flag(deployment, "showSkinSetting")) skins.available() else emptyList(),
                )
            }
            // Activity receives the search callback, so edits update its own entry in `searches`.
            WorkspacePage.Activity -> {
                val request: suspend (EngineCommand, JsonObject) -> JsonObject? = remember(client) {
                    { command, payload -> client.request(command, payload) }
                }
                ActivityPage(state, query, text, services, connected, request, navigationState.value, search)
            }
        }
    }
}
