/*
 * Turns the engine's JSON state into three UI models for the workspace: the overview metric tiles,
 * the list of running activities, and the alert list. Each function is a pure pass over a
 * snapshot. It reads the payload through the protocol helpers (rows, obj, text, flag), picks the
 * Chinese or English label through UiText.tr, and attaches a WorkspaceTarget so the UI can jump to
 * the page behind each item. No state is shared between calls, so callers can rebuild everything
 * from each new snapshot. Only buildWorkspaceAlerts depends on the caller's session start time and
 * hedge visibility set.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.accountDisplay
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineSnapshot
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlin.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

// Whole numbers within the exactly representable range are shown without a fraction.
fun numberText(row: JsonObject, key: String): String =
    (row[key] as? JsonPrimitive)?.doubleOrNull?.takeIf(Double::isFinite)?.let {
        // Examples: 3.0 gives "3". 2.5 falls back to text(row, key). 1e20 is whole but outside the
        // bounds, so it also falls back to the raw text. NaN, infinities, non-numeric values and
        // missing keys end at the elvis and give "—".
        if (it == it.toLong().toDouble() &&
            it in -9007199254740991.0..9007199254740991.0
        ) it.toLong().toString() else text(row, key)
    } ?: "—"

/**
 * Builds five fixed tiles in the order connections, groups, issues, gaps, hedges. Counts come from
 * the state payload, while order and position evidence come from the board. Without a connected
 * snapshot every value is "—", but the targets are still built, so the tiles stay navigable.
 */
fun overviewMetrics(
    frame: EngineSnapshot?,
    connected: Boolean,
    text: UiText
): List<WorkspaceMetric> {
    val state = frame?.state ?: emptyPayload
    val board = frame?.board?.rows("groups").orEmpty()
    val connections = state.rows("connections")
    val groups = state.rows("groups")
    val copyOrders = board.flatMap { it.rows("orders") }
    // Flattens every board group's position rows into their cells. Each cell is one account's
    // entry in a position row, and it is what the gap count examines.
    val positions = board.flatMap { it.rows("positions") }.flatMap { it.rows("cells") }
    // Gaps are only counted when every enabled follower appears in every known position row.
    val completePositions = board.isNotEmpty() && board.all { group ->
        group["positionsKnown"] == JsonPrimitive(true) && group.rows("positions").all { row ->
            val cells = row.rows("cells")
            // Only an explicit enabled=false drops a follower, so a follower with no flag counts
            // as enabled. For example, with followers A (true), B (no flag) and C (false), every
            // position row needs cells for A and B, and C is ignored. An empty board makes
            // completePositions false, so the gaps tile shows "—".
            group.rows("followers").filter { it["enabled"] != JsonPrimitive(false) }.all { member ->
                cells.any { cell -> text(cell, "account") == text(member, "account") }
            }
        }
    } && positions.all { position ->
        text(position, "state") != "unknown" &&
            (
                text(position, "state") == "idle" ||
                    (position["actual"] != null && position["actual"] != JsonNull &&
                        position["expected"] != null && position["expected"] != JsonNull)
            )
    }
    // Uses the same state set as the issues count, so the tile opens the first group that has a
    // problem order. It is "" when none is found.
    val firstOrderGroup = board.firstOrNull { group ->
        group.rows("orders").any { text(it, "state") in setOf("missing", "warn", "unknown") }
    }?.let { text(it, "groupId") } ?: ""
    // Uses a looser test than the gap count: a group qualifies when its positions are not known or
    // any cell is unknown or missing. The link can therefore name a group even while the gaps
    // value is "—".
    val firstGapGroup = board.firstOrNull { group ->
        group["positionsKnown"] != JsonPrimitive(true) || group.rows("positions")
            .any { row -> row.rows("cells").any { cell -> text(cell, "state") in setOf("unknown", "missing") } }
    }?.let { text(it, "groupId") } ?: ""
    // A cached frame while disconnected is not enough: both the connection and a frame are
    // required before any count is shown.
    val hasFullSnapshot = connected && frame != null
    // Any group with reverseCopy only switches the hedges tile label. The value still counts every
    // hedge row.
    val conflict = groups.any { it.obj("policy").flag("reverseCopy") }
    return listOf(
        WorkspaceMetric(
            "connections",
            text.tr("连接", "Connections"),
            if (hasFullSnapshot) "${connections.count { it.obj("status").flag("synced") }}/${connections.size}" else "—",
            text.tr("已同步 / 总数", "Synced / total"),
            WorkspaceTarget("Connections")
        ),
        WorkspaceMetric(
            "groups",
            text.tr("运行中的组", "Running groups"),
            if (hasFullSnapshot) "${groups.count { it["armed"] is JsonObject }}/${groups.size}" else "—",
            text.tr("运行 / 总数", "Running / total"),
            WorkspaceTarget("Groups")
        ),
        WorkspaceMetric(
            "issues",
            text.tr("订单问题", "Order issues"),
            if (hasFullSnapshot) copyOrders.count { text(it, "state") in setOf("missing", "warn", "unknown") }.toString() else "—",
            text.tr("未跟随或不一致", "Missing / mismatch"),
            WorkspaceTarget("Board", firstOrderGroup, filter = "problems")
        ),
        WorkspaceMetric(
            "gaps",
            text.tr("持仓差异", "Position gaps"),
            if (hasFullSnapshot && completePositions) positions.count { text(it, "state") == "missing" }.toString() else "—",
            text.tr("实际与目标", "Actual vs target"),
            WorkspaceTarget("Board", firstGapGroup, tab = "Positions")
        ),
        WorkspaceMetric(
            "hedges",
            if (conflict) text.tr("方向冲突", "Direction conflicts") else text.tr("反向持仓", "Opposing positions"),
            if (hasFullSnapshot) state.rows("hedges").size.toString() else "—",
            text.tr("与主账户相反", "Opposite to the leader"),
            WorkspaceTarget("Groups", state.rows("hedges").firstOrNull()?.let { text(it, "groupId") } ?: "")
        )
    )
}

