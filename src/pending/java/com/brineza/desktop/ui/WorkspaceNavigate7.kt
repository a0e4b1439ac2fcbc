/*
 * Captures navigation inputs once so a single callback taking a WorkspaceTarget can trigger
 * navigation later. manualOrders, pages and state are fixed when the callback is built. The
 * SnapshotStateMap and MutableState holders are passed as references, so navigate works on their
 * live contents when invoked.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.JsonObject

private class WorkspaceNavigate7(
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
        // Arguments must match navigate's parameter order, with target last.
        navigate(manualOrders, pages, searches, selections, state, pageDelegate, showOfflineAccountsDelegate, navigationSequenceDelegate, navigationDelegate, target)
    }
}
