/*
 * Flushes any pending policy edit first, then opens schedule authorization for the edited group
 * only when the editor's current state carries no error.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.GroupPolicyEditor

/** Flush any pending policy edit, then open the schedule authorization dialog
 *  when the edit state has no error. */
internal suspend fun schedulePanelAuthorize(
    editor: GroupPolicyEditor?,
    open: (SetupDialog) -> Unit,
) {
    editor?.flush()
    // The state is read after the flush. A null editor or null state opens nothing.
    editor?.state?.value
        ?.takeIf { it.error == null }
        ?.let { open(SetupDialog.ScheduleAuthorization(it.group)) }
}
