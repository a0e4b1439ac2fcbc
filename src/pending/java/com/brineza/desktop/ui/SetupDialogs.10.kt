/*
 * Lays out the group draft's editable fields inside a column. Every input reads its value through
 * groupEditorDraft(draft) and reports edits to a matching on…Changed handler that receives the
 * same draft state, so this composable holds no state of its own. The enabled flag goes to every
 * input, and the advanced state decides only whether the flat-sync switch appears.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Body of the group editor card: name and leader inputs, the only-leader switch with its hint,
// and the flat-sync switch when advanced options are shown.
@Composable
private fun ColumnScope.groupEditorContent(
    text: UiText,
    enabled: Boolean,
    draft: MutableState<GroupDraft>,
    choices: List<String>,
    advanced: MutableState<Boolean>,
) {
    // Weights 2 and 3 split the row so the name field takes two fifths of the width and the leader
    // choice three fifths.
    Row(Modifier.fillMaxWidth()) {
        Box(Modifier.weight(2f)) {
            // Typing stops at 80 characters, and the test tag lets UI tests find the field.
            TextInput(
                text.tr("组名", "Group name"),
                groupEditorDraft(draft).name,
                "group-name",
                enabled,
                maxLength = 80,
                onChange = { onGroupNameChanged(draft, it) },
            )
        }
        Box(Modifier.weight(3f)) {
            ChoiceInput(
                label = text.tr("主账户", "Leader account"),
                selected = groupEditorDraft(draft).leader,
                choices = choices,
                testTag = "group-leader",
                enabled = enabled,
                onChange = { onLeaderChanged(draft, it) },
            )
        }
    }
    WSwitchRow(
        text.tr("只复制主账户", "Copy only the leader"),
        groupEditorDraft(draft).onlyLeader,
        { onOnlyLeaderChanged(draft, it) },
        Modifier.padding(top = 8.dp),
        enabled = enabled,
        testTag = "group-only-leader",
    )
    // The hint follows the current onlyLeader value, so flipping the switch above swaps this text
    // on the next recomposition.
    WText(
        if (groupEditorDraft(draft).onlyLeader) {
            text.tr("仅主账户的新订单发起复制。", "Only new leader orders initiate copies.")
        } else {
            text.tr(
                "任一参与账户均可发起；数量按目标倍数 ÷ 来源倍数折算，主账户倍数为 1。",
                "Any participating account can initiate. Quantity uses target weight / source weight; the leader weight is 1.",
            )
        },
        11,
        "OnSurfaceVariant",
        modifier = Modifier.padding(top = 6.dp),
    )
    // When advanced options are hidden the switch is left out of the layout, but the draft's
    // flatSync value is not changed here.
    if (isAdvancedShown(advanced)) {
        // Both labels control the same flatSync field; only the wording depends on onlyLeader.
        WSwitchRow(
            if (groupEditorDraft(draft).onlyLeader) {
                text.tr(
                    "主账户平仓后同步平仓",
                    "Synchronize followers when the leader is flat",
                )
            } else {
                text.tr(
                    "同步平掉对应交易，不影响未归属持仓",
                    "Synchronize closed cycles; preserve untracked holdings",
                )
            },
            groupEditorDraft(draft).flatSync,
            { onFlatSyncChanged(draft, it) },
            Modifier.padding(top = 6.dp),
            enabled = enabled,
            testTag = "group-flat-sync",
        )
    }
}
