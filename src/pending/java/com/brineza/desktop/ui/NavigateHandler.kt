/*
 * Wraps navigate as a (WorkspaceTarget) -> Unit. The page list, search and selection maps, the
 * state object and the navigation MutableStates are fixed at construction. Callers then only
 * supply a target. All effects come from navigate writing into the held state.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.serialization.json.JsonObject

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
