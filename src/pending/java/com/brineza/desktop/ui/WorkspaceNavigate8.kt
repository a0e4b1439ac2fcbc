/*
 * Packages navigation inputs into a callback taking a WorkspaceTarget. The Boolean, page list and
 * JsonObject are frozen at construction. The state maps and MutableState holders remain live
 * references, so each invoke lets navigate see current values rather than ones from construction.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.JsonObject

private class WorkspaceNavigate8(
    private val manualOrders: Boolean,
    private val pages: List<WorkspacePage>,
    private val searches: SnapshotStateMap<WorkspacePage, String>,
    private val selections: SnapshotStateMap<WorkspacePage, String>,
    private val state: JsonObject,
    private val pageDelegate: MutableState<WorkspacePage>,
    private val showOfflineAccountsDelegate: MutableState<Boolean>,
    private val navigationSequenceDelegate: MutableState<Long>,
    private val navigationDelegate: MutableState<NavigationRequest?>
) : (WorkspaceTarget) -> Unit {

    override fun invoke(target: WorkspaceTarget) {
        // Passes every captured value, then target, in navigate's parameter order.
        navigate(manualOrders, pages, searches, selections, state, pageDelegate, showOfflineAccountsDelegate, navigationSequenceDelegate, navigationDelegate, target)
    }
}
