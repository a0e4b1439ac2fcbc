/*
 * Routes navigation requests to a workspace page and its selection, runs engine commands with a
 * per-operation busy guard and status updates, and gates group creation on synchronized accounts.
 * navigate maps the requested target onto a known page, clears that page's search and picks a
 * valid group or account selection. It then bumps the shared navigation sequence and publishes the
 * request. command keys each in-flight call by method and payload id in the shared running map.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Pages whose selection is a group id.
private val groupScopedPages = setOf(
    WorkspacePage.Groups,
    WorkspacePage.Manual,
    WorkspacePage.Reconcile,
    WorkspacePage.History,
)

private fun navigate(manualOrders: Boolean, pages: List<WorkspacePage>, searches: SnapshotStateMap<WorkspacePage, String>, selections: SnapshotStateMap<WorkspacePage, String>, state: JsonObject, setPage: (WorkspacePage) -> Unit, setShowOfflineAccounts: (Boolean) -> Unit, currentNavigationSequence: () -> Long, setNavigationSequence: (Long) -> Unit, setNavigation: (NavigationRequest) -> Unit, requested: WorkspaceTarget)  {
    // Order tabs move to the Manual page when manual orders are on; otherwise Manual falls back to Groups.
    val target = if (manualOrders && requested.page == "Groups" && requested.tab in setOf("Requests", "Flatten")) requested.copy(page = "Manual") else if (!manualOrders && requested.page == "Manual") requested.copy(page = "Groups") else requested
    // A page name that is not in pages opens Overview.
    val next = pages.firstOrNull { it.name == target.page } ?: WorkspacePage.Overview
    setPage(next)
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
        if (state.rows("accounts").firstOrNull { it.text("key") == target.account }?.flag("online") == false) setShowOfflineAccounts(true)
    }
    // The counter is incremented first and read back, so every request carries a new number, even
    // when the target repeats.
    setNavigationSequence(currentNavigationSequence() + 1)
    setNavigation(NavigationRequest(currentNavigationSequence(), target))
}

private fun command(
    scope: CoroutineScope,
    client: EngineClient,
    language: String,
    services: DesktopServices,
    uiText: UiText,
    running: SnapshotStateMap<String, Boolean>,
    setMessage: (String) -> Unit,
    setStatusLine: (Pair<String, String>) -> Unit,
    method: EngineCommand,
    payload: JsonObject = emptyPayload,
    success: (JsonElement) -> Unit = {  },
) {
    // One operation per method and id at a time.
    val operation = "${method.method}:${payload.text("id")}"
    // A repeat call with the same key is dropped silently while the first is still pending.
    if (running[operation] == true) return
    running[operation] = true
    setStatusLine(uiText.tr("操作处理中…", "Operation in progress…") to "warning")
    scope.launch {
        val time = { services.localTime(Clock.System.now().toEpochMilliseconds().toString()) }
        // Cancellation is rethrown so it is never reported as a failure; the finally block still
        // releases the key.
        try {
            // The message is cleared and success runs only after the call returns. Both happen
            // before the completion status is set.
            val result = client.call(method, payload); setMessage(""); success(result)
            setStatusLine(uiText.tr("操作已完成 ", "Operation completed ") + time() to "success")
        }
        catch (cause: CancellationException) { throw cause }
        catch (cause: Exception) {
            // Engine errors pass their code; any other exception passes an empty code together
            // with its message.
            setMessage(engineMessage((cause as? EngineException)?.code.orEmpty(), cause.message.orEmpty(), language))
            setStatusLine(uiText.tr("操作未完成，请核对状态 ", "Operation incomplete; review its state ") + time() to "error")
        }
        finally { running.remove(operation) }
    }
}

private fun newGroup(
    state: JsonObject,
    setMessage: (String) -> Unit,
    uiText: UiText,
    setPage: (WorkspacePage) -> Unit,
    setDialog: (SetupDialog) -> Unit,
) {
    // A group needs a leader and at least one follower online.
    val online = state.rows("accounts").count { it.flag("online") }
    // With one leader online and no follower, for example, the count is 1, so the user is sent to
    // Connections instead of the dialog.
    if (online < 2) {
        setPage(WorkspacePage.Connections)
        setMessage(uiText.tr("先完成网页登录，等待主账户和至少一个跟随账户同步。", "Complete sign-in and wait for a leader and at least one follower to synchronize."))
    } else setDialog(SetupDialog.EditGroup(null, state))
}
