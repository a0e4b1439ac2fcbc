/*
 * Compose building blocks for the manual-orders screen's request history. Small extractors turn
 * each history row's JSON fields into ids, local times, account names, titles, state labels and
 * error text. A stop action sends one engine command for a whole group, and a helper records which
 * group is being authorized in shared state.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Heading above a table that fills the remaining height of the column.
@Composable
private fun PickerList(
    heading: String,
    modifier: Modifier,
    table: @Composable () -> Unit,
) = Column(modifier) {
    WText(heading, size = 14, strong = true, modifier = Modifier.padding(bottom = 8.dp))
    // The weight makes the table take whatever height is left after the heading.
    Box(Modifier.weight(1f).fillMaxWidth()) { table() }
}
private fun historyRequestId(it: JsonObject) = text(it, "id")
private fun historyNoop(it: String) {}
private fun historyUpdatedAt(it: JsonObject, services: DesktopServices) =
    services.localTime(text(it, "updatedAt"))
/**
 * Uses the mapped display name when the account id is known, otherwise the formatted raw id.
 */
private fun historyAccountName(it: JsonObject, names: Map<String, String>) =
    names[text(it, "account")] ?: displayText(text(it, "account"))
/**
 * Builds a two-line title: symbol and source on the first line, request method on the second.
 */
private fun historyTitle(it: JsonObject, text: UiText) =
    "${text(it, "symbol")} · ${deskSource(text(it, "source"), text)}\n" +
        requestName(text(it, "method"), text)
private fun historyStateLabel(it: JsonObject, text: UiText) = deskState(text(it, "state"), text)
private fun historyErrorText(it: JsonObject) = text(it, "error")
/**
 * Enabled only when connected, not frozen and given a group id. The click lambda is remembered per
 * run and groupId so it stays the same across recompositions. Clicking sends GroupStopEntries with
 * {"id": groupId}.
 */
@Composable
private fun FlowRowScope.requestHistoryStopAction(
    text: UiText,
    connected: Boolean,
    state: JsonObject,
    groupId: String,
    run: (EngineCommand, JsonObject?) -> Unit,
) = Action(
    text.tr("停止本组全部入口", "Stop all entries in this group"),
    "requests-stop",
    connected && !flag(state, "frozen") && groupId.isNotEmpty(),
    WStyle.Text,
    "stop",
    remember(run, groupId) {
        { run(EngineCommand.GroupStopEntries, buildJsonObject { put("id", groupId) }) }
    },
)
/**
 * Writing the MutableState recomposes whatever reads it with this group.
 */
private fun authorizeGroup(group: JsonObject, authorizing: MutableState<JsonObject>) {
    authorizing.value = group
}
