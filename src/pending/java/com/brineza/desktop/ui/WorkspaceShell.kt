/*
 * Supplies the workspace shell's navigation data and derived labels: the sidebar's sectioned page
 * order, sidebar widths, icon and glyph keys per page, a bilingual hint per page, and a status
 * badge built from the engine state JSON. Each helper depends only on its arguments. The badge
 * reads the connections, groups, desk authorizations, schedules and connectionAlerts rows of the
 * state object, then picks the first case that matches, in priority order.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.unit.dp
import com.brineza.desktop.protocol.EngineSnapshot
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text as protocolText
import kotlinx.serialization.json.JsonObject

/** Page order is: prepare → configure → run → extras. */
private val ShellSections = listOf(
    Triple("准备", "SETUP", listOf(WorkspacePage.Connections, WorkspacePage.Accounts)),
    Triple("配置", "CONFIGURE", listOf(WorkspacePage.Groups)),
    Triple("运行", "RUN", listOf(WorkspacePage.Overview, WorkspacePage.Board, WorkspacePage.Manual)),
    Triple("扩展", "EXTRAS", listOf(WorkspacePage.Webhook, WorkspacePage.Pine, WorkspacePage.Activity, WorkspacePage.Settings)),
)

val ExpandedSidebar = 224.dp
val CollapsedSidebar = 72.dp

/**
 * Activity is the only page whose key differs from its lowercased enum name; for example, Groups
 * yields "groups".
 */
fun navIconKey(page: WorkspacePage): String = when (page) {
    WorkspacePage.Activity -> "log"
    else -> page.name.lowercase()
}

/**
 * Like navIconKey, but Manual and Pine are also remapped, so for those two pages the glyph key
 * differs from the nav icon key.
 */
fun pageGlyph(page: WorkspacePage): String = when (page) {
    WorkspacePage.Activity -> "log"
    WorkspacePage.Manual -> "trade"
    WorkspacePage.Pine -> "code"
    else -> page.name.lowercase()
}

/**
 * The when is exhaustive over WorkspacePage, so adding a page without a hint fails to compile.
 * Each branch passes text.tr a Chinese string followed by its English counterpart.
 */
fun pageHint(page: WorkspacePage, state: JsonObject, text: UiText): String = when (page) {
    WorkspacePage.Overview -> text.tr(
        "正在运行的入口、需要处理的提醒和最近活动，一眼看全。",
        "What is running, what needs attention and the latest activity, at a glance.",
    )
    WorkspacePage.Connections -> text.tr(
        "第一步：连接 Tradovate（独立浏览器登录）或 Rithmic（直接登录），账户与余额自动同步。",
        "Step one: connect Tradovate (isolated browser sign-in) or Rithmic (direct sign-in); accounts and balances synchronize.",
    )
    WorkspacePage.Groups -> text.tr(
        "每个跟单组的成员、规则、定时计划与新闻保护都在这里。",
        "Members, copy rules, schedules and news protection for each group.",
    )
    WorkspacePage.Board -> text.tr(
        "主单、跟随副本与持仓，放在一起核对。",
        "Leader orders, follower copies and positions, side by side.",
    )
    WorkspacePage.Activity -> text.tr(
        "追踪每次操作、跟单映射与处理结果。",
        "Trace operations, copy mappings and their outcomes.",
    )
    WorkspacePage.Accounts -> text.tr(
        "查看资金、持仓与同步状态，并为账户设置日盈亏上限。",
        "Review balances, positions and synchronization state, and set daily P&L limits per account.",
    )
    WorkspacePage.Webhook -> text.tr(
        "认证的信号入口，按账户手数比例扇出；独立授权，全部停止会撤销。",
        "Authenticated signal entry fanned out by per-account size ratio; authorized separately and revoked by Stop all.",
    )
    WorkspacePage.Manual -> text.tr(
        "按组授权后手动下单、改单、撤单，并查看平台订单与请求记录。",
        "Authorize per group, then place, modify or cancel orders and review platform orders and requests.",
    )
    WorkspacePage.Pine -> text.tr(
        "在程序内运行 Pine 策略，把模拟成交镜像到已选账户；每次启动从空仓开始。",
        "Run Pine strategies in-app and mirror simulated fills to selected accounts; every start begins flat.",
    )
    WorkspacePage.Settings -> text.tr(
        "外观、语言、交易上限与提醒偏好。",
        "Appearance, language, order limit and alert preferences.",
    )
}

/**
 * Returns the badge label paired with a style token: Error, Primary, Warning, Success or
 * Secondary.
 */
fun connectionBadge(
    state: JsonObject,
    snapshot: EngineSnapshot?,
    connected: Boolean,
    text: UiText,
): Pair<String, String> {
    // A lost connection outranks every other case, so the label marks the data as cached.
    if (!connected) return text.tr("已断开 · 缓存数据", "Disconnected · cached data") to "Error"
    val connections = state.rows("connections")
    val synced = connections.count { it.obj("status").flag("synced") }
    val groups = state.rows("groups")
    val liveGroups = groups.any { it.obj("armed").protocolText("mode") == "live" }
    val liveManual = state.obj("desk").rows("authorizations").any { it.protocolText("mode") == "live" }
    val liveSchedules = state.obj("schedules").rows("groups").any {
        it.obj("authorization").protocolText("mode") == "live"
    }
    // A live armed group, a live desk authorization or a live schedule authorization each counts
    // as real trading.
    val liveTrading = liveGroups || liveManual || liveSchedules
    // Cases are tested top to bottom, so simulation beats alerts and alerts beat live trading. For
    // example, a simulated snapshot with live groups still reads Simulation.
    return when {
        snapshot?.simulated == true -> text.tr("模拟 · 不发送真实订单", "Simulation · no real orders") to "Primary"
        state.rows("connectionAlerts").isNotEmpty() -> text.tr(
            "连接异常 · 受影响账户停止发送",
            "Connection lost · affected accounts paused",
        ) to "Warning"
        liveTrading -> text.tr("真实交易已启用", "Real trading enabled") to "Error"
        // With 2 of 3 connections synced this reads "Connections synced 2/3"; with zero synced it
        // falls through to the waiting label.
        synced > 0 -> text.tr("账户连接已同步 ${synced}/${connections.size}", "Connections synced $synced/${connections.size}") to "Success"
        else -> text.tr("等待账户连接", "Awaiting connection") to "Secondary"
    }
}
