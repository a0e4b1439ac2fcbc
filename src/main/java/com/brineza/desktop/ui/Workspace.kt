/*
 * Builds the top-level desktop workspace. It collects the engine client's snapshot and status
 * flows, turns them into an engine state object, and feeds that state through LaunchedEffects into
 * the policy, settings, manual-order and alert helpers whenever the snapshot or connection
 * changes. UI state lives in remembered Compose state holders: the current page, the open dialog,
 * the message, the status line, navigation requests and per-page searches and selections. The
 * holders themselves are handed to the frame, the page content and the key, navigation and command
 * handlers, which change the workspace by writing into them. Navigation maps a requested target
 * onto a known page and its selection; command runs an engine call with a per-operation busy guard
 * and reports through the status line and message; newGroup gates group creation on synchronized
 * accounts. Helpers created here are disposed when they leave composition, and alert episodes
 * become desktop notifications or an attention signal outside isolated mode.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.PolicyEditors
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.model.Skin
import com.brineza.desktop.model.WatchSymbolStore
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.platform.UnavailableDesktopServices
import com.brineza.desktop.platform.UpdateProgress
import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.EngineSnapshot
import com.brineza.desktop.protocol.EngineStatus
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Pages whose selection is a group id.
private val groupScopedPages = setOf(WorkspacePage.Groups, WorkspacePage.Board, WorkspacePage.Manual)

/**
 * When policyEditors, settingsEditor or preferences are null, instances are created here, tied to
 * the client and this composition's coroutine scope. manualOrders decides both whether the Manual
 * page is listed and whether the manual desk observes engine state, and isolated decides whether
 * alert episodes reach the desktop at all.
 */
