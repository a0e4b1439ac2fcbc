/*
 * Turns desk and order data into display strings for the manual orders screen. Known state, source
 * and broker request codes map to bilingual labels through UiText.tr, and any other value falls
 * back to displayText. Order prices and desk notices are assembled from JSON row fields and
 * DeskNotice fields, and a private helper adds thousands separators to numbers.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.DeskNotice
import com.brineza.desktop.model.accountDisplay
import com.brineza.desktop.model.plainDecimal
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

val ManualStackWidth = 760.dp
val ManualWideMinimum = 660.dp

/**
 * Several codes share one label: "processing" and "sending" both show as processing, and "failed"
 * and "incomplete" both show as incomplete.
 */
fun deskState(value: String, text: UiText): String = when (value)
{
    "processing", "sending" -> text.tr("处理中", "Processing")
    "running" -> text.tr("执行中", "Running")
    "interrupted" -> text.tr("已中断，请核对", "Interrupted; review")
    "dry-run" -> text.tr("演练未发送", "Dry run; not sent")
    "confirmed" -> text.tr("已核实", "Confirmed")
    "held" -> text.tr("券商暂挂，入场激活后生效", "Held by the broker until the entry activates")
    "failed", "incomplete" -> text.tr("未完成，请核对", "Incomplete; review")
    "completed" -> text.tr("已确认全平", "Flat confirmed")
    "late-evidence" -> text.tr("已解除的请求出现后续回报", "Later evidence for a released request")
    "released" -> text.tr("已解除，未重发", "Released; not resent")
    "unknown" -> text.tr("结果未知", "Unknown outcome")
    "pending" -> text.tr("等待核实", "Awaiting evidence")
    "queued" -> text.tr("排队中", "Queued")
    "rejected" -> text.tr("已拒绝", "Rejected")
    "superseded" -> text.tr("已失效", "Superseded")
    "cancelled" -> text.tr("后续操作已停止", "Further work stopped")
    else -> displayText(value)
}

fun deskSource(value: String, text: UiText): String =
    when (value)
    {
        "panel" -> text.tr("手动", "Panel")
        "schedule" -> text.tr("定时", "Schedule")
        "pine" -> text.tr("Pine 策略", "Pine strategy")
        "relay" -> text.tr("组内复制", "Group copy")
        "relay-cleanup" -> text.tr("复制保护清理", "Copy-protection cleanup")
        "flatten" -> text.tr("组内全平", "Group flatten")
        "webhook" -> "Webhook"
        else -> displayText(value)
    }

/// Translate a known broker request name; any other value goes through displayText.
fun requestName(value: String, text: UiText): String =
    when (value)
    {
        "placeOrder" -> text.tr("下单", "Place order")
        "modifyOrder" -> text.tr("改单", "Modify")
        "cancelOrder" -> text.tr("撤单", "Cancel")
        "liquidatePosition" -> text.tr("平仓", "Flatten")
        "placeOSO" -> text.tr("入场及关联保护", "Entry with linked protection")
        "placeOCO" -> text.tr("二选一关联订单", "Linked OCO orders")
        else -> displayText(value)
    }

/**
 * Both prices present gives the limit, a slash, the translated stop word and the stop. With one
 * present only that one shows. Missing or non-numeric fields fall through to a dash.
 */
fun orderPrices(row: JsonObject, text: UiText): String
{
    val limit = (row["price"] as? JsonPrimitive)?.doubleOrNull
    val stop = (row["stopPrice"] as? JsonPrimitive)?.doubleOrNull
    return if (limit != null && stop != null) "${limit.plainDecimal()} / ${text.tr("触发", "stop")} ${stop.plainDecimal()}"
    else (limit ?: stop)?.plainDecimal() ?: "—"
}

fun deskNoticeText(notice: DeskNotice, text: UiText): String
{
    // The first non-empty field wins, in this order: outcome, translated text, code, then raw
    // detail. Detail joins differently in each branch: after " · " through reasonText, appended
    // raw, or passed into engineMessage.
    val message = when
    {
        notice.outcome.isNotEmpty() -> deskState(notice.outcome, text) +
            if (notice.detail.isNotEmpty()) " · ${reasonText(notice.detail, text)}" else ""
        notice.text != null -> text.tr(notice.text.zh, notice.text.en) + notice.detail
        notice.code.isNotEmpty() -> engineMessage(notice.code, notice.detail, text.language)
        else -> notice.detail
    }
    // The prefix is prepended even when the message is empty.
    return notice.prefix + message
}

/**
 * A position's signed net size as a side and a grouped count ("Long 2", "Short 1,200"), or with
 * signed set as a signed count ("+2", "-1,200"); a flat or missing size reads as flat.
 */
