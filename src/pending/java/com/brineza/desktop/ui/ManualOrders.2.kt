/*
 * Renders one group's request history: a row of controls above a table of desk requests. Account
 * display names come from the state's accounts, and rows are merged from the desk's unresolved and
 * command lists. The merged rows are narrowed to the group and the query, then given one row per
 * id. Each column reads its cell straight from the row's JSON.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brineza.desktop.model.accountDisplay
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun ColumnScope.RequestHistoryPanel(
    state: JsonObject,
    groupId: String,
    query: String,
    text: UiText,
    connected: Boolean,
    run: (EngineCommand, JsonObject) -> Unit,
    services: DesktopServices,
) {
    // Keyed by account key; the Account column falls back to the raw key when no entry exists.
    val accounts = rows(state, "accounts").associate { account -> account.text("key") to accountDisplay(account) }
    FlowRow {
        // The FlowRow scope is passed on as the last argument so the helper can lay out its
        // controls in that row.
        requestHistoryRow(text, connected, state, groupId, run, this)
    }
    val desk = obj(state, "desk")
    // Unresolved rows come before commands, so when an id appears in both lists, distinctBy keeps
    // the unresolved copy.
    val rows = (rows(desk, "unresolved") + rows(desk, "commands"))
        .filter { it.text("groupId") == groupId && matches(it, query) }
        .distinctBy { it.text("id") }
    // The Request column summarises by op. For example, cancel shows positionTicket, else
    // orderTicket, else the group label. The bulk ops count their id array, giving 0 when it is
    // absent or not an array. The Outcome column shows Pending when success is missing, and
    // Details shows the first result error, if any.
    val columns = listOf(
        TableColumn(text.tr("时间", "Time"), 140, cell = { services.displayTime(it.text("at").ifBlank { it.text("finishedAt") }) }),
        TableColumn(text.tr("账户", "Account"), 140, cell = { row -> accounts[row.text("accountKey")] ?: row.text("accountKey") }),
        TableColumn(text.tr("请求", "Request"), 180, cell = { row ->
            val op = row.text("op")
            val type = row["type"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val volume = row["volume"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val cancelGroup = text.tr("按当前拦截组取消", "Current intercepted group")
            when (op) {
                "place" -> "$type $volume"
                "cancel" -> "${text.tr("取消", "Cancel")} ${row["positionTicket"]?.jsonPrimitive?.contentOrNull
                    ?: row["orderTicket"]?.jsonPrimitive?.contentOrNull
                    ?: cancelGroup}"
                "cancel-all" -> "${text.tr("取消", "Cancel")} ${(row["orderIds"] as? JsonArray)?.size ?: 0} ${text.tr("张单", "orders")}"
                "close" -> "${text.tr("平仓", "Close")} ${(row["positionIds"] as? JsonArray)?.size ?: 0} ${text.tr("个仓位", "positions")}"
                "close-all" -> "${text.tr("全平所有仓位", "Close phase fleet")} ${(row["accountKeys"] as? JsonArray)?.size ?: 0} ${text.tr("个账户", "accounts")}"
                else -> op
            }
        }),
        TableColumn(text.tr("结果", "Outcome"), 140, color = CellColor.Status, cell = { row ->
            row["success"]?.jsonPrimitive?.booleanOrNull?.let { if (it) text.tr("成功", "Success") else null } ?: text.tr("待回传", "Pending")
        }),
        TableColumn(text.tr("说明", "Details"), 0, cell = { row -> rows(row, "results").mapNotNull { it["error"]?.jsonPrimitive?.contentOrNull }.firstOrNull() ?: "" }),
    )
    // Rows are keyed by id, which the earlier distinctBy made unique.
    DataTable(rows, { row -> row.text("id") }, "", {}, columns, "", modifier = Modifier.weight(1f).fillMaxWidth(), tableId = "request-history")
}
