/*
 * Supplies the helpers that a desktop workspace screen wires into its UI: row filtering, payload
 * builders for engine commands, dispose effects and lambda factories that close over shared
 * Compose state. Most handlers write into snapshot state, such as the message, the dialog and the
 * per-page search and selection maps, so any composable reading that state recomposes after a
 * call. Navigation and engine commands are passed on to workspaceNavigate and workspaceCommand
 * along with every state holder they need.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Narrow windows get a fixed wide canvas; wider ones use the manual desk minimum.
private fun width(width: Dp): Dp = if (width < manualStackWidth) 1560.dp else manualWideMinimum

/**
 * Serializes the whole row to JSON text and searches it for the trimmed query, ignoring case, so
 * keys and quotes can match as well as values. A blank query keeps every row; the query " abc "
 * matches a row whose JSON contains "ABC" anywhere.
 */
fun matches(row: JsonObject, query: String): Boolean =
    query.isBlank() || row.toString().contains(query.trim(), ignoreCase = true)

/**
 * The payload carries only the row's id, as read by text.
 */
fun idPayload(row: JsonObject): JsonObject = buildJsonObject {
    put("id", row.text("id"))
}

/**
 * Copies revision as the raw JSON element, or writes JSON null when the row has none, so the key
 * is always present.
 */
fun groupPayload(row: JsonObject): JsonObject = buildJsonObject {
    put("id", row.text("id"))
    put("revision", row["revision"] ?: JsonNull)
}

// Default result handler for workspace commands.
private fun commandAck(element: JsonElement) = Unit

/**
 * Adds 8 dp of bottom padding under the button and passes the tag through to WButton.
 */
@Composable
fun Action(label: String, tag: String, enabled: Boolean, style: WStyle = WStyle.Default, glyph: String? = null, onClick: () -> Unit) {
    WButton(label, onClick, Modifier.padding(bottom = 8.dp), style, glyph, enabled, tag)
}

/**
 * Shuts down the tracker once the effect leaves composition.
 */
private fun DisposableEffectScope.alertTrackerEffect(tracker: WorkspaceAlertTracker): DisposableEffectResult = onDispose {
    tracker.shutdown()
}

/**
 * Closes the desk once the effect leaves composition.
 */
private fun DisposableEffectScope.deskEffect(desk: ManualDesk): DisposableEffectResult = onDispose {
    desk.close()
}

/**
 * Each call launches openLink in the given scope and returns at once; any outcome goes to
 * messageState.
 */
private fun openLinkHandler(scope: CoroutineScope, services: DesktopServices, messageState: MutableState<String>): (String) -> Unit = { url ->
    scope.launch { openLink(services, url, messageState) }
}

/**
 * Overwrites the previous message rather than appending to it.
 */
private fun messageHandler(messageState: MutableState<String>): (String) -> Unit = { messageState.value = it }

/**
 * Turns the page into a WorkspaceTarget named after the page and leaves all state changes to
 * workspaceNavigate.
 */
private fun navigateHandler(
    manualOrders: Boolean,
    pages: List<WorkspacePage>,
    searches: SnapshotStateMap<WorkspacePage, String>,
    selections: SnapshotStateMap<WorkspacePage, String>,
    state: JsonObject,
    pageState: MutableState<WorkspacePage>,
    showOfflineState: MutableState<Boolean>,
    navigationSequenceState: MutableState<Int>,
    navigationState: MutableState<WorkspaceTarget?>
): (WorkspacePage) -> Unit = { page ->
    workspaceNavigate(
        manualOrders,
        pages,
        searches,
        selections,
        state,
        pageState,
        showOfflineState,
        navigationSequenceState,
        navigationState,
        WorkspaceTarget(page.name),
    )
}

/**
 * Draws the connection badge, then the run chips, which navigate through a cached handler.
 */
@Composable
private fun FlowRowScope.chipRow(
    state: JsonObject,
    connected: Boolean,
    text: UiText,
    manualOrders: Boolean,
    pages: List<WorkspacePage>,
    snapshotState: State<EngineSnapshot>,
    searches: SnapshotStateMap<WorkspacePage, String>,
    selections: SnapshotStateMap<WorkspacePage, String>,
    pageState: MutableState<WorkspacePage>,
    showOfflineState: MutableState<Boolean>,
    navigationSequenceState: MutableState<Int>,
    navigationState: MutableState<WorkspaceTarget?>,
) {
    // Reads the snapshot's current value here, so the badge recomposes when the snapshot changes.
    val (label, tone) = connectionBadge(state, snapshotState.value, connected, text)
    Box(Modifier.padding(end = 2.dp), contentAlignment = Alignment.TopStart) { ShellBadge(label, tone) }
    val chips = runChips(state, text, manualOrders)
    // The cache keys on manualOrders, pages and state only. The other arguments are state holders
    // whose contents the handler reads when it runs, so later changes to their values still reach
    // it.
    val navigate = remember(manualOrders, pages, state) {
        navigateHandler(manualOrders, pages, searches, selections, state, pageState, showOfflineState, navigationSequenceState, navigationState)
    }
    RunChips(chips, navigate)
}

/**
 * Forwards the command and payload, together with the captured state, to workspaceCommand.
 */
private fun commandHandler(
    running: SnapshotStateMap<String, Boolean>,
    text: UiText,
    scope: CoroutineScope,
    statusLine: MutableState<String>,
    client: EngineClient,
    language: String,
    services: DesktopServices,
    message: MutableState<String>,
): (EngineCommand, JsonObject) -> Unit = { method, payload ->
    workspaceCommand(running, text, scope, statusLine, client, language, services, message, method, payload)
}

/**
 * Replaces the shown dialog with the one passed in.
 */
private fun dialogHandler(dialogState: MutableState<SetupDialog>): (SetupDialog) -> Unit = { dialogState.value = it }

// Stores the search text for the page currently shown.
private fun searchHandler(
    searches: SnapshotStateMap<WorkspacePage, String>,
    pageState: MutableState<WorkspacePage>,
): (String) -> Unit = { searches[pageState.value] = it }

// Stores the selected row for the page currently shown.
private fun selectionHandler(
    selections: SnapshotStateMap<WorkspacePage, String>,
    pageState: MutableState<WorkspacePage>,
): (String) -> Unit = { selections[pageState.value] = it }

// Stores the selection and lets the manual desk follow it.
private fun deskSelectionHandler(
    selections: SnapshotStateMap<WorkspacePage, String>,
    desk: ManualDesk,
    state: JsonObject,
    connected: Boolean,
    pageState: MutableState<WorkspacePage>,
): (String) -> Unit = {
    selections[pageState.value] = it
    desk.observe(state, connected, it)
}
