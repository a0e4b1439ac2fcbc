/*
 * The copy-group page. A toolbar creates, edits, starts and stops the selected group and holds a
 * three-dot menu with its flatten review; a card sums up the group; tabs show the group list and
 * the selected group's followers, its copy rules, its daily-flatten schedule and news guard (both
 * edited through the group's policy editor, which saves after a pause and flushes when the page
 * is left), its schedule history, request history and flatten tasks. With the manual desk shown,
 * the request and flatten tabs live on the Manual page instead.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.GroupPolicyEditor
import com.brineza.desktop.model.PolicyEditState
import com.brineza.desktop.model.PolicyEditors
import com.brineza.desktop.model.ScheduleDraft
import com.brineza.desktop.model.errorNotice
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.GroupStartReview
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Three evenly spaced dots drawn across a small strip: the face of the three-dot menu button.
private val MoreDots: @Composable RowScope.(Color) -> Unit = { it: Color ->
    Canvas(Modifier.size(width = 14.dp, height = 4.dp)) {
        // Each fraction scales the 14dp width, so the centres fall at about 1.96dp, 7dp and
        // 12.04dp. Each radius is 2dp, half the 4dp height.
        val dots = listOf(0.14f, 0.5f, 0.86f)
        dots.forEach { xFrac ->
            drawCircle(color = it, radius = size.height / 2f, center = Offset(size.width * xFrac, size.height / 2f))
        }
    }
}

/**
 * A group's run state with its palette tone, when it was armed, its leader, how many followers
 * copy now and how many are enabled.
 */
internal fun groupFacts(state: JsonObject, group: JsonObject, text: UiText, services: DesktopServices): GroupFacts {
    val armed = group["armed"] as? JsonObject
    val followers = group.rows("followers")
    val copying = followers.count {
        followerStatus(state, group, it, text) in setOf(text.tr("跟随中", "Copying"), text.tr("演练中", "Dry run"))
    }
    val (label, tone) = when {
        group.flag("starting") -> text.tr("启动中", "Starting") to "Warning"
        group.flag("stopping") -> text.tr("停止中", "Stopping") to "Warning"
        armed?.text("mode") == "live" -> text.tr("实盘运行中", "Running live") to "Success"
        armed != null -> text.tr("演练运行中", "Dry run") to "Primary"
        else -> text.tr("已停止", "Stopped") to "Secondary"
    }
    return GroupFacts(
        label, tone,
        if (armed != null) services.localTime(armed.text("armedAt")) else "—",
        accountName(state, group.text("leader")),
        text.tr("跟随中 $copying/${followers.size}", "Copying $copying/${followers.size}"),
        text.tr(
            "已启用 ${followers.count { it["enabled"] != JsonPrimitive(false) }}/${followers.size}",
            "${followers.count { it["enabled"] != JsonPrimitive(false) }}/${followers.size} enabled",
        ),
    )
}

// The table pill for a group's run state, in DataTable's tone words.
private fun groupTone(group: JsonObject): String = when {
    group.flag("starting") || group.flag("stopping") -> "pending"
    group.obj("armed").text("mode") == "live" -> "followed"
    group["armed"] is JsonObject -> "dry-run"
    else -> "idle"
}

/**
 * [selected] is the group id; a selection that names no group falls back to the first one.
 * [create] starts the new-group flow, [request] sends the flatten preview, [navigation] may pick
 * a tab, and the policy editor of the selected group comes from [editors].
 */