fun positionQuantity(position: JsonObject, text: UiText, signed: Boolean = false): String
{
    val net = (position["net"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
    return when
    {
        net == 0.0 -> text.tr("无持仓", "Flat")
        signed -> (if (net > 0) "+" else "") + grouped(net)
        else -> (if (net > 0) text.tr("多 ", "Long ") else text.tr("空 ", "Short ")) + grouped(abs(net))
    }
}

/** The display name of an account key in the engine state, or the key itself when it is unknown. */
fun accountName(state: JsonObject, key: String): String =
    state.rows("accounts").firstOrNull { it.text("key") == key }?.let(::accountDisplay) ?: key

// Formats the whole part with comma thousands separators, keeping sign and fraction.
private fun grouped(value: Double): String
{
    // The sign is split off first so the minus never lands inside a digit group.
    val plain = value.plainDecimal(); val negative = plain.startsWith('-')
    val body = plain.removePrefix("-"); val whole = body.substringBefore('.'); val fraction = body.substringAfter('.', "")
    // Reversing lets chunked(3) group from the units end. For "-1234567.5", "7654321" becomes
    // "765,432,1", which reverses to "1,234,567" and yields "-1,234,567.5".
    return (if (negative) "-" else "") + whole.reversed().chunked(3).joinToString(",").reversed() + if (fraction.isNotEmpty()) ".$fraction" else ""
}

/**
 * Renders one group's request history: a row of controls above a table of desk requests. Account
 * display names come from the state's accounts, and rows are merged from the desk's unresolved and
 * command lists. The merged rows are narrowed to the group and the query, then given one row per
 * id.
 */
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
        // The stop action lays itself out in this row's scope.
        requestHistoryStopAction(text, connected, state, groupId, run)
    }
    val desk = obj(state, "desk")
    // Unresolved rows come before commands, so when an id appears in both lists, distinctBy keeps
    // the unresolved copy.
    val rows = (rows(desk, "unresolved") + rows(desk, "commands"))
        .filter { it.text("groupId") == groupId && matches(it, query) }
        .distinctBy { it.text("id") }
    // Each column reads one field of the desk row through the history helpers below: the time it
    // last changed, the account's display name, symbol, source and broker request, its state and
    // the error code.
    val columns = listOf(
        TableColumn(text.tr("时间", "Time"), 140) { historyUpdatedAt(it, services) },
        TableColumn(text.tr("账户", "Account"), 140) { historyAccountName(it, accounts) },
        TableColumn(text.tr("请求", "Request"), 180) { historyTitle(it, text) },
        TableColumn(text.tr("结果", "Outcome"), 140, color = CellColor.Status) { historyStateLabel(it, text) },
        TableColumn(text.tr("说明", "Details"), 0) { historyErrorText(it) },
    )
    // Rows are keyed by id, which the earlier distinctBy made unique.
    DataTable(rows, ::historyRequestId, "", ::historyNoop, columns, "", modifier = Modifier.weight(1f).fillMaxWidth(), tag = "request-history")
}

// Heading above a table that fills the remaining height of the column.
@Composable
private fun PickerList(
    heading: String,
    modifier: Modifier,
    table: @Composable () -> Unit,
) = Column(modifier) {
    WText(heading, size = 14, bold = true, modifier = Modifier.padding(bottom = 8.dp))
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
    run: (EngineCommand, JsonObject) -> Unit,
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

/**
 * One group's flatten tasks: a button that asks for the live flatten review (its dialog executes
 * the flatten), the group's recorded plans newest first, and the steps of the chosen plan.
 * [enabled] is false without a group or a connection.
 */
@Composable
fun ColumnScope.FlattenPanel(
    state: JsonObject,
    group: JsonObject,
    text: UiText,
    enabled: Boolean,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    run: (EngineCommand, JsonObject) -> Unit,
    open: (SetupDialog) -> Unit,
    services: DesktopServices,
) {
    val report = LocalReport.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val groupId = group.text("id")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Action(
            text.tr("核对并全平本组…", "Review and flatten this group…"), "flatten-preview",
            enabled && !flag(state, "frozen") && !loading.value, WStyle.Danger, "emergency",
        ) {
            loading.value = true
            scope.launch { flattenPanelPreview(open, invoke, state, report, text, groupId, loading) }
        }
    }
    val plans = rows(obj(state, "groupClose"), "plans").filter { it.text("groupId") == groupId }.reversed()
    val chosen = remember(groupId) { mutableStateOf("") }
    val plan = plans.firstOrNull { it.text("id") == chosen.value } ?: plans.firstOrNull()
    DataTable(
        plans, { it.text("id") }, plan?.text("id").orEmpty(), { chosen.value = it },
        listOf(
            TableColumn(text.tr("开始", "Started"), 150) { services.localTime(it.text("startedAt")) },
            TableColumn(text.tr("模式", "Mode"), 80) { if (it.text("mode") == "live") text.tr("实盘", "Live") else text.tr("演练", "Dry run") },
            TableColumn(text.tr("状态", "State"), 150, color = CellColor.Status) { deskState(it.text("state"), text) },
            TableColumn(text.tr("已核实步骤", "Confirmed steps"), 120) { p ->
                "${rows(p, "steps").count { it.text("state") == "confirmed" }} / ${rows(p, "steps").size}"
            },
            TableColumn(text.tr("结束", "Finished"), 150) { services.localTime(it.text("finishedAt")) },
            TableColumn(text.tr("说明", "Details"), 0) { if (it.text("error").isEmpty()) "" else reasonText(it.text("error"), text) },
        ),
        text.tr("本组还没有全平任务。", "No flatten tasks for this group yet."), "flatten-plans",
        modifier = Modifier.weight(1f).fillMaxWidth(),
    )
    if (plan != null) {
        DataTable(
            rows(plan, "steps"), { step -> rows(plan, "steps").indexOf(step).toString() }, "", {},
            listOf(
                TableColumn(text.tr("步骤", "Step"), 90) { if (it.text("kind") == "cancel") text.tr("撤单", "Cancel") else text.tr("平仓", "Close") },
                TableColumn(text.tr("账户", "Account"), 150) { accountName(state, it.text("account")) },
                TableColumn(text.tr("合约", "Symbol"), 110) { it.text("symbol") },
                TableColumn(text.tr("订单 / 数量", "Order / quantity"), 130) { it.text("orderId").ifEmpty { it.text("quantity") } },
                TableColumn(text.tr("状态", "State"), 0, color = CellColor.Status) { deskState(it.text("state"), text) },
            ),
            "", "flatten-steps", modifier = Modifier.weight(1f).fillMaxWidth(),
        )
    }
}
