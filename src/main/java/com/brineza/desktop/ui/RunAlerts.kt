/*
 * The run labels and alert surfaces the workspace and its run pages share: a follower's copy
 * status, the Pine run and schedule occurrence states, the overview tiles' glyphs, the chips that
 * point at everything running, the banner above a page while alerts stand and the dialog that
 * lists them. Each reads only the engine state or the alerts it is given.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A follower's copy status in its group: a follower switched off, an account offline, a group
 * that is not running, then the mode the group runs in. runningEntries counts the two running
 * labels, so they must stay these exact strings.
 */
internal fun followerStatus(state: JsonObject, group: JsonObject, follower: JsonObject, text: UiText): String {
    val account = state.rows("accounts").firstOrNull { it.text("key") == follower.text("account") }
    return when {
        follower["enabled"] == JsonPrimitive(false) -> text.tr("已停用", "Disabled")
        account?.flag("online") != true -> text.tr("离线", "Offline")
        group["armed"] !is JsonObject -> text.tr("未运行", "Not running")
        group.obj("armed").text("mode") == "dry-run" -> text.tr("演练中", "Dry run")
        else -> text.tr("跟随中", "Copying")
    }
}

/** A Pine strategy's run state (pine.strategies[].run.state); any other value as it reads. */
internal fun pineState(value: String, text: UiText): String = when (value) {
    "starting" -> text.tr("启动中", "Starting")
    "warming" -> text.tr("预热中", "Warming up")
    "running" -> text.tr("运行中", "Running")
    "stopping" -> text.tr("停止中", "Stopping")
    "stopped", "" -> text.tr("已停止", "Stopped")
    "failed" -> text.tr("已失败", "Failed")
    else -> displayText(value)
}

/** A schedule occurrence's state (schedules.occurrences[].state); any other value as it reads. */
internal fun scheduleState(value: String, text: UiText): String = when (value) {
    "countdown" -> text.tr("倒计时中", "Counting down")
    "dispatching" -> text.tr("发送中", "Dispatching")
    "running" -> text.tr("执行中", "Running")
    "reminded" -> text.tr("已提醒", "Reminded")
    "completed" -> text.tr("已完成", "Completed")
    "cancelled" -> text.tr("已取消", "Cancelled")
    "failed" -> text.tr("失败", "Failed")
    "missed" -> text.tr("已错过，未补发", "Missed; not replayed")
    "interrupted" -> text.tr("已中断", "Interrupted")
    else -> displayText(value)
}

/** The kit icon an overview tile shows when the skin has no picture for its metric. */
internal fun metricGlyph(key: String): String = when (key) {
    "connections" -> "connections"
    "groups" -> "groups"
    "issues" -> "issues"
    "gaps" -> "board"
    "hedges" -> "alert"
    else -> "overview"
}

// Live work in the warning colour, dry runs in the primary one.
private fun modeTone(mode: String): String = if (mode == "live") "Warning" else "Primary"

/**
 * One chip per thing running: armed (or starting, stopping) groups, manual panel grants, the
 * webhook, authorized schedules and active Pine strategies. Panel grants point at the Manual page
 * when it is shown, else at the group's request history.
 */
fun runChips(state: JsonObject, text: UiText, manualOrders: Boolean): List<RunChip> {
    fun mode(value: String) = if (value == "live") text.tr("实盘", "Live") else text.tr("演练", "Dry run")
    val groups = state.rows("groups")
        .filter { it["armed"] is JsonObject || it.flag("starting") || it.flag("stopping") }
        .map { group ->
            val armed = group.obj("armed")
            RunChip(
                "group|${group.text("id")}", "groups",
                "${group.text("name")} · ${mode(armed.text("mode"))}", modeTone(armed.text("mode")),
                WorkspaceTarget("Groups", group.text("id")),
            )
        }
    val grants = state.obj("desk").rows("authorizations")
    val panels = grants.filter { it.text("source") == "panel" }.map { row ->
        RunChip(
            "panel|${row.text("groupId")}", "trade",
            "${text.tr("手动", "Manual")} · ${row.text("name")}", modeTone(row.text("mode")),
            if (manualOrders) WorkspaceTarget("Manual", row.text("groupId"))
            else WorkspaceTarget("Groups", row.text("groupId"), tab = "Requests"),
        )
    }
    val webhook = state.obj("webhook").takeIf { it.flag("enabled") || it.flag("starting") }?.let {
        val live = grants.any { row -> row.text("source") == "webhook" && row.text("mode") == "live" }
        listOf(RunChip("webhook", "webhook", "Webhook · ${it.text("port")}", modeTone(if (live) "live" else ""), WorkspaceTarget("Webhook")))
    }.orEmpty()
    val schedules = state.obj("schedules").rows("groups").filter { it["authorization"] is JsonObject }.map { row ->
        val grant = row.obj("authorization")
        RunChip(
            "schedule|${row.text("groupId")}", "calendar",
            "${text.tr("定时", "Schedule")} · ${grant.text("name")}", modeTone(grant.text("mode")),
            WorkspaceTarget("Groups", row.text("groupId"), tab = "Schedule"),
        )
    }
    val strategies = state.obj("pine").rows("strategies")
        .filter { it.obj("run").text("state") in setOf("starting", "warming", "running", "stopping") }
        .map { strategy ->
            RunChip(
                "pine|${strategy.text("id")}", "code",
                "Pine · ${strategy.text("name")}", modeTone(strategy.obj("run").text("mode")),
                WorkspaceTarget("Pine", strategyId = strategy.text("id")),
            )
        }
    return groups + panels + webhook + schedules + strategies
}