@Composable
internal fun ColumnScope.GroupPage(
    state: JsonObject,
    selected: String,
    query: String,
    text: UiText,
    connected: Boolean,
    run: (EngineCommand, JsonObject) -> Unit,
    open: (SetupDialog) -> Unit,
    create: () -> Unit,
    editors: PolicyEditors,
    request: suspend (EngineCommand, JsonObject) -> JsonElement,
    services: DesktopServices,
    navigation: NavigationRequest?,
    manualOrders: Boolean,
    select: (String) -> Unit,
    hideSizing: Boolean,
) {
    val report = LocalReport.current
    val scope = rememberCoroutineScope()
    val groups = state.rows("groups")
    val group = groups.firstOrNull { it.text("id") == selected }
    LaunchedEffect(groups.map { it.text("id") }, selected) {
        if (group == null && groups.isNotEmpty()) select(groups.first().text("id"))
    }
    // The manual desk shows request history and flatten tasks itself.
    val tabs = GroupTab.entries.filter { !manualOrders || it !in setOf(GroupTab.Requests, GroupTab.Flatten) }
    var tab by remember { mutableStateOf(GroupTab.Members) }
    LaunchedEffect(navigation) {
        val target = navigation?.target ?: return@LaunchedEffect
        if (target.page == "Groups") tabs.firstOrNull { it.name == target.tab }?.let { tab = it }
    }
    val shownTab = tab.takeIf { it in tabs } ?: GroupTab.Members
    val editor = group?.let { editors.forGroup(it) }
    // Leaving the page, or another group, saves what the editor still holds.
    DisposableEffect(editor) { EditorFlushOnDispose(editor) }
    val edit = editor?.state?.collectAsState()?.value
    val canMutate = connected && !state.flag("frozen")
    val id = group?.text("id").orEmpty()
    val previewing = remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }

    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Action(text.tr("新建跟单组", "New copy group"), "group-new", canMutate, WStyle.Filled, "add", create)
        Action(text.tr("编辑", "Edit"), "group-edit", canMutate && group != null, glyph = "edit") {
            open(SetupDialog.EditGroup(group, state))
        }
        val busy = group != null && (group.flag("starting") || group.flag("stopping"))
        val running = group?.get("armed") is JsonObject
        // A group without an id, name or revision cannot be reviewed, so it cannot start.
        val review = group?.let { runCatching { GroupStartReview(it) }.getOrNull() }
        val runLabel = when {
            group?.flag("starting") == true -> text.tr("启动中…", "Starting…")
            group?.flag("stopping") == true -> text.tr("停止中…", "Stopping…")
            running -> text.tr("停止入场", "Stop entries")
            else -> text.tr("实盘启动", "Start live")
        }
        val content = RunButtonContent(if (busy) "busy" else if (running) "stop" else "start", running, LocalWpf.current, runLabel)
        WButton(
            runLabel,
            {
                if (running) run(EngineCommand.GroupStopEntries, buildJsonObject { put("id", id) })
                else if (review != null) open(SetupDialog.Start(review, state))
            },
            Modifier.padding(bottom = 8.dp),
            if (running) WStyle.Danger else WStyle.Accent,
            enabled = canMutate && !busy && (running || review != null),
            tag = "group-run",
        ) { color -> with(content) { invoke(color) } }
        Box {
            WButton(
                text.tr("更多", "More"), { menu = true }, Modifier.padding(bottom = 8.dp), WStyle.Icon,
                enabled = group != null, tag = "group-more", content = MoreDots,
            )
            DropdownMenu(menu, { menu = false }, containerColor = LocalWpf.current.c("MenuBackground")) {
                DropdownMenuItem(
                    text = { WText(text.tr("核对并全平本组…", "Review and flatten this group…"), 14, if (canMutate && !previewing.value) "OnSurface" else "OnSurfaceVariant") },
                    onClick = {
                        menu = false
                        previewing.value = true
                        scope.launch { groupPagePreview(open, request, state, report, text, id, previewing) }
                    },
                    enabled = canMutate && !previewing.value,
                    modifier = Modifier.testTag("group-flatten"),
                )
            }
        }
    }
    if (group != null) GroupSummary(group, groupFacts(state, group, text, services))
    WTabs(tabs.map { it.name to text.tr(it.zh, it.en) }, shownTab.name, { tab = GroupTab.valueOf(it) }, "group-tabs")
    Spacer(Modifier.height(12.dp))
    when (shownTab) {
        GroupTab.Members -> GroupMembers(state, groups.filter { matches(it, query) }, group, selected, text, services, select, hideSizing)
        GroupTab.Rules -> RulesPanel(group, editor, edit, text, canMutate)
        GroupTab.Schedule -> SchedulePanel(state, group, editor, edit, text, canMutate, services, open)
        GroupTab.News -> NewsPanel(state, group, editor, edit, text, canMutate, services)
        GroupTab.Occurrences -> OccurrencesPanel(state, id, query, text, services)
        GroupTab.Requests -> RequestHistoryPanel(state, id, query, text, connected, run, services)
        GroupTab.Flatten -> FlattenPanel(state, group ?: emptyPayload, text, connected && group != null, request, run, open, services)
    }
}