@Composable
internal fun Workspace(
    client: EngineClient,
    language: String,
    services: DesktopServices = UnavailableDesktopServices,
    policyEditors: PolicyEditors? = null,
    settingsEditor: SettingsSession? = null,
    preferences: DesktopPreferenceSession? = null,
    manualOrders: Boolean = false,
    watchStore: WatchSymbolStore = WatchSymbolStore.None,
    deployment: JsonObject = emptyPayload,
    isolated: Boolean = true,
    skins: SkinCatalog = SkinCatalog.Fallback,
    onLanguage: (String) -> Unit,
) {
    val snapshotState = client.snapshots.collectAsState()
    val statusState = client.status.collectAsState()
    val snapshot by snapshotState
    val status by statusState
    // Falls back to emptyPayload before the first snapshot arrives, so every lookup below always
    // receives a JsonObject.
    val engineState = snapshot?.state ?: emptyPayload
    // Only the Connected status counts as connected; every other status is passed on as
    // disconnected.
    val connected = status == EngineStatus.Connected
    val text = UiText(language)
    val pageState = remember { mutableStateOf(WorkspacePage.Overview) }
    var page by pageState
    val dialogState = remember { mutableStateOf<SetupDialog?>(null) }
    val messageState = remember { mutableStateOf("") }
    val statusLineState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var statusLine by statusLineState
    val updatedAtState = remember { mutableStateOf("") }
    var updatedAt by updatedAtState
    // Reads update progress once per services instance, so a later install does not retrigger
    // this; it only reports an update that had already finished by composition time.
    LaunchedEffect(services) {
        val finished = services.updates?.progress?.value
        if (finished is UpdateProgress.Installed) {
            statusLine = updateInstalledText(finished.version, text) to "success"
        }
    }
    // While true, the sidebar collapses on its own below 1200 dp; the sidebar's toggle turns it
    // off and stores the user's choice instead.
    val autoCollapseState = remember { mutableStateOf(true) }
    val showingContactState = remember { mutableStateOf(false) }
    val navigationState = remember { mutableStateOf<NavigationRequest?>(null) }
    // Bumped before each navigation request and copied into it, so two otherwise identical
    // requests still differ and register as a state change.
    val navigationSequenceState = remember { mutableStateOf(0L) }
    val showingAlertsState = remember { mutableStateOf(false) }
    val showOfflineAccountsState = remember { mutableStateOf(false) }
    // These maps are keyed by page, so each page keeps its own group selection and search text
    // across page switches; running holds the operations in flight, keyed by method and id.
    val selections = remember { mutableStateMapOf<WorkspacePage, String>() }
    val searches = remember { mutableStateMapOf<WorkspacePage, String>() }
    val running = remember { mutableStateMapOf<String, Boolean>() }
    val scope = rememberCoroutineScope()

    // remember(services) keeps the same function reference for a given services object, so
    // reassigning time on every recomposition does not swap it needlessly.
    val tracker = remember(scope) { WorkspaceAlertTracker(scope) }
    tracker.time = remember(services) { services::localTime }
    val alertsState = tracker.alerts.collectAsState()
    // Re-evaluates alerts on every snapshot, status or language change; the failure flag is true
    // only for the Failed status.
    LaunchedEffect(snapshot, status, language) {
        tracker.update(snapshot, status is EngineStatus.Failed, language)
    }
    DisposableEffect(tracker) { AlertTrackerDisposer(tracker) }

    // An injected editor always wins; otherwise one is created once per client and scope pair.
    val policies = policyEditors ?: remember(client, scope) { PolicyEditors(client, scope) }
    val settings = settingsEditor ?: remember(client, scope) { SettingsSession(client, scope) }
    val desktopPreferences = preferences ?: remember(scope) { DesktopPreferenceSession(scope = scope) }
    val prefsState = desktopPreferences.state.collectAsState()
    val preferenceState by prefsState
    val pages = WorkspacePage.entries.filter { it != WorkspacePage.Manual || manualOrders }
    val selectedSkin = preferenceState.skin
    // Keyed on selectedSkin, which is the same value as preferenceState.skin used in the call.
    val resolvedSkin = remember(selectedSkin, deployment, skins) {
        resolve(skins, preferenceState.skin, deployment)
    }
    val skinImages = remember(resolvedSkin, skins) { skins.images(resolvedSkin) }
    LaunchedEffect(snapshot) {
        if (snapshot != null) {
            // Keeps only the second space-separated token of the formatted local time, so a value
            // shaped like "day time" yields "time", and an empty string if there is no space.
            updatedAt = services.localTime(Clock.System.now().toEpochMilliseconds().toString())
                .split(' ').getOrNull(1).orEmpty()
        }
    }
    val manualDesk = remember(client, scope) {
        // The desk issues engine calls only through this lambda, which forwards method and params
        // to client.call.
        ManualDesk({ method, params -> client.call(method, params) }, scope, watchStore)
    }
    DisposableEffect(manualDesk) { ManualDeskDisposer(manualDesk) }
    LaunchedEffect(client, manualDesk) {
        // Rethrowing cancellation lets the effect stop normally when client or desk changes or the
        // workspace leaves composition.
        try {
            client.events.collect(ManualDeskCollector(manualDesk))
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // Errors from the event stream end collection without being reported.
        }
    }
    LaunchedEffect(language) { manualDesk.language = language }
    var didSelectInitialPage by remember { mutableStateOf(false) }
    // Keyed on a boolean, so this runs when the first snapshot appears. It jumps to Connections at
    // most once, and only if the engine reports no connections and the user is still on Overview.
    LaunchedEffect(snapshot != null) {
        if (snapshot != null && !didSelectInitialPage) {
            didSelectInitialPage = true
            if (rows(engineState, "connections").isEmpty() && page == WorkspacePage.Overview) {
                page = WorkspacePage.Connections
            }
        }
    }
    LaunchedEffect(snapshot, connected) {
        policies.observe(engineState, connected)
        snapshot?.let { settings.observe(it, connected) }
        if (manualOrders) {
            val currentGroups = rows(engineState, "groups").map { text(it, "id") }
            val selectedGroup = selections[WorkspacePage.Manual].orEmpty()
            // If the remembered Manual group no longer exists, it falls back to the first group,
            // or to an empty id when there are none. For example, with groups a and b and a stored
            // c, it becomes a.
            if (selectedGroup !in currentGroups) selections[WorkspacePage.Manual] = currentGroups.firstOrNull().orEmpty()
            manualDesk.observe(engineState, connected, selections[WorkspacePage.Manual].orEmpty())
        }
    }
    LaunchedEffect(page) {
        // Runs on first composition too, so the desk receives leave while the initial page is
        // Overview.
        if (page == WorkspacePage.Manual) manualDesk.enter() else manualDesk.leave()
    }
    // Follows the engine's stored language setting; only zh or en are forwarded, and any other
    // value leaves the UI language unchanged.
    LaunchedEffect(text(obj(engineState, "settings"), "language")) {
        val preferred = text(obj(engineState, "settings"), "language")
        if (preferred == "zh" || preferred == "en") onLanguage(preferred)
    }
    // These let the long-lived collector below read the newest preferences, theme and language
    // without restarting the collection.
    val latestPrefs = rememberUpdatedState(preferenceState)
    val latestSkin = rememberUpdatedState(resolvedSkin)
    val latestLanguage = rememberUpdatedState(language)
    // Survives recomposition, so the two-second throttle spans every episode of this workspace.
    val lastNotice = remember { Ref.ObjectRef<Long?>() }
    val latestEngineState = rememberUpdatedState(engineState)
    LaunchedEffect(tracker) {
        tracker.episodes.collect(
            AlertCollector(
                isolated, lastNotice, services, latestPrefs, latestLanguage, latestSkin, manualOrders, pages,
                searches, selections, latestEngineState, pageState, showOfflineAccountsState, navigationSequenceState,
                navigationState, statusLineState,
            ),
        )
    }

    // Keys reach onPreviewKeyEvent only while focus is inside the root, so the root takes focus
    // once at start; a click on a control moves it further in.
    val rootFocus = remember { FocusRequester() }
    DesktopTheme(preferenceState, resolvedSkin, skinImages) {
        // onPreviewKeyEvent sees keys before focused children. The handler is rebuilt on every
        // recomposition, so it captures the current state and connection values.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(LocalAppColors.current.window)
                .testTag("workspace-root")
                .focusRequester(rootFocus)
                .focusable()
                .onPreviewKeyEvent(
                    ShortcutHandler(
                        connected,
                        running,
                        text,
                        scope,
                        statusLineState,
                        client,
                        language,
                        services,
                        messageState,
                        engineState,
                        pageState,
                        dialogState,
                    ),
                ),
        ) {
            // Requested from inside the root's content, once the root is laid out and can take it.
            LaunchedEffect(rootFocus) { rootFocus.requestFocus() }
            WorkspaceContent(
                language, client, prefsState, autoCollapseState, messageState, pages, text, manualOrders, engineState,
                desktopPreferences, remember(scope, services) { openLinkHandler(scope, services, messageState) }, pageState,
                snapshotState, searches, selections, showOfflineAccountsState, navigationSequenceState, navigationState,
                connected, scope, services, resolvedSkin, running, statusLineState, showingContactState, alertsState,
                showingAlertsState, statusState, policies, manualDesk, settings, deployment, skins, dialogState,
                updatedAtState,
            )
        }
    }
}

