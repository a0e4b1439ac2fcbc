/*
 * Draws the push-notification section of the settings page from two JSON objects: `notify` holds
 * availability, the key hint and the push switches, and `status` holds send history. The SendKey
 * controls, the enable switch, the account scope and the four event switches are each built by a
 * helper lambda. Every helper receives the same `scope`, `invoke` and `report`, plus the shared
 * `busyDelegate` state, so they all read and write one busy value. The card ends with a status
 * block assembled from `status`, whose colour depends on whether a last error exists.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

// Content of the push settings card: the SendKey field, the push switches and the status lines.
@Composable
private fun ColumnScope.pushSettingsCardContent(
    text: UiText,
    status: JsonObject,
    words: PlatformWords,
    notify: JsonObject,
    encrypted: Boolean,
    hasKey: Boolean,
    usable: Boolean,
    report: (JsonElement?) -> Unit,
    scope: CoroutineScope,
    invoke: (String, JsonObject, Long) -> JsonElement?,
    connected: Boolean,
    state: JsonObject,
    open: (JsonObject?) -> Unit,
    keyDelegate: MutableState<String>,
    busyDelegate: MutableState<String>,
    services: DesktopServices
) {
    Column(Modifier.padding(vertical = 14.dp)) {
        WText("SendKey", 14, bold = true)
        // `words.encryption` is a pair: the first element is used in the Chinese text and the
        // second in the English text.
        WText(text.tr(
            "在 sct.ftqq.com 登录后复制 SendKey（SCT 或 sctp 开头）。用 ${words.encryption.first} 加密保存，之后只显示前后几位。",
            "Sign in at sct.ftqq.com and copy the SendKey (starting with SCT or sctp). It is saved with ${words.encryption.second} encryption and only its first and last characters are shown.",
        ), 12, "OnSurfaceVariant", modifier = Modifier.padding(top = 5.dp, bottom = 10.dp), lineHeight = 19.sp)
        FlowRow(verticalArrangement = Arrangement.Center) {
            // `this` passes the FlowRow scope into the helper so it can place its items in this
            // row. The helper also receives the `keyDelegate` text state and the shared busy
            // state.
            pushSettingsCardLambda700(usable, encrypted, text, report, scope, invoke, connected, state, hasKey, open, keyDelegate, busyDelegate, this)
        }
        // The checks run in order, and the first match wins. When `notify` is not available the
        // result is an empty string, so nothing is shown. The encryption check comes before
        // `hasKey`, so a system without encryption shows the warning even if a key exists. For
        // example, available=true, encrypted=true and hasKey=false gives "No SendKey saved."
        val keyState = if (flag(notify, "available").not()) "" else if (encrypted.not()) text.tr("此系统无法加密保存 SendKey，不能启用推送。", "This system cannot encrypt the SendKey; pushes cannot be enabled.") else if (hasKey) text.tr("已保存 ${text(notify, "keyHint")}（${text(notify, "encryption")} 加密）。", "Saved ${text(notify, "keyHint")} (${text(notify, "encryption")} encrypted).") else text.tr("尚未保存 SendKey。", "No SendKey saved.")
        if (keyState.isNotEmpty()) WText(keyState, 12, "OnSurfaceVariant", modifier = Modifier.padding(top = 6.dp))
    }
    WSettingRow(text.tr("启用推送", "Enable pushes"), text.tr("推送内容包含账户名、合约、方向、数量和价格，消息保存在 Server酱 的服务器上。同一笔交易在各账户的事件合并成一条，异常提醒立即发送。", "Pushes include account names, contracts, sides, quantities and prices, and are stored on Server酱's servers. One trade's events across accounts make one message; alerts go out at once.")) {
        // This is the only row whose helper also receives `hasKey`. The other rows receive
        // `usable` and `busyDelegate`.
        pushSettingsCardLambda71(notify, scope, invoke, report, text, usable, hasKey, busyDelegate)
    }
    WSettingRow(text.tr("推送账户", "Accounts to push"), text.tr("异常与安全提醒不受此范围限制。", "Alerts and safety notices are not limited by this choice.")) {
        pushSettingsCardLambda72(notify, text, scope, invoke, report, usable, busyDelegate)
    }
    // Each Triple holds an event key, a title and a hint. The key and the title are passed to the
    // shared helper, so adding an event kind only needs a new Triple here.
    listOf(
        Triple("fills", text.tr("成交", "Fills"), text.tr("开仓、加仓、减仓、平仓、止盈、止损，按成交订单的类型和持仓变化判断。", "Opens, adds, reductions, closes, targets and stops, judged from the filled order's type and the position change.")),
        Triple("orders", text.tr("下单、撤单、改单", "Orders, cancels and changes"), text.tr("挂出（含未激活的止盈止损）、撤销、改价或改量、被拒。市价单只推成交。", "Resting orders placed (including inactive targets and stops), cancelled, repriced or resized, or rejected. Market orders are pushed as fills.")),
        Triple("alerts", text.tr("异常与安全提醒", "Alerts and safety notices"), text.tr("日志中的警告和错误，例如连接中断、跟单差异、下单被拒或未发送、触及日盈亏上限。", "Warnings and errors from the log, such as lost connections, copy differences, refused or unsent orders and daily limits.")),
        Triple("groups", text.tr("跟单组启停", "Group starts and stops"), text.tr("包括断线等原因的自动停止。", "Including automatic stops, for example after a disconnect.")),
    ).forEach { (event, title, hint) -> WSettingRow(title, hint) { pushSettingsCardLambda730(notify, event, scope, invoke, report, text, usable, title, busyDelegate) } }

    // The `as?` cast yields null when `lastError` is missing or is not an object. A null error
    // adds no error line and keeps the normal colour.
    val error = status["lastError"] as? JsonObject
    // Lines are added in a fixed order: the unavailable notice, the last error, the pause, the
    // last send and then the dropped count. The dropped count is shown only when it reads as a
    // long greater than zero.
    val lines = buildList {
        if (flag(notify, "available").not()) add(text.tr("模拟、截图或测试模式不发送推送。", "Simulation, capture and test modes send no pushes."))
        // The failure line joins the localized time of `at`, the reason text for `code`, a " · "
        // separator and the raw `message`.
        if (error != null) add(text.tr("最近一次推送失败（${services.localTime(text(error, "at"))}）：", "Last push failed (${services.localTime(text(error, "at"))}): ") + reasonText(text(error, "code"), text) + " · " + text(error, "message"))
        if (text(status, "pausedUntil").isNotEmpty()) add(
            text.tr("推送已暂停到 ${services.localTime(text(status, "pausedUntil"))}；保存设置、重新保存 SendKey 或发送测试可立即恢复。", "Pushes are paused until ${services.localTime(text(status, "pausedUntil"))}; saving settings, saving the SendKey again or a test resumes them now.")
        )
        // This line is always added, so `lines` is never empty and the joined status text is never
        // blank.
        add(if (text(status, "lastSentAt").isNotEmpty()) text.tr("最近推送 ${services.localTime(text(status, "lastSentAt"))} · 今天 ${text(status, "sentToday")} 条", "Last push ${services.localTime(text(status, "lastSentAt"))} · ${text(status, "sentToday")} today") else text.tr("尚未推送。", "Nothing pushed yet."))
        (status["dropped"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 }?.let { add(text.tr("有 $it 条因暂停或数量上限未发送。", "$it not sent while paused or over the limit.")) }
    }
    // All lines are joined with newlines into one text. The Error colour applies to the whole
    // block whenever `lastError` is present. The `push-status` tag lets tests find this text.
    WText(lines.joinToString("\n"), 12, if (error != null) "Error" else "OnSurfaceVariant", modifier = Modifier.padding(top = 6.dp, bottom = 4.dp).testTag("push-status"), lineHeight = 19.sp)
}
