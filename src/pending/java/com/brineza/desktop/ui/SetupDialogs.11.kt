/*
 * Edits one group's settings and its followers inside a dialog. The draft is kept only in local
 * Compose state, starting from the dialog's initial group. The settings card and the follower
 * table each receive the current draft and report edits as whole new GroupDraft copies, which
 * replace the state and cause a recomposition. New follower rows get ids from a counter that only
 * moves forward, and the table uses those ids to find rows.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.FollowerDraft
import com.brineza.desktop.model.GroupDraft

@Composable
private fun GroupEditor(
    dialog: SetupDialog.EditGroup,
    text: UiText,
    connected: Boolean,
    invoke: (GroupDraft, Boolean, String?) -> Unit,
    dismiss: () -> Unit,
    stop: (String?) -> Unit,
) {
    // The draft is remembered per dialog value, so a different EditGroup starts again from its own
    // initial draft.
    val draftState = remember(dialog, Unit) { mutableStateOf(dialog.initial) }
    // This is keyed on the draft state holder, so the Advanced toggle falls back to off whenever
    // the draft is reset for a new dialog.
    val advancedState = remember(draftState, Unit) { mutableStateOf(false) }
    // Row ids start at the initial follower count. With 3 followers the next rows get ids 3, then
    // 4, and so on. Removing rows never lowers the counter.
    val nextRowState = remember(dialog, draftState, Unit) { mutableStateOf(dialog.initial.followers.size) }
    val choices = dialog.servers
    // The enabled flag from FormDialog gates every input, checkbox and action below.
    // Saving hands the current draft and the Advanced choice to invoke.
    FormDialog(onDismiss = dismiss, onSubmit = { invoke(draftState.value, advancedState.value, null) }) { enabled ->
        WCard(Modifier.fillMaxWidth().padding(bottom = 16.dp), PaddingValues(16.dp)) {
            GroupSettings(
                draft = draftState.value,
                choices = choices,
                advanced = advancedState.value,
                enabled = enabled,
                text = text,
                onChange = { updated: GroupDraft -> draftState.value = updated },
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Both languages show the live follower count from the current draft.
            WText(text.tr("跟随账户  ·  ${draftState.value.followers.size}", "Followers  ·  ${draftState.value.followers.size}"), fontSize = 15, bold = true, modifier = Modifier.weight(1f).padding(bottom = 8.dp))
            WCheckBox(text.tr("高级设置", "Advanced"), advancedState.value, { advancedState.value = it }, Modifier.padding(end = 16.dp, bottom = 8.dp), enabled, "group-advanced")
            // At most 50 followers per group
            Action(text.tr("添加跟随账户", "Add follower"), "group-add-follower", enabled && draftState.value.followers.size < 50, WStyle.Tonal, "add", {
                // The post-increment hands the current counter value to the new row as its id,
                // then advances the counter. The list is replaced rather than mutated, so the
                // state change is observed.
                draftState.value = draftState.value.copy(followers = draftState.value.followers + FollowerDraft(id = nextRowState.value++))
            })
        }
        // The account check returns true only for a key not in dialog.usedAccounts. The weight
        // lets the table fill the remaining height, with at least 160dp.
        FollowerTable(draft = draftState.value, servers = choices, advanced = advancedState.value, editable = enabled, text = text, modifier = Modifier.weight(1f).heightIn(min = 160.dp), onAccountChange = { key: String -> dialog.usedAccounts.none { it == key } }, change = { updated: GroupDraft -> draftState.value = updated })
        WText(
            text.tr(
                "默认挂单镜像、同合约、全局数量上限；可在高级设置中修改。",
                "Defaults: order mirroring, same contract and global order limit. Change them under Advanced.",
            ),
            fontSize = 11,
            tone = "OnSurfaceVariant",
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}

@Composable
private fun FollowerTable(
    draft: GroupDraft,
    servers: List<String>,
    advanced: Boolean,
    editable: Boolean,
    text: UiText,
    modifier: Modifier,
    onAccountChange: (String) -> Boolean,
    change: (GroupDraft) -> Unit,
) {
    // Replaces every follower whose id matches and keeps the rest in order. An unknown id leaves
    // the list unchanged.
    fun update(row: FollowerDraft) {
        change(draft.copy(followers = draft.followers.map { if (it.id == row.id) row else it }))
    }
    LazyColumn(modifier) {
        // LazyColumn requires unique keys, so follower ids must not repeat within a draft.
        items(draft.followers, key = { row: FollowerDraft -> row.id }) { row: FollowerDraft ->
            Row(modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each edit copies the row captured at composition and swaps it in through update.
                FollowerEditorCell(row.accountId, editable, { value: String -> update(row.copy(accountId = value)) })
                FollowerEditorCell(row.phone, editable, { value: String -> update(row.copy(phone = value)) })
                // Input longer than 12 characters is ignored
                FollowerEditorCell(row.alias, editable, { value: String -> if (value.length <= 12) update(row.copy(alias = value)) })
            }
        }
    }
}
