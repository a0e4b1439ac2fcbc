/*
 * Keeps the workspace's window-level Compose state and turns it into layout and actions.
 * WorkspaceContent reads the box constraints to derive the compact, wide, tall and collapsed flags
 * and the usable page width. It draws the skin's optional window backdrop, publishes shared values
 * through composition locals and hands everything to WorkspacePageContent. onConnectionSelected
 * stores the chosen connection and asks the engine to log in unless the open setup dialog handles
 * sign-in itself. The remaining helpers read or assign the value of a single state holder, so
 * callers can pass the holders around instead of their values.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.PolicyEditors
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.model.Skin
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineSnapshot
import com.brineza.desktop.protocol.EngineStatus
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Records the selection before anything else, so the Connections page keeps the chosen id even
 * when no login command follows; the command payload is a JSON object holding only that id.
 */
private fun onConnectionSelected(
  selections: SnapshotStateMap<WorkspacePage, String>,
  opened: SetupDialog,
  running: SnapshotStateMap<String, String>,
  text: UiText,
  scope: kotlinx.coroutines.CoroutineScope,
  statusLine: MutableState<Pair<String, String>>,
  client: EngineClient,
  language: String,
  services: DesktopServices?,
  messageState: MutableState<String>,
  id: String,
) {
  selections[WorkspacePage.Connections] = id
  // When the open setup dialog signs in on its own, no ConnectionLogin command is sent from here.
  if (opened.signsIn) return
  runCommand(
    running, text, scope, statusLine, client, language, services, messageState,
    EngineCommand.ConnectionLogin, buildJsonObject { put("id", id) },
  )
}

/**
 * Only delegates to setDialog, so a dialog change is a plain state write with no other side
 * effects.
 */
private fun onDialogChanged(
  dialog: MutableState<SetupDialog>,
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
  snapshot: State<EngineSnapshot>,
  searches: SnapshotStateMap<WorkspacePage, String>,
  selections: SnapshotStateMap<WorkspacePage, String>,
  showOfflineAccounts: MutableState<Boolean>,
  navigationSequence: MutableState<Long>,
  navigation: MutableState<NavigationRequest?>,
  connected: Boolean,
  scope: kotlinx.coroutines.CoroutineScope,
  services: DesktopServices?,
  skin: Skin,
  running: SnapshotStateMap<String, String>,
  statusLine: MutableState<Pair<String, String>>,
  showingContact: MutableState<Boolean>,
  alerts: State<List<WorkspaceAlert>>,
  showingAlerts: MutableState<Boolean>,
  status: State<EngineStatus>,
  editors: PolicyEditors,
  desk: ManualDesk,
  settings: SettingsSession,
  deployment: JsonObject,
  skins: SkinCatalog,
  dialog: MutableState<SetupDialog>,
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
  val sidebarWidth = if (collapsed) 72.dp else 224.dp
  // For a 1400dp box this gives 1400 - 224 - 48 = 1128dp when expanded and 1400 - 72 - 48 = 1280dp
  // when collapsed.
  val pageWidth = maxWidth - sidebarWidth - 48.dp

  // Remembered without keys, so the same callback instance is provided on every recomposition, and
  // locals that read it do not change identity.
  val onMessage = androidx.compose.runtime.remember<(String) -> Unit> {
    { message -> onMessageChanged(messageState, message) }
  }
  // Keyed on client, so a new stop-all action is built only when the engine client instance
  // changes.
  val stopAll = androidx.compose.runtime.remember(client) { stopAllAction(client) }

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
    WorkspacePageContent(pages,collapsed,text,manualOrders,state,desktopPreferences,openLink,pageState,snapshot,searches,selections,showOfflineAccounts,navigationSequence,navigation,autoCollapse,compact,wide,connected,scope,services,client,language,skin,running,statusLine,messageState,showingContact,tall,alerts,showingAlerts,status,editors,desk,settings,deployment,skins,dialog,updatedAt)
  }
}


/**
 * Each of these helpers reads a holder's value. When called during composition, the read is
 * recorded, so the caller recomposes when that value changes.
 */
private fun snapshotOf(state: State<EngineSnapshot>): EngineSnapshot = state.value

private fun statusOf(state: State<EngineStatus>): EngineStatus = state.value

private fun pageOf(pageState: MutableState<WorkspacePage>): WorkspacePage = pageState.value

/**
 * Setters assign the value directly; readers of the same holder then recompose, and nothing here
 * checks or compares the new value first.
 */
private fun setPage(
  pageState: MutableState<WorkspacePage>,
  page: WorkspacePage,
) {
  pageState.value = page
}

private fun dialogOf(dialog: MutableState<SetupDialog>): SetupDialog = dialog.value

private fun setDialog(
  dialog: MutableState<SetupDialog>,
  value: SetupDialog,
) {
  dialog.value = value
}

private fun messageOf(messageState: MutableState<String>): String = messageState.value

private fun setMessage(
  messageState: MutableState<String>,
  value: String,
) {
  messageState.value = value
}

private fun setStatusLine(
  statusLine: MutableState<Pair<String, String>>,
  value: Pair<String, String>,
) {
  statusLine.value = value
}

private fun statusLineOf(statusLine: MutableState<Pair<String, String>>): Pair<String, String> {
    return statusLine.value
}

private fun updatedAtOf(updatedAt: MutableState<String>): String = updatedAt.value

private fun setUpdatedAt(
  updatedAt: MutableState<String>,
  value: String,
) {
  updatedAt.value = value
}

private fun autoCollapseOf(autoCollapse: MutableState<Boolean>): Boolean = autoCollapse.value

private fun setAutoCollapse(
  autoCollapse: MutableState<Boolean>,
  value: Boolean,
) {
  autoCollapse.value = value
}

private fun showingContactOf(showingContact: MutableState<Boolean>): Boolean {
    return showingContact.value
}

private fun setShowingContact(showingContact: MutableState<Boolean>, value: Boolean) {
    showingContact.value = value
}

/**
 * The request is nullable, and setNavigation accepts null, which stores no request at all.
 */
private fun navigationOf(navigation: MutableState<NavigationRequest?>): NavigationRequest? = navigation.value

private fun setNavigation(
  navigation: MutableState<NavigationRequest?>,
  value: NavigationRequest?,
) {
  navigation.value = value
}

/**
 * The sequence is a plain Long; callers choose what to write, since setNavigationSequence assigns
 * whatever value it is given.
 */
private fun navigationSequenceOf(navigationSequence: MutableState<Long>): Long = navigationSequence.value

private fun setNavigationSequence(
  navigationSequence: MutableState<Long>,
  value: Long,
) {
  navigationSequence.value = value
}

private fun showingAlertsOf(showingAlerts: MutableState<Boolean>): Boolean = showingAlerts.value

private fun setShowingAlerts(
  showingAlerts: MutableState<Boolean>,
  value: Boolean,
) {
  showingAlerts.value = value
}

private fun showOfflineAccountsOf(showOfflineAccounts: MutableState<Boolean>): Boolean = showOfflineAccounts.value

private fun setShowOfflineAccounts(
  showOfflineAccounts: MutableState<Boolean>,
  value: Boolean,
) {
  showOfflineAccounts.value = value
}

/**
 * Alerts, like snapshot, status and prefs, arrive as read-only State, so this file can read them
 * but has no way to assign them.
 */
private fun alertsOf(alerts: State<List<WorkspaceAlert>>): List<WorkspaceAlert> = alerts.value

private fun prefsOf(prefs: State<DesktopPreferences>): DesktopPreferences = prefs.value
