/*
 * Builds the top-level desktop workspace. It collects the engine client's snapshot and status
 * flows, turns them into an engine state object, and feeds that state through LaunchedEffects into
 * the policy, settings, manual-order and alert helpers whenever the snapshot or connection
 * changes. UI state lives in remembered Compose state: the current page, the open dialog, the
 * message, navigation requests and per-page selections. That state goes to Shell and
 * UtilityDialogs along with callbacks that change it. Helpers created here are disposed when they
 * leave composition, and alert episodes become desktop notifications or sounds depending on
 * isolated.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.PolicyEditors
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.model.WatchSymbolStore
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.platform.UnavailableDesktopServices
import com.brineza.desktop.platform.UpdateProgress
import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineStatus
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.serialization.json.JsonObject

private val groupScopedPages = setOf(WorkspacePage.Groups, WorkspacePage.Board, WorkspacePage.Manual)

/**
 * When policyEditors, settingsEditor or preferences are null, instances are created here, tied to
 * the client and this composition's coroutine scope. manualOrders decides both whether the Manual
 * page is listed and whether the manual desk observes engine state, and isolated decides how alert
 * episodes are delivered.
 */
@Composable
fun Workspace(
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
    val snapshot by client.snapshots.collectAsState()
    val status by client.status.collectAsState()
    // Falls back to emptyPayload before the first snapshot arrives, so every lookup below always
    // receives a JsonObject.
    val engineState = snapshot?.state ?: emptyPayload
    // Only the Connected status counts as connected; every other status is passed on as
    // disconnected.
    val connected = status == EngineStatus.Connected
    val text = UiText(language)
    var page by remember { mutableStateOf(WorkspacePage.Overview) }
    var dialog by remember { mutableStateOf<AccountDialogState?>(null) }
    var message by remember { mutableStateOf("") }
    var statusLine by remember { mutableStateOf<Pair<String, String>?>(null) }
    var updatedAt by remember { mutableStateOf("") }
    // Reads update progress once per services instance, so a later install does not retrigger
    // this; it only reports an update that had already finished by composition time.
    LaunchedEffect(services) {
        val finished = services.updates?.progress?.value
        if (finished is UpdateProgress.Installed) {
            statusLine = updateInstalledText(finished.version, text) to "success"
        }
    }
    var groupsCollapsed by remember { mutableStateOf(true) }
    var showingContactSheet by remember { mutableStateOf(false) }
    var navigationRequest by remember { mutableStateOf<NavigationRequest?>(null) }
    // Bumped before each navigation request; onNavigationRequest copies it into the request so two
    // otherwise identical requests still differ and register as a state change.
    var navigationSequence by remember { mutableStateOf(0L) }
    var showingAlerts by remember { mutableStateOf(false) }
    var showingOfflineAccounts by remember { mutableStateOf(false) }
    // These three maps are keyed by page, so each page keeps its own group selection, search text
    // and running-mutation entry across page switches.
    val selectedGroups = remember { mutableStateMapOf<WorkspacePage, String>() }
    val accountSearches = remember { mutableStateMapOf<WorkspacePage, String>() }
    val runningMutations = remember { mutableStateMapOf<WorkspacePage, String>() }
    val scope = rememberCoroutineScope()

    // remember(services) keeps the same function reference for a given services object, so
    // reassigning time on every recomposition does not swap it needlessly.
    val alertCoordinator = remember(scope) { WorkspaceAlertTracker(scope) }
    alertCoordinator.time = remember(services) { services::localTime }
    val alerts by alertCoordinator.alerts.collectAsState()
    // Re-evaluates alerts on every snapshot, status or language change; the failure flag is true
    // only for the Failed status.
    LaunchedEffect(snapshot, status, language) {
        alertCoordinator.update(snapshot, status is EngineStatus.Failed, language)
    }
    DisposableEffect(alertCoordinator) {
        onDispose { alertCoordinator.dispose() }
    }

    // An injected editor always wins; otherwise one is created once per client and scope pair.
    val policies = policyEditors ?: remember(client, scope) { PolicyEditors(client, scope) }
    val settings = settingsEditor ?: remember(client, scope) { SettingsSession(client, scope) }
    val desktopPreferences = preferences ?: remember(scope) { DesktopPreferenceSession(scope = scope) }
    val preferenceState by desktopPreferences.state.collectAsState()
    val pages = WorkspacePage.entries.filter { it != WorkspacePage.Manual || manualOrders }
    val selectedSkin = preferenceState.skin
    // Keyed on selectedSkin, which is the same value as preferenceState.skin used in the call.
    val resolvedTheme = remember(selectedSkin, deployment, skins) {
        resolve(skins, preferenceState.skin, deployment)
    }
    val skinImages = remember(resolvedTheme, skins) { skins.images(resolvedTheme) }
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
    DisposableEffect(manualDesk) { onDispose { manualDesk.dispose() } }
    LaunchedEffect(client, manualDesk) {
        // Rethrowing cancellation lets the effect stop normally when client or desk changes or the
        // workspace leaves composition.
        try {
            client.events.collect(manualDesk::handle)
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
            val selectedGroup = selectedGroups[WorkspacePage.Manual].orEmpty()
            // If the remembered Manual group no longer exists, it falls back to the first group,
            // or to an empty id when there are none. For example, with groups a and b and a stored
            // c, it becomes a.
            if (selectedGroup !in currentGroups) selectedGroups[WorkspacePage.Manual] = currentGroups.firstOrNull().orEmpty()
            manualDesk.observe(engineState, connected, selectedGroups[WorkspacePage.Manual].orEmpty())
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
    val latestPrefs by rememberUpdatedState(preferenceState)
    val latestSkin by rememberUpdatedState(resolvedTheme)
    val latestLanguage by rememberUpdatedState(language)
    LaunchedEffect(alertCoordinator) {
        // Deduplicates consecutive episodes with the same id; null episodes are skipped and do not
        // reset the last id.
        var lastNotice: Any? = null
        alertCoordinator.episodes.collect { alert ->
            if (alert == null || alert.id == lastNotice) return@collect
            lastNotice = alert.id
            // In isolated mode a notification is posted whenever a notifications service exists.
            // Otherwise it also requires isSupported to be true, and a sound is played only
            // outside isolated mode.
            val notificationsEnabled = isolated || services.notifications?.isSupported == true
            if (notificationsEnabled) {
                services.notifications?.post(
                    alert.toDesktopLocalNotification(
                        latestLanguage,
                        latestPrefs.styleKey(latestSkin, manualOrders, pages, engineState),
                    ),
                )
            }
            if (!isolated) services.playNotificationSound?.post()
        }
    }

    DesktopTheme(preferenceState, resolvedTheme, skinImages) {
        WildcardSurface {
            // Changing page through onPage also clears the status line, so a message from one page
            // does not linger on the next.
            Shell(
                scope = scope,
                services = services,
                engineState = snapshot,
                status = status,
                text = text,
                client = client,
                language = language,
                runtimeState = engineState,
                page = page,
                pages = pages,
                message = message,
                runningMutations = runningMutations,
                statusLine = statusLine,
                dialog = dialog,
                groupsCollapsed = groupsCollapsed,
                onPage = { selected ->
                    page = selected
                    statusLine = null
                },
                onCollapse = { groupsCollapsed = !groupsCollapsed },
                onAddAccount = {
                    dialog = AccountDialogState.Add(
                        resolvedTheme.defaultGroup(rows(engineState, "groups").map { text(it, "id") }),
                    )
                },
                onTheme = { desktopPreferences.saveTheme(it.identifier) },
                preferences = preferenceState,
                onShowHistory = { desktopPreferences.showHistory() },
                onShowCharts = { desktopPreferences.showCharts() },
                onMinimize = { services.window?.minimize() },
                onMove = { dx, dy -> services.window?.moveBy(dx, dy) },
                onClose = { services.window?.close() },
                skin = resolvedTheme,
                themeCatalog = skins,
                manualDesk = manualDesk,
                policies = policies,
                settings = settings,
                selectedGroups = selectedGroups,
                accountSearches = accountSearches,
                lastChecked = updatedAt,
                onAccountsPage = { navigationSequence += 1; navigationRequest = NavigationRequest(0, "") },
                onDialog = { dialog = it },
                onDeleteGroup = { id, member -> dialog = AccountDialogState.Delete(id, member) },
                onShowContact = { showingContactSheet = true },
                alerts = alerts,
                showingAlerts = showingAlerts,
                showingOfflineAccounts = showingOfflineAccounts,
                onNavigationRequest = { request ->
                    navigationSequence += 1; navigationRequest = request.copy(sequence = navigationSequence)
                },
                onShowAlerts = { showingAlerts = true },
                onDismissAlerts = { showingAlerts = false },
            )
            // Which utility dialog shows is derived from the current dialog's host and title.
            // groupsById maps group id to display name and is empty until a snapshot exists.
            UtilityDialogs(
                host = dialog?.host,
                title = dialog?.title,
                language = language,
                engineState = engineState,
                connected = connected,
                groupsById = snapshot?.groups?.mapValues { it.value.name }.orEmpty(),
                selectedTheme = resolvedTheme,
                preferences = preferenceState,
                historySettings = settings,
                onShowAccountsPage = { navigationSequence += 1; navigationRequest = NavigationRequest(0, "") },
                onTheme = { desktopPreferences.saveTheme(it.identifier) },
                onForgetHistory = { desktopPreferences.forgetVisibility(it) },
                onForgetCurrentHistory = { selected ->
                    desktopPreferences.forgetVisibility(styleKey(selected))
                },
                onClearAllHistory = { desktopPreferences.clearAllVisibility() },
                onClearCurrentHistory = { accountID, currentTheme ->
                    desktopPreferences.forgetAccountVisibility(styleKey(currentTheme), accountID)
                },
                onShowMemberSettings = { selected ->
                    message = if (selected) Strings.loginWindowReopened(text)
                    else Strings.loginWindowCloseCurrentAccounts(text)
                },
                onDialog = { dialog = it },
                onClearMessage = { message = "" },
                onRetry = { client.retry() },
                onCopyText = { label, value -> services.copyText(label, value) },
            )
            // The callback closes the sheet in every case and records acknowledgement only when it
            // receives true.
            ContactDialog(showingContactSheet, preferenceState.windowsContactAcknowledged) {
                showingContactSheet = false
                if (it) desktopPreferences.acknowledgeContact()
            }
        }
    }
}
