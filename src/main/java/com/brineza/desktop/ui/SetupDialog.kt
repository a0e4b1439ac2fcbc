/*
 * Models every setup dialog the desktop UI can open as a closed set of immutable variants. Each
 * variant carries only the data its dialog needs, such as JsonObject rows, review objects or a
 * JSON state snapshot. Because the interface is sealed, a when over SetupDialog can cover all
 * variants without an else branch. User-facing text is kept as paired zh and en strings rather
 * than being looked up elsewhere.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.AccountReview
import com.brineza.desktop.model.MultiGroupReview
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.GroupStartReview
import com.brineza.desktop.protocol.emptyPayload
import kotlinx.serialization.json.JsonObject

sealed interface SetupDialog {
    /**
     * Defaults to false, and only RithmicConnection overrides it here, so every other variant
     * reports that it does not sign in.
     */
    val signsIn: Boolean get() = false

    /**
     * Declared as a data object because it carries no data, so one shared instance with a readable
     * toString serves every use.
     */
    data object AddConnection : SetupDialog

    data class ConnectionSource(val brokers: List<JsonObject> = emptyList()) : SetupDialog

    /**
     * Pairs a bilingual title and message with an EngineCommand and its JsonObject payload, so
     * this one variant can describe any confirmation prompt.
     */
    data class Confirm(val zh: String, val en: String, val messageZh: String, val messageEn: String, val method: EngineCommand, val payload: JsonObject) : SetupDialog

    data class RenameConnection(val row: JsonObject) : SetupDialog

    /**
     * The row may be null while the state snapshot is always required.
     */
    data class EditGroup(val row: JsonObject?, val state: JsonObject) : SetupDialog

    /**
     * The state defaults to emptyPayload, so callers may omit it. FlattenReview and
     * StrategyAuthorization use the same default.
     */
    data class Start(val review: GroupStartReview, val state: JsonObject = emptyPayload) : SetupDialog

    data class Alias(val review: AccountReview) : SetupDialog

    data class StartingBalance(val review: AccountReview) : SetupDialog

    data class DailyLimit(val review: AccountReview) : SetupDialog

    data class RithmicConnection(val row: JsonObject? = null) : SetupDialog {
        // Only a new connection (no existing row) requires signing in.
        override val signsIn: Boolean get() = row == null
    }

    /**
     * The label and user default to empty strings, so a caller only has to supply connectionId.
     */
    data class RithmicLogin(
        val connectionId: String,
        val label: String = "",
        val user: String = "",
    ) : SetupDialog

    data class ScheduleAuthorization(val group: JsonObject) : SetupDialog

    data class FlattenReview(val review: JsonObject, val state: JsonObject = emptyPayload) : SetupDialog

    data class PineEdit(val strategy: JsonObject?, val state: JsonObject) : SetupDialog

    data class WebhookEdit(val state: JsonObject, val simulated: Boolean) : SetupDialog

    data class StrategyAuthorization(val review: MultiGroupReview, val pine: JsonObject?, val webhook: JsonObject?, val state: JsonObject = emptyPayload) : SetupDialog

    /**
     * Holds only whether a secret exists, never the secret value itself.
     */
    data class WebhookSecret(val hasSecret: Boolean) : SetupDialog

    data object WebhookExample : SetupDialog

    /**
     * Holds a title and a body in both languages, and data class equality compares all four
     * strings. The companion object supplies three fixed instances for the Pine, Webhook and
     * schedule help texts.
     */
    data class Help(val zh: String, val en: String, val bodyZh: String, val bodyEn: String) : SetupDialog {
        companion object {
            val Pine = Help("Pine 策略说明", "About Pine strategies",
                "脚本在本程序内按 Tradovate K 线运行；每根 K 线收盘执行（或按脚本声明逐笔执行），模拟撮合决定策略意图，再把入场单和止盈止损括号单镜像到每个已选账户。账户须属于某个跟单组，单笔上限与对冲拦截沿用所属组。模拟成交由本程序按行情撮合，真实成交以券商回报为准。每次启动都从空仓开始模拟，不读取账户现有持仓；重启后所有策略保持停止；行情需要账户具备 Tradovate API 行情权限。",
                "The script runs inside this app on Tradovate bars: it executes at each bar close (or on every tick when the script asks), the strategy emulator decides the intent, and entries with their bracket exits are mirrored to every selected account. Accounts must belong to a copy group, which supplies per-order limits and the hedge guard. Simulated fills come from this app's emulator; real fills from broker evidence. Every start simulates from flat and never adopts existing positions; every restart leaves strategies stopped; bars need Tradovate API market-data access on the account.")
            val Webhook = Help("Webhook 说明", "About Webhooks",
                "每条信号按各账户的手数比例扇出到全部已选账户；信号的 account 字段可只指定其中一个账户。只能选择属于某个跟单组的账户，单笔上限和对冲拦截沿用所属组。TradingView 公网入口须使用 80/443 和 HTTPS；本程序不配置公网映射或防火墙。信号先保存再处理，重复 ID 不会重复下单；HTTP 202 只表示已接收。",
                "Each signal fans out to every selected account at its size ratio; a signal's account field narrows it to one of them. Only accounts that belong to a copy group can be selected, and the group's per-order limit and hedge guard apply. Use a public HTTPS endpoint on 80/443 for TradingView; this app does not configure public routing or the firewall. Signals are recorded first; duplicate IDs do not trade again, and HTTP 202 only means received.")
            val Schedule = Help("定时计划说明", "About schedules",
                "仅当前组的主账户及已启用跟随账户。先保存规则，再授权本次运行；每次全平前显示 30 秒倒计时，可取消，错过时间不会补发。全平是否完成以平台回报为准。停止计划不会关闭已保存的新闻窗口拦截。",
                "Only this group's leader and enabled followers. Save rules, then authorize this session. Each flatten has a cancellable 30-second countdown; missed deadlines are never replayed. Completion requires broker evidence. Stopping scheduling does not disable the saved news-window guard.")
        }
    }
}