/** The run chips, each a chip button that opens its target; tagged "run-chip:key". */
@Composable
fun RunChips(chips: List<RunChip>, navigate: (WorkspaceTarget) -> Unit) {
    val wpf = LocalWpf.current
    chips.forEach { chip ->
        WButton(
            chip.label, { navigate(chip.target) }, style = WStyle.Chip, icon = chip.glyph,
            tag = "run-chip:${chip.key}", contentColor = wpf.c(chip.tone), height = 28.dp, fontSize = 12,
            contentPadding = PaddingValues(horizontal = 10.dp),
        )
    }
}

/**
 * A strip over the page while alerts stand: the first alert's title and how many more there are.
 * It is red when any alert needs action, else amber; a click opens the alerts.
 */
@Composable
internal fun SafetyBanner(alerts: List<WorkspaceAlert>, text: UiText, onOpen: () -> Unit) {
    val wpf = LocalWpf.current
    val tone = if (alerts.any { it.needsAction }) "Error" else "Warning"
    val first = alerts.firstOrNull() ?: return
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(wpf.corner(wpf.cardRadius)))
            .background(wpf.c("${tone}Container"))
            .clickable(onClick = onOpen)
            .testTag("safety-banner")
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WIcon("alert", 20.dp, "On${tone}Container", Modifier.padding(end = 12.dp))
        Column(Modifier.weight(1f)) {
            WText(first.title, 14, "On${tone}Container", bold = true, maxLines = 1)
            WText(first.detail, 12, "On${tone}Container", maxLines = 1)
        }
        val more = alerts.size - 1
        WText(
            if (more > 0) text.tr("查看全部 ${alerts.size} 条", "View all ${alerts.size}") else text.tr("查看", "View"),
            13, "On${tone}Container", bold = true, modifier = Modifier.padding(start = 12.dp), maxLines = 1,
        )
    }
}

/**
 * The standing alerts, each with a button that closes the dialog and opens its target. The
 * submit button stops everything through [stopAll].
 */
@Composable
internal fun WorkspaceAlertsDialog(
    alerts: List<WorkspaceAlert>,
    text: UiText,
    connected: Boolean,
    stopAll: suspend () -> Unit,
    onDismiss: () -> Unit,
    navigate: (WorkspaceTarget) -> Unit,
) {
    FormDialog(
        text.tr("需要核对的提醒", "Alerts to review"), text, text.tr("全部停止", "Stop all"),
        connected = connected, onDismiss = onDismiss, onSubmit = stopAll,
        cancelLabel = text.tr("关闭", "Close"), icon = "alert", height = 480.dp,
    ) {
        // The dialog's body scrolls by itself once the alerts outgrow it.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (alerts.isEmpty()) WText(text.tr("当前没有提醒。", "No alerts right now."), 13, "OnSurfaceVariant")
            alerts.forEach { alert ->
                WCard(Modifier.fillMaxWidth().testTag("alert:${alert.id}"), PaddingValues(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f).padding(end = 12.dp)) {
                            WText(alert.title, 14, if (alert.needsAction) "Error" else "OnSurface", bold = true)
                            if (alert.detail.isNotEmpty()) WText(alert.detail, 12, "OnSurfaceVariant")
                        }
                        WButton(text.tr("查看", "Open"), {
                            onDismiss()
                            navigate(alert.target)
                        }, style = WStyle.Text, icon = "arrow", tag = "alert-open:${alert.id}")
                    }
                }
            }
        }
    }
}