// Narrow windows get a fixed wide canvas; wider ones use the manual desk minimum.
private fun manualPageFloor(width: Dp): Dp = if (width < ManualStackWidth) 1560.dp else ManualWideMinimum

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
 * Each call launches openLinkAndReport in the given scope and returns at once; any failure goes to
 * messageState.
 */
private fun openLinkHandler(scope: CoroutineScope, services: DesktopServices, messageState: MutableState<String>): (String) -> Unit = { url ->
    scope.launch { openLinkAndReport(services, url, messageState) }
}

/**
 * Overwrites the previous message rather than appending to it.
 */
private fun messageHandler(messageState: MutableState<String>): (String) -> Unit = { messageState.value = it }

/**
 * Turns the page into a WorkspaceTarget named after the page and leaves all state changes to
 * navigate.
 */
private fun navigateHandler(
    manualOrders: Boolean,
    pages: List<WorkspacePage>,
    searches: SnapshotStateMap<WorkspacePage, String>,
    selections: SnapshotStateMap<WorkspacePage, String>,
    state: JsonObject,
    pageState: MutableState<WorkspacePage>,
    showOfflineState: MutableState<Boolean>,
    navigationSequenceState: MutableState<Long>,
    navigationState: MutableState<NavigationRequest?>
): (WorkspacePage) -> Unit = { page ->
    navigate(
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
    snapshotState: State<EngineSnapshot?>,
    searches: SnapshotStateMap<WorkspacePage, String>,
    selections: SnapshotStateMap<WorkspacePage, String>,
    pageState: MutableState<WorkspacePage>,
    showOfflineState: MutableState<Boolean>,
    navigationSequenceState: MutableState<Long>,
    navigationState: MutableState<NavigationRequest?>,
) {
    // Reads the snapshot's current value here, so the badge recomposes when the snapshot changes.
    val (label, tone) = connectionBadge(state, snapshotState.value, connected, text)
    Box(Modifier.padding(end = 2.dp), contentAlignment = Alignment.TopStart) { ShellBadge(label, tone) }
    val chips = runChips(state, text, manualOrders)
    // The cache keys on manualOrders, pages and state only. The other arguments are state holders
    // whose contents the handler reads when it runs, so later changes to their values still reach
    // it.
    val navigate = remember(manualOrders, pages, state) {
        NavigateHandler(manualOrders, pages, searches, selections, state, pageState, showOfflineState, navigationSequenceState, navigationState)
    }
    RunChips(chips, navigate)
}

/**
 * Forwards the command and payload, together with the captured state, to command.
 */
private fun commandHandler(
    running: SnapshotStateMap<String, Boolean>,
    text: UiText,
    scope: CoroutineScope,
    statusLine: MutableState<Pair<String, String>?>,
    client: EngineClient,
    language: String,
    services: DesktopServices,
    message: MutableState<String>,
): (EngineCommand, JsonObject) -> Unit = { method, payload ->
    command(running, text, scope, statusLine, client, language, services, message, method, payload)
}

/**
 * Replaces the shown dialog with the one passed in; null closes it.
 */
private fun dialogHandler(dialogState: MutableState<SetupDialog?>): (SetupDialog?) -> Unit = { dialogState.value = it }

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
    statusLineState: MutableState<Pair<String, String>?>,
    messageState: MutableState<String>,
    showingContactState: MutableState<Boolean>,
    tall: Boolean,
    alertsState: State<List<WorkspaceAlert>>,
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
                            tag = "shell-compact-refresh",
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
                            tag = "shell-contact"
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
                            tag = "shell-theme"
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
                    ShellErrorBanner(persistent, true, text, dismiss = remember { {} })
                    Spacer(Modifier.height(14.dp))
                } else if (messageState.value.isNotEmpty()) {
                    ShellErrorBanner(messageState.value, false, text, dismiss = remember { { messageState.value = "" } })
                    Spacer(Modifier.height(14.dp))
                }
                // Weight 1f lets the page body fill whatever height remains below the heading and
                // banners.
                FitWorkspacePage(
                    Modifier.weight(1f),
                    floorFor = if (pageState.value == WorkspacePage.Manual) {
                        // Only the Manual page is given a floor function. Every other page passes
                        // null.
                        remember { { value: Dp -> manualPageFloor(value) } }
                    } else {
                        null
                    },
                    pageKey = pageState.value,
                    content = pageContent
                )
            }
            // The status bar sits outside the padded column, so it spans the full width of the
            // right-hand area at the bottom.
            ShellStatusBar(statusLineState.value, updatedAtState.value, wide, compact, text, openLink)
        }
    }
}

/**
 * Records the selection before anything else, so the Connections page keeps the chosen id even
 * when no login command follows; the command payload is a JSON object holding only that id.
 */
