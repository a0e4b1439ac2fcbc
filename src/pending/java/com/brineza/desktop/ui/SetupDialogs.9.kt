/*
 * Supports the setup dialogs: it builds the text labels for the flatten review from the JSON
 * state, lays out that review's form, and offers small helpers for editing a group draft. The
 * confirmation text lives in a MutableState that the caller passes in and this code writes to.
 * Every draft setter copies the current GroupDraft with one field changed and stores the copy
 * through replaceDraft.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.GroupDraft
import com.brineza.desktop.model.countsContracts
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Label for one account key of the flatten review; non-primitive entries resolve as an empty key.
private fun flattenAccountLabel(state: JsonObject, element: JsonElement): CharSequence =
    accountName(state, (element as? JsonPrimitive)?.contentOrNull ?: "")

// Label for one open position of the flatten review: account · symbol · quantity.
private fun flattenPositionLabel(state: JsonObject, uiText: UiText, position: JsonObject): CharSequence =
    accountName(state, text(position, "account")) + " \u00b7 " +
        text(position, "symbol") + " \u00b7 " + positionQuantity(position, uiText, true)

// Body of the flatten review form: a scrollable summary above the typed group-name confirmation.
@Composable
private fun ColumnScope.FlattenReviewDialogContent(
    uiText: UiText,
    name: String,
    summary: String,
    typedConfirmation: MutableState<String>,
    enabled: Boolean
) {
    // Delegating to the caller's state means the caller owns the typed text, so it outlives this
    // composable's recompositions.
    var typed by typedConfirmation
    // Weight 1 gives the summary all the height the column has left, which keeps the confirmation
    // input below it. A long summary scrolls inside this box instead.
    Box(Modifier.weight(1f).fillMaxWidth()) {
        WText(
            summary,
            13,
            modifier = Modifier.verticalScroll(rememberScrollState()).testTag("flatten-summary"),
            lineHeight = 22.sp
        )
    }
    // The label puts the group name into both text variants. The remembered lambda stays the same
    // instance across recompositions and writes each edit into the shared state.
    TextInput(
        label = uiText.tr("\u8f93\u5165\u5b8c\u6574\u7ec4\u540d\u300c$name\u300d", "Type exact group name \"$name\""),
        value = typed,
        tag = "flatten-confirmation",
        enabled = enabled,
        onValueChange = remember { { value: String -> typed = value } }
    )
}

/**
 * Group numbers start at one, so index 0 gives 1.
 */
private fun nextGroupNumber(index: Int): Int = index + 1

/**
 * The number goes into both variants, so 3 gives "Copy group 3" in one of them.
 */
private fun copyGroupName(uiText: UiText, number: Int): String =
    uiText.tr("\u8ddf\u5355\u7ec4 $number", "Copy group $number")

/**
 * The draft is never changed in place: a new copy with one field replaced becomes the state's
 * value.
 */
private fun MutableState<GroupDraft>.rename(value: String) {
    replaceDraft(this.value.copy(name = value))
}

private fun MutableState<GroupDraft>.changeSymbol(value: String) {
    replaceDraft(this.value.copy(symbol = value))
}

private fun MutableState<GroupDraft>.setEnabled(value: Boolean) {
    replaceDraft(this.value.copy(enabled = value))
}

private fun MutableState<GroupDraft>.setFlatten(value: Boolean) {
    replaceDraft(this.value.copy(flatten = value))
}

/**
 * Unlike the draft setters, this writes the flag directly with no copy.
 */
private fun MutableState<Boolean>.toggleAdvanced(value: Boolean) {
    this.value = value
}

// Unknown account keys count contracts by default.
private fun SetupDialog.EditGroup.countsContracts(lane: String): Boolean =
    rows(state, "accounts").firstOrNull { text(it, "key") == lane }?.let { countsContracts(state, it) } ?: true

/**
 * This is the single place where all the draft setters write.
 */
private fun MutableState<GroupDraft>.replaceDraft(value: GroupDraft) {
    this.value = value
}