// The selected group's name, run state and facts.
@Composable
private fun GroupSummary(group: JsonObject, facts: GroupFacts) {
    WCard(Modifier.fillMaxWidth().padding(bottom = 12.dp).testTag("group-summary")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            WText(group.text("name"), 18, bold = true, modifier = Modifier.padding(end = 12.dp), maxLines = 1)
            WBadge(facts.state, facts.tone)
        }
        WText(
            listOf(facts.leader, facts.since, facts.summary, facts.counts).joinToString(" · "),
            13, "OnSurfaceVariant", modifier = Modifier.padding(top = 6.dp), maxLines = 2,
        )
    }
}

// All groups, then the followers of the selected one.
@Composable
private fun ColumnScope.GroupMembers(
    state: JsonObject,
    groups: List<JsonObject>,
    group: JsonObject?,
    selected: String,
    text: UiText,
    services: DesktopServices,
    select: (String) -> Unit,
    hideSizing: Boolean,
) {
    DataTable(
        groups, { it.text("id") }, selected, select,
        listOf(
            TableColumn(text.tr("名称", "Name"), 170) { it.text("name") },
            TableColumn(text.tr("状态", "State"), 130, tone = ::groupTone) { groupFacts(state, it, text, services).state },
            TableColumn(text.tr("主账户", "Leader"), 160) { accountName(state, it.text("leader")) },
            TableColumn(text.tr("跟随", "Copying"), 120) { groupFacts(state, it, text, services).summary },
            TableColumn(text.tr("跟随账户", "Followers"), 120) { groupFacts(state, it, text, services).counts },
            TableColumn(text.tr("启动于", "Since"), 0) { groupFacts(state, it, text, services).since },
        ),
        text.tr("新建跟单组：选择一个主账户和至少一个跟随账户。", "Create a copy group: choose a leader and at least one follower."),
        "group-table", frozen = 1, modifier = Modifier.weight(1f).fillMaxWidth(),
    )
    Spacer(Modifier.height(12.dp))
    DataTable(
        group?.rows("followers").orEmpty(), { it.text("account") }, "", {},
        listOf(
            TableColumn(text.tr("跟随账户", "Follower"), 170) { accountName(state, it.text("account")) },
            TableColumn(text.tr("状态", "Status"), 120, color = CellColor.Status) { followerStatus(state, group ?: emptyPayload, it, text) },
            TableColumn(text.tr("复制方式", "Copy mode"), 110) { if (it.text("copyMode") == "fills") text.tr("按成交", "Fills") else text.tr("按订单", "Orders") },
            TableColumn(text.tr("倍数", "Multiplier"), 90, visible = !hideSizing, numeric = true) { numberText(it, "multiplier") },
            TableColumn(text.tr("合约", "Contract"), 100) { contractLabel(it.text("contractMode"), text) },
            TableColumn(text.tr("单笔上限", "Max quantity"), 0, visible = !hideSizing, numeric = true) { numberText(it, "maxQuantity") },
        ),
        text.tr("选择一个跟单组查看跟随账户。", "Choose a copy group to see its followers."),
        "group-followers", modifier = Modifier.weight(1f).fillMaxWidth(),
    )
}

private fun contractLabel(value: String, text: UiText): String = when (value) {
    "mini" -> text.tr("迷你", "Mini")
    "micro" -> text.tr("微型", "Micro")
    else -> text.tr("相同合约", "Same contract")
}

// What the policy editor is doing: saving, waiting to save, saved, or its error with a reload.
@Composable
private fun EditorStatus(editor: GroupPolicyEditor?, edit: PolicyEditState?, text: UiText) {
    if (edit == null) return
    Row(Modifier.padding(vertical = 8.dp).testTag("policy-status"), verticalAlignment = Alignment.CenterVertically) {
        val error = edit.error
        when {
            error != null -> {
                WStateLine(deskNoticeText(errorNotice(error), text), "Error")
                Spacer(Modifier.width(12.dp))
                WButton(text.tr("重新载入", "Reload"), { editor?.reload() }, style = WStyle.Text, icon = "refresh", enabled = !edit.busy, tag = "policy-reload")
            }
            edit.busy -> WStateLine(text.tr("保存中…", "Saving…"), "Warning")
            edit.pending -> WStateLine(text.tr("稍后自动保存", "Saving shortly"), "Warning")
            edit.saved -> WStateLine(text.tr("已保存", "Saved"), "Success")
        }
    }
}