private fun onConnectionSelected(
  selections: SnapshotStateMap<WorkspacePage, String>,
  opened: SetupDialog,
  running: SnapshotStateMap<String, Boolean>,
  text: UiText,
  scope: kotlinx.coroutines.CoroutineScope,
  statusLine: MutableState<Pair<String, String>?>,
  client: EngineClient,
  language: String,
  services: DesktopServices,
  messageState: MutableState<String>,
  id: String,
) {
  selections[WorkspacePage.Connections] = id
  // When the open setup dialog signs in on its own, no ConnectionLogin command is sent from here.
  if (opened.signsIn) return
  command(
    running, text, scope, statusLine, client, language, services, messageState,
    EngineCommand.ConnectionLogin, buildJsonObject { put("id", id) },
  )
}

/**
 * Only delegates to setDialog, so a dialog change is a plain state write with no other side
 * effects.
 */
private fun onDialogChanged(
  dialog: MutableState<SetupDialog?>,
  setup: SetupDialog,
) {
  setDialog(dialog, setup)
}

/**
 * Hosts the page scaffold inside the provided constraints so the width each page may use, the
 * sidebar mode, and the other runtime values can be read from the enclosing box.
 */
@Composable
private fun BoxWithConstraintsScope.WorkspaceContent(
  language: String,
  client: EngineClient,
  prefs: State<DesktopPreferences>,
  autoCollapse: MutableState<Boolean>,
  messageState: MutableState<String>,
  pages: List<WorkspacePage>,
  text: UiText,
  manualOrders: Boolean,
  state: JsonObject,
  desktopPreferences: DesktopPreferenceSession,
  openLink: (String) -> Unit,
  pageState: MutableState<WorkspacePage>,
  snapshot: State<EngineSnapshot?>,
  searches: SnapshotStateMap<WorkspacePage, String>,
  selections: SnapshotStateMap<WorkspacePage, String>,
  showOfflineAccounts: MutableState<Boolean>,
  navigationSequence: MutableState<Long>,
  navigation: MutableState<NavigationRequest?>,
  connected: Boolean,
  scope: kotlinx.coroutines.CoroutineScope,
  services: DesktopServices,
  skin: Skin,
  running: SnapshotStateMap<String, Boolean>,
  statusLine: MutableState<Pair<String, String>?>,
  showingContact: MutableState<Boolean>,
  alerts: State<List<WorkspaceAlert>>,
  showingAlerts: MutableState<Boolean>,
  status: State<EngineStatus>,
  editors: PolicyEditors,
  desk: ManualDesk,
  settings: SettingsSession,
  deployment: JsonObject,
  skins: SkinCatalog,
  dialog: MutableState<SetupDialog?>,
  updatedAt: MutableState<String>,
) {
  // The height thresholds leave a gap: at 740dp tall the box is neither compact (under 720) nor
  // tall (760 or more).
  val compact = maxHeight < 720.dp
  val wide = maxWidth >= 1_200.dp
  val tall = maxHeight >= 760.dp
  // Because && binds tighter than ||, the saved preference alone collapses the sidebar, while
  // auto-collapse only applies below 1200dp; e.g. 1100dp wide with auto-collapse on collapses it,
  // but 1300dp does not.
  val collapsed = prefs.value.sidebarCollapsed || autoCollapse.value && !wide
  // With no "window" image in the current skin nothing is drawn. Otherwise it is composed first,
  // so later content sits on top, filling the box and cropping from the top centre.
  LocalSkinImages.current.image("window")?.let { window ->
    Image(
      window,
      null,
      Modifier.matchParentSize(),
      alignment = Alignment.TopCenter,
      contentScale = ContentScale.Crop,
    )
  }

  // The width a page may use: the box width minus the sidebar and a fixed margin.
  val sidebarWidth = if (collapsed) CollapsedSidebar else ExpandedSidebar
  // For a 1400dp box this gives 1400 - 224 - 48 = 1128dp when expanded and 1400 - 72 - 48 = 1280dp
  // when collapsed.
  val pageWidth = maxWidth - sidebarWidth - 48.dp

  // Remembered without keys, so the same callback instance is provided on every recomposition, and
  // locals that read it do not change identity.
  val onMessage = androidx.compose.runtime.remember<(String) -> Unit> {
    messageHandler(messageState)
  }
  // Keyed on client, so a new stop-all action is built only when the engine client instance
  // changes.
  val stopAll = androidx.compose.runtime.remember(client) { DisarmAllCall(client) }
  // Shared by the dialogs and every page that calls the engine directly; failures reach the
  // caller.
  val request: suspend (EngineCommand, JsonObject) -> JsonElement = androidx.compose.runtime.remember(client) {
    { method, payload -> client.call(method, payload) }
  }

  // These values reach any composable under WorkspacePageContent without being passed as
  // parameters, and each stays current as this box recomposes.
  androidx.compose.runtime.CompositionLocalProvider(
    LocalTextLanguage provides language,
    LocalReport provides onMessage,
    LocalStopAll provides stopAll,
    LocalPageWidth provides pageWidth,
  ) {
    // The derived layout flags travel alongside the raw state holders, so pages get both the
    // measured size class and the means to change state.
    WorkspacePageContent(pages,collapsed,text,manualOrders,state,desktopPreferences,openLink,pageState,snapshot,searches,selections,showOfflineAccounts,navigationSequence,navigation,autoCollapse,compact,wide,connected,scope,services,client,language,skin,running,statusLine,messageState,showingContact,tall,alerts,showingAlerts,status,editors,desk,settings,deployment,skins,dialog,updatedAt,request)
    // The dialogs sit over the frame, inside the same locals, so Ctrl+Shift+X in a dialog stops
    // all. When the brand's translated contact label is empty, a generic Contact label is used.
    if (showingContact.value) TextDialog(text.tr(skin.brand.contactLabelZh, skin.brand.contactLabelEn).ifEmpty { text.tr("联系", "Contact") }, skin.brand.contactText, text) { showingContact.value = false }
    // key(dialog) gives each distinct dialog a fresh subtree, so state from a previous dialog is
    // not reused. Dismissing clears the dialog, and the trailing lambda swaps in another dialog.
    dialog.value?.let { opened -> androidx.compose.runtime.key(opened) { SetupDialogs(opened, text, connected, request, { dialog.value = null }, { id -> onConnectionSelected(selections, opened, running, text, scope, statusLine, client, language, services, messageState, id) }, services, desktopPreferences) { onDialogChanged(dialog, it) } } }
    if (showingAlerts.value) {
      val alertNavigate = androidx.compose.runtime.remember(manualOrders, pages, state) {
        NavigateHandler(manualOrders, pages, searches, selections, state, pageState, showOfflineAccounts, navigationSequence, navigation)
      }
      WorkspaceAlertsDialog(alerts.value, text, connected, stopAll, { showingAlerts.value = false }, alertNavigate)
    }
  }
}


