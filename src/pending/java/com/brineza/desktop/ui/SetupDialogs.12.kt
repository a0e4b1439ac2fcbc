/*
 * Rebuilds a group draft without mutating it whenever one follower row's name, code or enabled
 * flag changes. Each setter copies the row and passes it to a shared updater, which swaps it into
 * the follower list and reports the new draft through the change callback. A composable header
 * cell sizes its column as either fixed or flexible.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.FollowerDraft
import com.brineza.desktop.model.GroupDraft

// Follower table helpers: the row edits that rebuild a group draft when one follower row
// changes, and the table header cell.

// Replaces the follower with the same rowId and hands the new draft to the caller.
private fun FollowerTableUpdate(
    change: (GroupDraft) -> Unit,
    draft: GroupDraft,
    row: FollowerDraft
) {
    // Rows keep their order, and every row with a matching rowId is replaced; if none matches,
    // change still receives an equal draft.
    change(draft.copy(followers = draft.followers.map { if (it.rowId == row.rowId) row else it }))
}

private fun FollowerTableSetName(row: FollowerDraft, change: (GroupDraft) -> Unit, draft: GroupDraft, value: String) {
    FollowerTableUpdate(change, draft, row.copy(name = value))
}

// Codes longer than 12 characters are ignored.
private fun FollowerTableSetCode(row: FollowerDraft, change: (GroupDraft) -> Unit, draft: GroupDraft, value: String) {
    // A 12-character value is accepted, but a 13-character one is dropped without calling change,
    // so the old code stays.
    if (value.length <= 12) {
        FollowerTableUpdate(change, draft, row.copy(code = value))
    }
}

private fun FollowerTableSetEnabled(row: FollowerDraft, change: (GroupDraft) -> Unit, draft: GroupDraft, value: Boolean) {
    FollowerTableUpdate(change, draft, row.copy(enabled = value))
}

@Composable
private fun FollowerTableHeader(
    label: String,
    width: Dp?,
    scope: RowScope
) {
    val actualWidth = width
    // Weight is only available inside RowScope, hence with(scope); a null width gives a flexible
    // column at least 250dp wide.
    val columnModifier = if (actualWidth == null) with(scope) { Modifier.weight(1f) }.widthIn(min = 250.dp) else Modifier.width(actualWidth)
    Box(Modifier.then(columnModifier).fillMaxHeight().padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
        WText(label, 12, "OnSurfaceVariant", bold = true, maxLines = 1)
    }
}