/** The three copy rules, each saved at once through the policy editor. */
@Composable
private fun RulesPanel(group: JsonObject?, editor: GroupPolicyEditor?, edit: PolicyEditState?, text: UiText, canMutate: Boolean) {
    val policy = (edit?.group ?: group ?: emptyPayload).obj("policy")
    val enabled = canMutate && editor != null && edit != null && !edit.busy && !edit.pending
    fun change(key: String, value: Boolean) = editor?.changeRule(buildJsonObject { put(key, value) })
    WSettingsCard("shield", text.tr("跟单规则", "Copy rules")) {
        // onlyLeader and confirmProtectionChanges hold unless set to false; reverseCopy only when set.
        WSwitchRow(text.tr("只复制主账户", "Copy only the leader"), policy["onlyLeader"] != JsonPrimitive(false), { change("onlyLeader", it) }, enabled = enabled, tag = "rule-onlyLeader")
        WSwitchRow(text.tr("反向跟单", "Reverse copying"), policy.flag("reverseCopy"), { change("reverseCopy", it) }, enabled = enabled, tag = "rule-reverseCopy")
        WSwitchRow(text.tr("修改止盈止损前确认", "Confirm protection changes"), policy["confirmProtectionChanges"] != JsonPrimitive(false), { change("confirmProtectionChanges", it) }, enabled = enabled, tag = "rule-confirmProtectionChanges")
        EditorStatus(editor, edit, text)
    }
}

/**
 * The daily flatten time, the session's authorization and next run. Edits go to the editor as a
 * schedule draft; authorizing flushes them first.
 */
@Composable
private fun SchedulePanel(
    state: JsonObject,
    group: JsonObject?,
    editor: GroupPolicyEditor?,
    edit: PolicyEditState?,
    text: UiText,
    canMutate: Boolean,
    services: DesktopServices,
    open: (SetupDialog) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val draft = edit?.schedule ?: group?.let { ScheduleDraft.from(it) }
    val enabled = canMutate && editor != null && draft != null && edit?.busy != true
    val row = state.obj("schedules").rows("groups").firstOrNull { it.text("groupId") == group?.text("id") }
    WSettingsCard("calendar", text.tr("定时计划", "Schedules")) {
        WSwitchRow(text.tr("每日定时全平", "Daily flatten"), draft?.dailyEnabled == true, { v -> draft?.let { editor?.changeSchedule(it.copy(dailyEnabled = v)) } }, enabled = enabled, tag = "schedule-daily")
        WSettingRow(text.tr("全平时间", "Flatten time"), text.tr("本机时间，HH:mm", "Local time, HH:mm")) {
            WTextBox(draft?.dailyTime.orEmpty(), { v -> draft?.let { editor?.changeSchedule(it.copy(dailyTime = v)) } }, Modifier.width(120.dp), enabled = enabled, tag = "schedule-time", label = text.tr("全平时间", "Flatten time"))
        }
        EditorStatus(editor, edit, text)
        val grant = row?.obj("authorization")?.takeIf { it.isNotEmpty() }
        val next = row?.obj("next")?.takeIf { it.isNotEmpty() }
        WStateLine(
            if (grant != null) text.tr(
                "已授权（${if (grant.text("mode") == "live") "实盘" else "演练"}）· ${services.localTime(grant.text("armedAt"))}",
                "Authorized (${if (grant.text("mode") == "live") "live" else "dry run"}) · ${services.localTime(grant.text("armedAt"))}",
            ) else text.tr("本次运行未授权", "Not authorized in this session"),
            if (grant != null) "Success" else "OnSurfaceVariant",
        )
        if (next != null) WText(
            text.tr("下次 ${services.localTime(next.text("countdownAt"))} · ${next.text("title")}", "Next ${services.localTime(next.text("countdownAt"))} · ${next.text("title")}"),
            13, "OnSurfaceVariant", modifier = Modifier.padding(top = 6.dp),
        )
        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            WButton(
                text.tr("授权本次运行…", "Authorize this session…"), { scope.launch { schedulePanelAuthorize(editor, open) } },
                style = WStyle.Accent, icon = "shield", enabled = enabled && edit?.error == null, tag = "schedule-authorize",
            )
            WButton(text.tr("说明", "About"), { open(SetupDialog.Help.Schedule) }, style = WStyle.Text, icon = "help", tag = "schedule-help")
        }
    }
}