private fun setDialog(
  dialog: MutableState<SetupDialog?>,
  value: SetupDialog,
) {
  dialog.value = value
}

/**
 * Joins the frame and the page body: one command runner for the frame's buttons and the pages,
 * page clicks that go through navigate and clear the status line, the badge and run chips as the
 * frame's tabs, and the current page as its content.
 */
@Composable
private fun WorkspacePageContent(
  pages: List<WorkspacePage>,
  collapsed: Boolean,
  text: UiText,
  manualOrders: Boolean,
  state: JsonObject,
  desktopPreferences: DesktopPreferenceSession,
  openLink: (String) -> Unit,
  pageState: MutableState<WorkspacePage>,
  snapshot: State<EngineSnapshot?>,
  searches: SnapshotStateMap<WorkspacePage, String>,
  selections: SnapshotStateMap<WorkspacePage, String>,
  showOfflineAccounts: MutableState<Boolean>,
  navigationSequence: MutableState<Long>,
  navigation: MutableState<NavigationRequest?>,
  autoCollapse: MutableState<Boolean>,
  compact: Boolean,
  wide: Boolean,
  connected: Boolean,
  scope: CoroutineScope,
  services: DesktopServices,
  client: EngineClient,
  language: String,
  skin: Skin,
  running: SnapshotStateMap<String, Boolean>,
  statusLine: MutableState<Pair<String, String>?>,
  messageState: MutableState<String>,
  showingContact: MutableState<Boolean>,
  tall: Boolean,
  alerts: State<List<WorkspaceAlert>>,
  showingAlerts: MutableState<Boolean>,
  status: State<EngineStatus>,
  editors: PolicyEditors,
  desk: ManualDesk,
  settings: SettingsSession,
  deployment: JsonObject,
  skins: SkinCatalog,
  dialog: MutableState<SetupDialog?>,
  updatedAt: MutableState<String>,
  request: suspend (EngineCommand, JsonObject) -> JsonElement,
) {
  val run = remember(text, scope, services, client, language) {
    commandHandler(running, text, scope, statusLine, client, language, services, messageState)
  }
  // Changing page also clears the status line, so a message from one page does not linger on the
  // next.
  val navigate = remember(manualOrders, pages, state) {
    navigateHandler(manualOrders, pages, searches, selections, state, pageState, showOfflineAccounts, navigationSequence, navigation)
  }
  val select = remember(navigate) { { page: WorkspacePage -> navigate(page); statusLine.value = null } }
  WorkspaceFrame(
    pages, collapsed, text, manualOrders, state, desktopPreferences, openLink, pageState, snapshot, autoCollapse,
    compact, wide, connected, scope, services, client, language, skin, statusLine, messageState, showingContact,
    tall, alerts, showingAlerts, status, updatedAt,
    command = { method -> run(method, emptyPayload) },
    onSelectPage = select,
    tabs = { chipRow(state, connected, text, manualOrders, pages, snapshot, searches, selections, pageState, showOfflineAccounts, navigationSequence, navigation) },
  ) {
    workspacePageContent(
      selections, searches, text, scope, services, client, language, connected, state, manualOrders, pages, running,
      editors, desk, settings, desktopPreferences, deployment, skins, pageState, statusLine, messageState, dialog,
      showOfflineAccounts, navigationSequence, navigation, snapshot, alerts, request,
    )
  }
}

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
    running: SnapshotStateMap<String, Boolean>,
    editors: PolicyEditors,
    desk: ManualDesk,
    settings: SettingsSession,
    desktopPreferences: DesktopPreferenceSession,
    deployment: JsonObject,
    skins: SkinCatalog,
    pageState: MutableState<WorkspacePage>,
    statusLineState: MutableState<Pair<String, String>?>,
    messageState: MutableState<String>,
    dialogState: MutableState<SetupDialog?>,
    showOfflineAccountsState: MutableState<Boolean>,
    navigationSequenceState: MutableState<Long>,
    navigationState: MutableState<NavigationRequest?>,
    snapshotState: State<com.brineza.desktop.protocol.EngineSnapshot?>,
    alertsState: State<List<WorkspaceAlert>>,
    request: suspend (EngineCommand, JsonObject) -> JsonElement,
) {
    // Selection and query are keyed by the current page, so each page keeps its own. A page with
    // no entry yet reads as an empty string.
    val selected = selections[pageState.value] ?: ""
    val query = searches[pageState.value] ?: ""
    // `run` is rebuilt only when one of these keys changes. `running`, `statusLineState` and
    // `messageState` are captured from the composition that created it, so swapping those objects
    // alone would not reach the lambda.
    val run = remember(text, scope, services, client, language) {
        commandHandler(running, text, scope, statusLineState, client, language, services, messageState)
    }
    // These key-less lambdas read `pageState.value` when invoked, not when created. A search typed
    // after switching pages is therefore stored under the new page.
    val open = remember { dialogHandler(dialogState) }
    val search = remember { searchHandler(searches, pageState) }
    // The empty state is only shown while connected. When offline, the page composable renders
    // even if `emptyPage` would report no content.
    val empty = connected && emptyPage(pageState.value, state)
    if (empty) {
        // `create` hands the page, message and dialog states to `newGroup`, which drives the
        // creation flow from the current engine state.
        val create = remember(state, text) {
            NewGroupAction(state, text, pageState, messageState, dialogState)
        }
        // Same navigation path the Overview uses, fixed to the Connections target. It is
        // remembered against the values `navigate` reads, so it sees fresh `pages` and `state`.
        val navigateTo = remember(manualOrders, pages, state) {
            NavigateHandler(
                manualOrders, pages, searches, selections, state, pageState, showOfflineAccountsState,
                navigationSequenceState, navigationState,
            )
        }
        val openConnections = remember(navigateTo) { { navigateTo(WorkspaceTarget("Connections")) } }
        EmptyWorkspace(pageState.value, state, text, open, create, openConnections)
    } else {
        when (pageState.value) {
            WorkspacePage.Connections -> {
                // `request` passes the call straight to `client.call`; it is re-created only when the
                // client instance changes.
                val select = remember { selectionHandler(selections, pageState) }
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
                val select = remember { selectionHandler(selections, pageState) }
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
                    NavigateHandler(
                        manualOrders, pages, searches, selections, state, pageState, showOfflineAccountsState,
                        navigationSequenceState, navigationState,
                    )
                }
                OverviewPage(snapshotState.value, connected, text, services, alertsState.value, navigateTo)
            }
            WorkspacePage.Groups -> {
                // Groups get both the create flow and direct requests, plus the policy editors and
                // the `manualOrders` flag.
                val create = remember(state, text) {
                    NewGroupAction(state, text, pageState, messageState, dialogState)
                }
                val select = remember { selectionHandler(selections, pageState) }
                GroupPage(
                    state, selected, query, text, connected, run, open, create, editors, request, services,
                    navigationState.value, manualOrders, select,
                    desktopPreferences.state.collectAsState().value.hideSizing,
                )
            }
            WorkspacePage.Manual -> {
                // Dark surfaces get the dark variant of the order desk.
                val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
                // Manual selection goes through `deskSelectionHandler` instead of writing the map
                // directly. It is re-keyed on `desk`, `state` and `connected` because those are
                // passed to it.
                val select = remember(desk, state, connected) {
                    deskSelectionHandler(selections, desk, state, connected, pageState)
                }
                ManualOrdersPage(
                    state, desk, selected, query, text, connected, dark, run, request, open, services,
                    navigationState.value, select,
                )
            }
            // Board renders from the typed snapshot rather than the raw state JSON. It takes both
            // search and select callbacks.
            WorkspacePage.Board -> {
                val select = remember { selectionHandler(selections, pageState) }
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
                // Skins are offered only when the deployment's `showSkinSetting` flag is set.
                // Otherwise the page receives an empty list.
                SettingsPage(
                    state, text, connected, settings, desktopPreferences, services, request, open,
                    if (flag(deployment, "showSkinSetting")) skins.available() else emptyList(),
                )
            }
            // Activity receives the search callback, so edits update its own entry in `searches`.
            WorkspacePage.Activity -> {
                ActivityPage(state, query, text, services, connected, request, navigationState.value, search)
            }
        }
    }
}