/**
 * Gives 0 when the key is missing or not an array. It takes a key, so it does not clash with the
 * map's own size property.
 */
private fun JsonObject.size(key: String): Int = (this[key] as? JsonArray)?.size ?: 0

/**
 * Lists everything currently active as RunningEntry rows. Each id is prefixed with its kind
 * ("group|", "panel|", "webhook", "schedule|", "pine|", "flatten|"), so ids from different sources
 * cannot collide even when they share a group id.
 */
fun runningEntries(
    state: JsonObject,
    connected: Boolean,
    text: UiText,
    services: DesktopServices
): List<RunningEntry> {
    // While disconnected, every status is replaced with the cached label, so the list shows that
    // its data is stale instead of a state that may no longer hold.
    fun status(value: String): String =
        if (connected) value else text.tr("缓存 · 引擎断开", "Cached · engine disconnected")
    // Any other mode string, including an empty one, shows as "—".
    fun mode(value: String): String = when (value) {
        "live" -> text.tr("实盘", "Live")
        "dry-run" -> text.tr("演练", "Dry run")
        else -> "—"
    }
    // associateBy keeps the last row for a duplicated key. Unknown keys fall back to the key's own
    // display text.
    val accounts = state.rows("accounts").associateBy { text(it, "key") }
    fun account(key: String): String = accounts[key]?.accountDisplay() ?: key.displayText()

    val groupRows = state.rows("groups").mapNotNull { group ->
        val armed = group.obj("armed")
        // A group is listed if it is armed or is in transition. A starting group with an empty
        // armed object gets mode "—" and a time built from an empty armedAt.
        if (armed.isEmpty() && !group.flag("starting") && !group.flag("stopping")) return@mapNotNull null
        val followers = group.rows("followers")
        // Counts followers by comparing the localized followerStatus string with the same
        // localized labels, so both sides come from the same UiText. For example, with three
        // followers, two copying and one in any other status, the line reads "copying 2/3".
        val active = followers.count {
            followerStatus(state, group, it, text) in setOf(
                text.tr("跟随中", "Copying"), text.tr("演练中", "Dry run")
            )
        }
        val leader = account(text(group, "leader"))
        RunningEntry(
            "group|${text(group, "id")}",
            text.tr("跟单组", "Copy group"),
            text(group, "name"),
            status(
                when {
                    // Starting is checked before stopping, so a group with both flags shows
                    // Starting.
                    group.flag("starting") -> text.tr("启动中", "Starting")
                    group.flag("stopping") -> text.tr("停止中", "Stopping")
                    else -> text.tr("运行中", "Running")
                }
            ),
            mode(text(armed, "mode")),
            services.localTime(text(armed, "armedAt")),
            text.tr("主账户 $leader · 跟随中 $active/${followers.size}", "Leader $leader · copying $active/${followers.size}"),
            WorkspaceTarget("Groups", text(group, "id"))
        )
    }

    // Only panel-sourced authorizations become entries here. Webhook-sourced ones are used below
    // only to choose the webhook's mode.
    val panelRows = state.obj("desk").rows("authorizations")
        .filter { text(it, "source") == "panel" }
        .map { row ->
            val count = row.size("accounts")
            RunningEntry(
                "panel|${text(row, "groupId")}",
                text.tr("手动面板", "Manual panel"),
                text(row, "name"),
                status(text.tr("已授权", "Authorized")),
                mode(text(row, "mode")),
                "",
                text.tr("账户 $count 个 · 修改配置或全部停止会撤销", "$count accounts · revoked by configuration changes or Stop all"),
                WorkspaceTarget("Groups", text(row, "groupId"), tab = "Requests")
            )
        }

    // Produces at most one entry, present while the webhook is enabled or starting. When enabled
    // is set, the status reads Listening even if starting is also set.
    val webhookRows = state.obj("webhook").let { webhook ->
        if (!webhook.flag("enabled") && !webhook.flag("starting")) emptyList()
        else {
            val count = webhook.obj("settings").size("accounts")
            // A missing or empty unresolved count is shown as "0".
            val unresolved = text(webhook.obj("history"), "unresolved").ifEmpty { "0" }
            listOf(
                RunningEntry(
                    "webhook",
                    "Webhook",
                    "${text(webhook.obj("settings"), "host")}:${text(webhook, "port")}/webhook",
                    status(text.tr(if (webhook.flag("enabled")) "监听中" else "启动中", if (webhook.flag("enabled")) "Listening" else "Starting")),
                    mode(if (state.obj("desk").rows("authorizations").any {
                            text(it, "source") == "webhook" && text(it, "mode") == "live"
                        }) "live" else "dry-run"),
                    "",
                    text.tr("投递账户 $count 个 · 未决 $unresolved", "$count accounts · $unresolved unresolved"),
                    WorkspaceTarget("Webhook")
                )
            )
        }
    }

    // Only schedule groups that carry an authorization object are listed. The grant supplies the
    // name, mode and armed time.
    val scheduleRows = state.obj("schedules").rows("groups")
        .filter { it["authorization"] is JsonObject }
        .map { row ->
            val grant = row.obj("authorization")
            val next = row.obj("next")
            RunningEntry(
                "schedule|${text(row, "groupId")}",
                text.tr("定时计划", "Schedule"),
                text(grant, "name"),
                status(text.tr("已授权", "Authorized")),
                mode(text(grant, "mode")),
                services.localTime(text(grant, "armedAt")),
                if (next.isNotEmpty()) {
                    // The next occurrence's countdown time and title are shown only when a next
                    // object is present. Otherwise a fixed "nothing scheduled" line is used.
                    text.tr(
                        "下次 ${services.localTime(text(next, "countdownAt"))} · ${text(next, "title")}",
                        "Next ${services.localTime(text(next, "countdownAt"))} · ${text(next, "title")}"
                    )
                } else {
                    text.tr("本次运行内没有待执行的计划", "Nothing scheduled in this session")
                },
                WorkspaceTarget("Groups", text(row, "groupId"), tab = "Schedule")
            )
        }

    val pineRows = state.obj("pine").rows("strategies").mapNotNull { strategy ->
        val run = strategy.obj("run")
        // Only these four run states count as active. Any other state, including a missing one,
        // drops the strategy.
        if (text(run, "state") !in setOf("starting", "warming", "running", "stopping")) return@mapNotNull null
        // The emulator summary appears only when an emulator object exists. numberText shows "—"
        // for a missing position size, and closedTrades defaults to "0".
        val emulator = run["emulator"] as? JsonObject
        val count = strategy.size("accounts")
        RunningEntry(
            "pine|${text(strategy, "id")}",
            text.tr("Pine 策略", "Pine strategy"),
            "${text(strategy, "name")} · ${text(strategy, "symbol")}",
            status(pineState(text(run, "state"), text)),
            mode(text(run, "mode")),
            services.localTime(text(run, "startedAt")),
            if (emulator != null) text.tr(
                "模拟持仓 ${numberText(emulator, "positionSize")} · 已平 ${text(emulator, "closedTrades").ifEmpty { "0" }} 笔 · 账户 $count 个",
                "Simulated position ${numberText(emulator, "positionSize")} · ${text(emulator, "closedTrades").ifEmpty { "0" }} closed · $count accounts"
            ) else text.tr("账户 $count 个", "$count accounts"),
            WorkspaceTarget("Pine", strategyId = text(strategy, "id"))
        )
    }

    // Only plans in the running state are listed. Finished or failed plans are reported by
    // buildWorkspaceAlerts.
    val flattenRows = state.obj("groupClose").rows("plans")
        .filter { text(it, "state") == "running" }
        .map { plan ->
            val confirmed = plan.rows("steps").count { text(it, "state") == "confirmed" }
            // Progress counts confirmed steps against all steps. For example, 5 steps with 3
            // confirmed reads "3 / 5".
            RunningEntry(
                "flatten|${text(plan, "groupId")}",
                text.tr("组内全平", "Group flatten"),
                text(plan, "name"),
                status(text.tr("执行中", "Running")),
                mode(text(plan, "mode")),
                services.localTime(text(plan, "startedAt")),
                text.tr("已核实 $confirmed / ${plan.rows("steps").size} 步", "$confirmed / ${plan.rows("steps").size} steps confirmed"),
                WorkspaceTarget("Groups", text(plan, "groupId"), tab = "Flatten")
            )
        }

    // The order of concatenation is the display order: groups, panels, webhook, schedules, Pine
    // strategies, then flattens.
    return groupRows + panelRows + webhookRows + scheduleRows + pineRows + flattenRows
}

