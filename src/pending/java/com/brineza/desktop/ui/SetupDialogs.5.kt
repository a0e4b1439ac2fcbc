/*
 * Builds the dialog for creating or editing a copy group and the follower table inside it.
 * GroupEditor keeps a GroupDraft in remembered state, works out which accounts can be picked, and
 * hands the draft, its setters and a flag for advanced settings to the shared form dialog's
 * content. On save, the draft's payload goes to the engine as a GroupSave command. FollowerTable
 * wraps the follower rows in a card and passes the same draft and update callback down, so edits
 * there replace the whole draft.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.GroupDraft
import com.brineza.desktop.model.copiesAccounts
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

// This excerpt holds the group editor dialog and the follower table that it shows.
// Members used here but declared elsewhere in this file:
// fun groupAccountChoice(account: JsonObject, state: JsonObject, text: UiText): String
// private fun groupEditorNextIndex(it: Int): Int?
// private fun groupEditorNameFor(text: UiText, it: Int): String
// groupEditorContent (by name only)
// followerTableContent (by name only)

@Composable
private fun GroupEditor(
    dialog: SetupDialog.EditGroup,
    t: UiText,
    connected: Boolean,
    send: suspend (EngineCommand, JsonObject) -> JsonElement,
    dismiss: () -> Unit,
    stop: suspend () -> Unit,
) {
    // A new group gets the first generated name that no existing group uses yet.
    val draft = remember {
        // The sequence ends when groupEditorNextIndex returns null, and first then throws if every
        // generated name is taken. Because it sits in remember, the name is chosen only once, when
        // the dialog is first composed.
        mutableStateOf(GroupDraft.from(dialog.row, generateSequence(1) { groupEditorNextIndex(it) }.map { index ->
            groupEditorNameFor(t, index)
        }.first { name ->
            rows(dialog.state, "groups").none { text(it, "name") == name }
        }))
    }
    // Starts at the number of followers the draft opened with and is passed to the content along
    // with the draft.
    val copiedScrollToken = remember { mutableStateOf(draft.value.followers.size) }
    // Start expanded when any follower already uses an advanced setting,
    // or when an existing group has flat sync turned off.
    val showAdvanced = remember {
        val row = dialog.row ?: emptyPayload
        mutableStateOf(
            rows(row, "followers").any {
                // A maxQuantity counts only as a non-string primitive that parses as a number, so
                // "5" as a string or a JSON null leaves the section collapsed.
                text(it, "copyMode") == "fills" ||
                    text(it, "contractMode") in setOf("mini", "micro") ||
                    (it.get("maxQuantity") as? JsonPrimitive)?.takeUnless { primitive ->
                        primitive.isString
                    }?.doubleOrNull != null
            } || (dialog.row != null && row["flatSync"] == JsonPrimitive(false))
        )
    }
    // Creating a group offers only accounts flagged online, while editing offers all of them; both
    // cases also require copiesAccounts to accept the account.
    val accountChoices = rows(dialog.state, "accounts")
        .filter { dialog.row != null || flag(it, "online") }
        .filter { copiesAccounts(dialog.state, it) }
        .map {
            Choice(text(it, "key"), groupAccountChoice(it, dialog.state, t))
        }
    val groupCreation = dialog.row == null
    // The dialog grows from 840×620 to 1100×740 dp while the advanced settings are shown.
    FormDialog(
        title = t.tr(
            if (groupCreation) "新建跟单组" else "编辑跟单组",
            if (groupCreation) {
                "New copy group"
            } else {
                "Edit copy group"
            },
        ),
        text = t,
        confirmText = t.tr("保存跟单组", "Save copy group"),
        connected = connected,
        dismiss = dismiss,
        save = { send(EngineCommand.GroupSave, draft.value.payload()) },
        stop = stop,
        stickySection = "groups",
        width = if (showAdvanced.value) 1_100.dp else 840.dp,
        height = if (showAdvanced.value) 740.dp else 620.dp,
    ) { confirming ->
        groupEditorContent(
            accountChoices,
            t,
            dialog,
            draft,
            showAdvanced,
            copiedScrollToken,
            confirming,
        )
    }
}

/**
 * Draws the follower rows in an unpadded card that fills the width of the caller's account menu
 * modifier.
 */
@Composable
private fun FollowerTable(
    draft: GroupDraft,
    accountChoices: List<Choice>,
    showAdvanced: Boolean,
    confirming: Boolean,
    t: UiText,
    accountMenuControl: Modifier,
    limitedCopy: (String) -> Boolean,
    update: (GroupDraft) -> Unit,
) {
    val wpf = localWpf.current
    // This scroll state is remembered here, so the table keeps its position across recompositions
    // and shares it with followerTableContent.
    val wpfScroll = rememberScrollState()

    WCard(
        modifier = accountMenuControl.fillMaxWidth(),
        contentPadding = PaddingValues(0.dp),
    ) {
        followerTableContent(wpf, wpfScroll, t, showAdvanced, draft, update, confirming, accountChoices, limitedCopy)
    }
}