private fun navigate(manualOrders: Boolean, pages: List<WorkspacePage>, searches: SnapshotStateMap<WorkspacePage, String>, selections: SnapshotStateMap<WorkspacePage, String>, state: JsonObject, page: MutableState<WorkspacePage>, showOfflineAccounts: MutableState<Boolean>, navigationSequence: MutableState<Long>, navigation: MutableState<NavigationRequest?>, requested: WorkspaceTarget)  {
    // Order tabs move to the Manual page when manual orders are on; otherwise Manual falls back to Groups.
    val target = if (manualOrders && requested.page == "Groups" && requested.tab in setOf("Requests", "Flatten")) requested.copy(page = "Manual") else if (!manualOrders && requested.page == "Manual") requested.copy(page = "Groups") else requested
    // A page name that is not in pages opens Overview.
    val next = pages.firstOrNull { it.name == target.page } ?: WorkspacePage.Overview
    page.value = next
    searches[next] = ""
    if (next in groupScopedPages) {
        val current = selections[next].orEmpty()
        val known = state.rows("groups").map { it.text("id") }
        // A requested group id is used only if that group still exists; otherwise the selection
        // becomes empty. Without a requested id, the current selection is kept if it is known,
        // else the first group is chosen, or empty when there are no groups.
        selections[next] = when {
            target.groupId.isNotEmpty() -> target.groupId.takeIf { it in known }.orEmpty()
            current in known -> current
            else -> known.firstOrNull().orEmpty()
        }
    }
    if (next == WorkspacePage.Accounts && target.account.isNotEmpty()) {
        selections[next] = target.account
        // Only an account row that is explicitly offline turns the offline filter on, so the
        // selected account stays visible. A missing row yields null and leaves the filter
        // unchanged.
        if (state.rows("accounts").firstOrNull { it.text("key") == target.account }?.flag("online") == false) showOfflineAccounts.value = true
    }
    // The counter is incremented first and read back, so every request carries a new number, even
    // when the target repeats.
    navigationSequence.value += 1
    navigation.value = NavigationRequest(navigationSequence.value, target)
}