/**
 * Gathers alerts from storage, news, schedules, connections, daily limits, hedges, rejected
 * requests and group flattens. startedAt is compared with epoch() values so that finished events
 * from before it are left out. visibleHedges holds alert ids of the form "hedge:<id>". time
 * formats news window end times and leaves them unchanged by default.
 */
internal fun buildWorkspaceAlerts(
    state: JsonObject,
    text: UiText,
    startedAt: Long,
    visibleHedges: Set<String>,
    time: (String) -> String = { it }
): List<WorkspaceAlert> {
    // Accepts epoch milliseconds, including a numeric string, since longOrNull parses the content,
    // or an ISO-8601 instant. Anything else becomes Long.MIN_VALUE, so those rows fail every ">=
    // startedAt" filter unless startedAt is itself Long.MIN_VALUE.
    fun epoch(value: JsonElement?): Long {
        val primitive = value as? JsonPrimitive ?: return Long.MIN_VALUE
        primitive.longOrNull?.let { return it }
        return runCatching { Instant.parse(primitive.content).toEpochMilliseconds() }
            .getOrDefault(Long.MIN_VALUE)
    }
    val groups = state.rows("groups").associateBy { text(it, "id") }
    val accounts = state.rows("accounts").associateBy { text(it, "key") }
    fun name(key: String): String = accounts[key]?.accountDisplay() ?: key.displayText()
    val alerts = mutableListOf<WorkspaceAlert>()
    // The frozen-storage alert is added first, so it leads the list and wins any id clash at the
    // final distinctBy.
    if (state.flag("frozen")) alerts += WorkspaceAlert(
        id = "storage-failed",
        title = text.tr("存储故障，交易已冻结", "Storage failure; trading frozen"),
        detail = text.tr("修复存储后重新启动，并核对平台订单和持仓。", "Repair storage, restart, and reconcile platform orders and holdings."),
        target = WorkspaceTarget("Activity"),
        needsAction = true
    )

    val scheduleEvidence = state.obj("schedules")
    val calendarReady = text(scheduleEvidence.obj("calendar"), "state") == "ready"
    scheduleEvidence.rows("groups").forEach { row ->
        val group = groups[text(row, "groupId")] ?: emptyPayload
        val news = group.obj("policy").obj("news")
        // Raised only when news blocking is on, at least one news type is selected, and the
        // calendar is not ready. Protected-window alerts below need a ready calendar, so one group
        // never gets both kinds at once.
        if (news.flag("enabled") && !(news["types"] as? JsonArray).isNullOrEmpty() && !calendarReady) alerts += WorkspaceAlert(
            id = "news-unavailable:${text(group, "id")}",
            title = text.tr("新闻资料不可用，已拦截增加风险", "News unavailable; risk increases blocked"),
            detail = "${text(group, "name")} · ${
                text.tr("刷新日历后核对资料时间。", "Refresh the calendar and check its timestamp.")
            }",
            target = WorkspaceTarget("Groups", text(group, "id"), tab = "News"),
            needsAction = true
        )
        // Each protected window gets its own id from the group and event, so several windows in
        // one group stay separate alerts.
        if (calendarReady) row.rows("windows").filter { it.flag("protected") }.forEach { event ->
            alerts += WorkspaceAlert(
                id = "news-window:${text(group, "id")}:${text(event, "id")}",
                title = text.tr("新闻保护窗口 · 禁止增加风险", "News window · risk increases blocked"),
                detail = "${text(group, "name")} · ${text(event, "title")} · ${time(text(event, "endsAt"))}",
                target = WorkspaceTarget("Groups", text(group, "id"), tab = "News"),
                needsAction = true
            )
        }
    }

    val activeSchedule = setOf("countdown", "dispatching", "running")
    // Active occurrences are always shown. Finished ones are shown only if they started at or
    // after startedAt. For example, with startedAt=1000, a failed occurrence started at 900 is
    // skipped and one started at 1200 is shown.
    state.obj("schedules").rows("occurrences").filter {
        text(it, "state") in activeSchedule || (
            epoch(it["startedAt"]) >= startedAt && text(it, "state") in setOf("reminded", "failed", "missed", "interrupted")
        )
    }.forEach { item ->
        val active = text(item, "state") in activeSchedule
        // The id includes the state, so a change such as countdown to failed yields a new alert.
        // Only failed and interrupted occurrences need action, and active ones link to the
        // Schedule tab instead of Occurrences.
        alerts += WorkspaceAlert(
            id = "schedule:${text(item, "key")}:${text(item, "state")}",
            title = text.tr("计划提醒 · ", "Schedule alert · ") + scheduleState(text(item, "state"), text),
            detail = "${groups[text(item, "groupId")]?.let { text(it, "name") }.orEmpty()} · ${text(item, "title")} · ${
                if (text(item, "state") == "countdown") {
                    text.tr("可在计划页取消本次。", "Cancel this occurrence on the schedule page.")
                } else {
                    reasonText(text(item, "error"), text)
                }
            }",
            target = WorkspaceTarget(
                "Groups",
                text(item, "groupId"),
                tab = if (active) "Schedule" else "Occurrences"
            ),
            needsAction = text(item, "state") in setOf("failed", "interrupted")
        )
    }

    // Looks up the connection by id, falling back to the empty payload. connectionStatus receives
    // a wrapper object holding only the status, which is what it is given to read here.
    state.rows("connectionAlerts").forEach { alert ->
        val connection = state.rows("connections").firstOrNull { text(it, "id") == text(alert, "connectionId") }
            ?: emptyPayload
        alerts += WorkspaceAlert(
            id = text(alert, "id"),
            title = text.tr("连接中断 · ", "Connection lost · ") + text(connection, "label"),
            detail = "${connectionStatus(buildJsonObject { put("status", connection.obj("status")) }, text)} · ${
                text(connection.obj("status").obj("error"), "message")
            }",
            target = WorkspaceTarget("Connections")
        )
    }

    state.rows("accounts").forEach { account ->
        val daily = account["dailyLimit"] as? JsonObject ?: return@forEach
        val status = daily.obj("state")
        val breach = status["breach"] as? JsonObject
        val flatten = status.obj("flatten")
        val key = text(account, "key")
        // The id includes the trading day and the flatten state, with "alert" when no flatten ran.
        // Each day and each flatten stage therefore yields a distinct alert.
        if (breach != null) {
            val operation = text(flatten, "state")
            alerts += WorkspaceAlert(
                id = "daily-limit:$key:${text(status, "day")}:${operation.ifEmpty { "alert" }}",
                title = (
                    if (text(breach, "trigger") == "profit") {
                        // Only a trigger of "profit" selects the profit title. Any other trigger
                        // value is reported as the loss limit.
                        text.tr("触及日盈利目标 · ", "Daily profit target reached · ")
                    } else {
                        text.tr("触及日亏损上限 · ", "Daily loss limit reached · ")
                    }
                    ) + name(key),
                detail = when (operation) {
                    "completed" -> text.tr("已自动平仓；当日不再开新仓。", "Flattened; new exposure is locked for the day.")
                    "" -> text.tr("仅提醒模式，未发送平仓。", "Alert mode; no flatten was sent.")
                    "running" -> text.tr("正在自动平仓并撤单。", "Automatic flatten and cancels in progress.")
                    else -> text.tr(
                        "自动平仓未完成，请核对平台持仓与订单：",
                        "Automatic flatten incomplete; review platform positions and orders: "
                    ) + reasonText(text(flatten, "error"), text)
                },
                target = WorkspaceTarget("Accounts", account = key),
                needsAction = operation in setOf("incomplete", "failed", "interrupted", "cancelled")
            )
        } else if (account.flag("online") &&
            text(daily.obj("rule"), "mode") == "flatten" &&
            text(status, "openState") == "unavailable" &&
            account.rows("positions").isNotEmpty()
        ) {
            // Raised only when there is no breach and the account is online, set to flatten, lacks
            // quotes for its open state, and holds positions. It is informational, so needsAction
            // is left at its default.
            alerts += WorkspaceAlert(
                id = "daily-limit-quotes:$key",
                title = text.tr("行情不可用 · 日盈亏上限仅按券商快照判断", "Quotes unavailable · daily limits use the broker snapshot only"),
                detail = "${name(key)} · ${reasonText(text(status, "openProblem"), text)}",
                target = WorkspaceTarget("Accounts", account = key)
            )
        }
    }

    // A hedge appears only when its "hedge:<id>" form is in visibleHedges. That is the same string
    // used as the alert id.
    state.rows("hedges").filter { "hedge:${text(it, "id")}" in visibleHedges }.forEach { conflict ->
        alerts += WorkspaceAlert(
            id = "hedge:${text(conflict, "id")}",
            title = (if (conflict.flag("reverseCopy")) text.tr("组内方向冲突 · ", "Group direction conflict · ") else text.tr("组内反向持仓 · ", "Opposing group positions · ")) +
                groups[text(conflict, "groupId")]?.let { text(it, "name") }.orEmpty(),
            detail = "${text(conflict, "symbol")} · ${text.tr("主账户", "Leader")} ${text(conflict, "leaderNet")} / ${
                name(text(conflict, "follower"))
            } ${text(conflict, "followerNet")}",
            target = WorkspaceTarget("Groups", text(conflict, "groupId")),
            needsAction = true
        )
    }

    // Takes rejections made since startedAt, minus the three listed error codes. Webhook-sourced
    // commands link to the Webhook page, and all others link to the group's Requests tab.
    state.obj("desk").rows("commands")
        .filter { text(it, "state") == "rejected" && epoch(it["createdAt"]) >= startedAt }
        .filterNot { text(it, "error") in setOf("OPERATION_CANCELLED", "SUPERSEDED", "STALE_REVIEW") }
        .forEach { command ->
            alerts += WorkspaceAlert(
                id = "desk-rejected:${text(command, "id")}",
                title = text.tr("交易请求被拒，未自动重发", "Trading request rejected; no automatic resend"),
                detail = "${name(text(command, "account"))} · ${text(command, "symbol")} · ${reasonText(text(command, "error"), text)}",
                target = if (text(command, "source") == "webhook") {
                    WorkspaceTarget("Webhook")
                } else {
                    WorkspaceTarget("Groups", text(command, "groupId"), tab = "Requests")
                },
                needsAction = true
            )
        }

    state.obj("groupClose").rows("plans")
        .groupBy { text(it, "groupId") }
        .values
        .mapNotNull { plans ->
            plans.maxByOrNull { epoch(it["startedAt"]) }
        }
        .filter {
            // Plans for groups missing from state are dropped. A running plan is reported but does
            // not need action, while failed, incomplete and interrupted plans do.
            groups.containsKey(text(it, "groupId")) &&
                text(it, "state") in setOf("running", "failed", "incomplete", "interrupted")
        }
        .forEach { plan ->
            alerts += WorkspaceAlert(
                id = "group-close:${text(plan, "id")}:${text(plan, "state")}",
                title = text.tr("组内全平 · ", "Group flatten · ") + deskState(text(plan, "state"), text),
                detail = "${text(plan, "name")} · ${text(plan, "error")}",
                target = WorkspaceTarget("Groups", text(plan, "groupId"), tab = "Flatten"),
                needsAction = text(plan, "state") != "running"
            )
        }
    // distinctBy keeps the first alert for each id, so when ids repeat, the sections added earlier
    // win.
    return alerts.distinctBy { it.id }
}