/** The news guard: the categories, window and reminder, and the calendar's windows for the group. */
@Composable
private fun ColumnScope.NewsPanel(
    state: JsonObject,
    group: JsonObject?,
    editor: GroupPolicyEditor?,
    edit: PolicyEditState?,
    text: UiText,
    canMutate: Boolean,
    services: DesktopServices,
) {
    val draft = edit?.schedule ?: group?.let { ScheduleDraft.from(it) }
    val enabled = canMutate && editor != null && draft != null && edit?.busy != true
    fun change(next: (ScheduleDraft) -> ScheduleDraft) { draft?.let { editor?.changeSchedule(next(it)) } }
    val labels = mapOf(
        "fomc" to text.tr("美联储议息", "FOMC"),
        "payrolls" to text.tr("非农就业", "Nonfarm payrolls"),
        "unemployment" to text.tr("失业率", "Unemployment"),
        "cpi" to "CPI",
    )
    WSettingsCard("calendar", text.tr("新闻日历", "News")) {
        WSwitchRow(text.tr("新闻窗口内禁止增加风险", "Block risk increases in news windows"), draft?.newsEnabled == true, { v -> change { it.copy(newsEnabled = v) } }, enabled = enabled, tag = "news-enabled")
        WSwitchRow(text.tr("新闻前自动全平", "Flatten before news"), draft?.newsFlatten == true, { v -> change { it.copy(newsFlatten = v) } }, enabled = enabled, tag = "news-flatten")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            ScheduleDraft.NewsCategories.forEach { key ->
                WCheckBox(labels[key] ?: key, draft?.categories?.contains(key) == true, { on ->
                    change { it.copy(categories = if (on) it.categories + key else it.categories - key) }
                }, enabled = enabled, tag = "news-$key")
            }
        }
        WSettingRow(text.tr("窗口（分钟）", "Window (minutes)"), "0–120") {
            WTextBox(draft?.window.orEmpty(), { v -> change { it.copy(window = v) } }, Modifier.width(100.dp), enabled = enabled, tag = "news-window", label = text.tr("窗口（分钟）", "Window (minutes)"))
        }
        WSettingRow(text.tr("提前提醒（分钟）", "Reminder (minutes before)"), "1–120") {
            WTextBox(draft?.advance.orEmpty(), { v -> change { it.copy(advance = v) } }, Modifier.width(100.dp), enabled = enabled, tag = "news-advance", label = text.tr("提前提醒（分钟）", "Reminder (minutes before)"))
        }
        EditorStatus(editor, edit, text)
        val calendar = state.obj("schedules").obj("calendar").text("state")
        WStateLine(
            if (calendar == "ready") text.tr("新闻资料已就绪", "News calendar ready") else text.tr("新闻资料不可用", "News calendar unavailable"),
            if (calendar == "ready") "Success" else "Warning",
        )
    }
    val windows = state.obj("schedules").rows("groups").firstOrNull { it.text("groupId") == group?.text("id") }?.rows("windows").orEmpty()
    DataTable(
        windows, { it.text("id") }, "", {},
        listOf(
            TableColumn(text.tr("事件", "Event"), 220) { it.text("title") },
            TableColumn(text.tr("结束", "Ends"), 160) { services.localTime(it.text("endsAt")) },
            TableColumn(text.tr("保护中", "Protected"), 0) { if (it.flag("protected")) text.tr("是", "Yes") else text.tr("否", "No") },
        ),
        text.tr("本次运行内没有新闻窗口。", "No news windows in this session."), "news-windows",
        modifier = Modifier.weight(1f).fillMaxWidth(),
    )
}

/** The group's schedule occurrences that match the query. */
@Composable
private fun ColumnScope.OccurrencesPanel(state: JsonObject, groupId: String, query: String, text: UiText, services: DesktopServices) {
    DataTable(
        state.obj("schedules").rows("occurrences").filter { it.text("groupId") == groupId && matches(it, query) },
        { it.text("key") }, "", {}, occurrenceColumns(text, services),
        text.tr("本组还没有计划记录。", "No schedule history for this group yet."), "group-occurrences",
        modifier = Modifier.weight(1f).fillMaxWidth(),
    )
}

/** Columns of a schedule occurrence row: when, what, its state and its reason. */
internal fun occurrenceColumns(text: UiText, services: DesktopServices): List<TableColumn> = listOf(
    TableColumn(text.tr("时间", "Time"), 150) { services.localTime(it.text("startedAt")) },
    TableColumn(text.tr("计划", "Plan"), 220) { it.text("title") },
    TableColumn(text.tr("状态", "State"), 140, color = CellColor.Status) { scheduleState(it.text("state"), text) },
    TableColumn(text.tr("说明", "Details"), 0) { if (it.text("error").isEmpty()) "" else reasonText(it.text("error"), text) },
)