private fun command(
    running: SnapshotStateMap<String, Boolean>,
    uiText: UiText,
    scope: CoroutineScope,
    statusLine: MutableState<Pair<String, String>?>,
    client: EngineClient,
    language: String,
    services: DesktopServices,
    message: MutableState<String>,
    method: EngineCommand,
    payload: JsonObject = emptyPayload,
    success: (JsonElement) -> Unit = ::commandAck,
) {
    // One operation per method and id at a time.
    val operation = "${method.method}:${payload.text("id")}"
    // A repeat call with the same key is dropped silently while the first is still pending.
    if (running[operation] == true) return
    running[operation] = true
    statusLine.value = uiText.tr("操作处理中…", "Operation in progress…") to "warning"
    scope.launch {
        val time = { services.localTime(Clock.System.now().toEpochMilliseconds().toString()) }
        // Cancellation is rethrown so it is never reported as a failure; the finally block still
        // releases the key.
        try {
            // The message is cleared and success runs only after the call returns. Both happen
            // before the completion status is set.
            val result = client.call(method, payload); message.value = ""; success(result)
            statusLine.value = uiText.tr("操作已完成 ", "Operation completed ") + time() to "success"
        }
        catch (cause: CancellationException) { throw cause }
        catch (cause: Exception) {
            // Engine errors pass their code; any other exception passes an empty code together
            // with its message.
            message.value = engineMessage((cause as? EngineException)?.code.orEmpty(), cause.message.orEmpty(), language)
            statusLine.value = uiText.tr("操作未完成，请核对状态 ", "Operation incomplete; review its state ") + time() to "error"
        }
        finally { running.remove(operation) }
    }
}

private fun newGroup(
    state: JsonObject,
    uiText: UiText,
    page: MutableState<WorkspacePage>,
    message: MutableState<String>,
    dialog: MutableState<SetupDialog?>,
) {
    // A group needs a leader and at least one follower online.
    val online = state.rows("accounts").count { it.flag("online") }
    // With one leader online and no follower, for example, the count is 1, so the user is sent to
    // Connections instead of the dialog.
    if (online < 2) {
        page.value = WorkspacePage.Connections
        message.value = uiText.tr("先完成网页登录，等待主账户和至少一个跟随账户同步。", "Complete sign-in and wait for a leader and at least one follower to synchronize.")
    } else dialog.value = SetupDialog.EditGroup(null, state)
}

/*
 * Handles keyboard shortcuts and returns true when a key press was consumed. Only key-down events
 * are considered, and only while connected is true. connected is fixed at construction, so a
 * change in connection state needs a new handler. Ctrl+Shift+X sends GroupDisarmAll and F5 sends
 * Snapshot, both through command with the shared running map, status line and message state.
 * Ctrl+N opens the new-group flow through newGroup.
 */
private class ShortcutHandler(
    private val connected: Boolean,
    private val running: SnapshotStateMap<String, Boolean>,
    private val text: UiText,
    private val scope: CoroutineScope,
    private val statusLine: MutableState<Pair<String, String>?>,
    private val client: EngineClient,
    private val language: String,
    private val services: DesktopServices,
    private val message: MutableState<String>,
    private val state: JsonObject,
    private val page: MutableState<WorkspacePage>,
    private val dialog: MutableState<SetupDialog?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(value: KeyEvent): Boolean =
        if (value.type == KeyEventType.KeyDown && connected) {
            when {
                // This case is checked before Ctrl+N, so the shift requirement only matters for X.
                value.key == Key.X && value.isCtrlPressed && value.isShiftPressed -> {
                    command(
                        running,
                        text,
                        scope,
                        statusLine,
                        client,
                        language,
                        services,
                        message,
                        EngineCommand.GroupDisarmAll,
                    )
                    true
                }
                // Shift is not checked, so Ctrl+Shift+N also opens a new group.
                value.key == Key.N && value.isCtrlPressed -> {
                    newGroup(state, text, page, message, dialog)
                    true
                }
                // F5 ignores modifiers, so Ctrl+F5 or Shift+F5 also requests a snapshot.
                value.key == Key.F5 -> {
                    command(
                        running,
                        text,
                        scope,
                        statusLine,
                        client,
                        language,
                        services,
                        message,
                        EngineCommand.Snapshot,
                    )
                    true
                }
                else -> false
            }
        } else {
            false
        }
}

/*
 * Wraps navigate as a (WorkspaceTarget) -> Unit. The page list, search and selection maps, the
 * state object and the navigation MutableStates are fixed at construction. Callers then only
 * supply a target. All effects come from navigate writing into the held state.
 */
private class NavigateHandler(
    private val manualOrders: Boolean,
    private val pages: List<WorkspacePage>,
    private val searches: SnapshotStateMap<WorkspacePage, String>,
    private val selections: SnapshotStateMap<WorkspacePage, String>,
    private val state: JsonObject,
    private val page: MutableState<WorkspacePage>,
    private val showOfflineAccounts: MutableState<Boolean>,
    private val navigationSequence: MutableState<Long>,
    private val navigation: MutableState<NavigationRequest?>,
) : (WorkspaceTarget) -> Unit {
    /**
     * The target is the only value that varies per call. The same held state is passed on every
     * invocation.
     */
    override fun invoke(target: WorkspaceTarget) {
        navigate(
            manualOrders,
            pages,
            searches,
            selections,
            state,
            page,
            showOfflineAccounts,
            navigationSequence,
            navigation,
            target,
        )
    }
}

/*
 * Wraps an EngineClient in a no-argument suspending callback that sends the group disarm-all
 * command.
 */
private class DisarmAllCall(
    private val client: EngineClient
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Only the command is passed, and the call's result is discarded.
        client.call(EngineCommand.GroupDisarmAll)
    }
}

/*
 * Wraps newGroup as a no-argument action holding its state, text, page, message and dialog, for
 * use where only a () -> Unit fits.
 */
private class NewGroupAction(
    private val state: JsonObject,
    private val text: UiText,
    private val page: MutableState<WorkspacePage>,
    private val message: MutableState<String>,
    private val dialog: MutableState<SetupDialog?>,
) : () -> Unit {
    override fun invoke() {
        newGroup(state, text, page, message, dialog)
    }
}

/*
 * Turns each incoming AlertEpisode into at most one user notice. Notices are throttled through the
 * lastNotice timestamp. The collector first tries a desktop notification whose action navigates to
 * the episode's target. It falls back to the attention signal, and puts a warning on the status
 * line if a wanted system notification failed. Preferences, language and skin are read from State
 * at each emit, so later changes apply without building a new collector.
 */
private class AlertCollector(
    private val isolated: Boolean,
    private val lastNotice: Ref.ObjectRef<Long?>,
    private val services: DesktopServices,
    private val latestPrefs: State<DesktopPreferences>,
    private val latestLanguage: State<String>,
    private val latestSkin: State<Skin>,
    private val manualOrders: Boolean,
    private val pages: List<WorkspacePage>,
    private val searches: SnapshotStateMap<WorkspacePage, String>,
    private val selections: SnapshotStateMap<WorkspacePage, String>,
    private val state: State<JsonObject>,
    private val page: MutableState<WorkspacePage>,
    private val showOfflineAccounts: MutableState<Boolean>,
    private val navigationSequence: MutableState<Long>,
    private val navigation: MutableState<NavigationRequest?>,
    private val statusLine: MutableState<Pair<String, String>?>,
) : FlowCollector<AlertEpisode> {
    override suspend fun emit(value: AlertEpisode): Unit {
        if (isolated) return
        val now = Clock.System.now().toEpochMilliseconds()
        // Alerts arriving within two seconds of the previous notice are dropped.
        val last = lastNotice.element
        // Example: last 10_000 and now 11_500 gives 1_500, below 2_000, so the alert is dropped.
        // The stored time stays at 10_000, so the window runs from the last accepted notice, not
        // the last arrival.
        if (last != null && now - last < 2_000L) return
        // The time is recorded before delivery is tried, so a failed notification still starts a
        // new two-second window.
        lastNotice.element = now
        val latestPreferences = latestPrefs.value
        val text = UiText(latestLanguage.value)
        // delivered is false either when system alerts are off or when notify reports it could not
        // show the notice; both cases lead to the fallback below.
        var delivered =
            if (latestPreferences.systemAlerts) {
                services.notify(
                    text.tr(
                        " · 需要核对",
                        " · Review needed",
                    ).let { latestSkin.value.brand.title + it },
                    text.tr(
                        "交易或连接状态需要核对。点击回到应用查看当前状态。",
                        "Trading or connection status needs review. Click to inspect the current state.",
                    ),
                    latestPreferences.soundAlerts,
                ) {
                    // The trailing lambda given to notify captures the episode and calls navigate
                    // with value.target, the same routing NavigateHandler performs.
                    navigate(
                        manualOrders,
                        pages,
                        searches,
                        selections,
                        state.value,
                        page,
                        showOfflineAccounts,
                        navigationSequence,
                        navigation,
                        value.target,
                    )
                }
            } else {
                false
            }
        // Runs for both undelivered cases, passing the sound preference through.
        if (!delivered) services.attention(latestPreferences.soundAlerts)
        // The warning appears only when system alerts were wanted but failed. With system alerts
        // turned off, the status line is left as it was.
        if (latestPreferences.systemAlerts && !delivered) {
            statusLine.value =
                text.tr(
                    "系统通知暂不可用；请查看应用内提醒。",
                    "System notification unavailable; review the in-app alerts.",
                ) to "warning"
        }
        return
    }
}
