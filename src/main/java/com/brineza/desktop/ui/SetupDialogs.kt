/*
 * Shows the single modal that matches the current SetupDialog variant, chosen by a when over the
 * sealed cases. Each branch either builds a FormDialog, AskDialog or TextDialog inline or hands
 * off to a dedicated editor. Every branch gets the shared invoke callback, which sends an
 * EngineCommand with a JSON payload to the engine and returns its JSON reply. Some replies drive
 * the next step: the "id" returned by ConnectionAdd goes to loginCreated, and the platform picker
 * passes its follow-up dialog to next. Most inline dialogs and several editors also receive stop,
 * a suspend action that disarms all groups.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.AccountReview
import com.brineza.desktop.model.AccountTargets
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.FollowerDraft
import com.brineza.desktop.model.GroupDraft
import com.brineza.desktop.model.InputProblem
import com.brineza.desktop.model.MultiGroupReview
import com.brineza.desktop.model.PineDraft
import com.brineza.desktop.model.RithmicConnectionDraft
import com.brineza.desktop.model.RithmicLoginDraft
import com.brineza.desktop.model.accountDisplay
import com.brineza.desktop.model.amountInput
import com.brineza.desktop.model.copiesAccounts
import com.brineza.desktop.model.countsContracts
import com.brineza.desktop.model.participatingGroup
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.platform.UnavailableDesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.GroupStartReview
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * When the caller omits next, it defaults to a remembered no-op. In that case, confirming the
 * platform picker validates the choice but opens nothing.
 */
@Composable
fun SetupDialogs(
    dialog: SetupDialog,
    text: UiText,
    connected: Boolean,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    dismiss: () -> Unit,
    loginCreated: (String) -> Unit,
    services: DesktopServices? = UnavailableDesktopServices,
    preferences: DesktopPreferenceSession? = null,
    next: (SetupDialog) -> Unit = remember { {} }
) {
    // The stop action sends GroupDisarmAll with the empty payload and discards the reply so the
    // lambda returns Unit. It is remembered per invoke instance, so every recomposition passes the
    // same lambda until invoke itself changes.
    val stop = remember(invoke) { suspend { invoke(EngineCommand.GroupDisarmAll, emptyPayload); Unit } }
    when (dialog) {
        is SetupDialog.ConnectionSource -> {
            val choices = connectionSourceChoices(dialog.brokers)
            // The selection starts at the first choice's key and resets whenever the choices list
            // changes. If no brokers yield a choice, no key can match source, so Next stays
            // disabled.
            val source = remember(choices) { mutableStateOf(choices.firstOrNull()?.key.orEmpty()) }
            // On confirm, a null result from newConnectionDialog or a source no longer among the
            // choices throws the "no supported platform" error. closeAfterSubmit = false stops a
            // successful confirm from dismissing the dialog, so the form it produced is delivered
            // through next.
            FormDialog(
                title = text.tr("添加账户连接", "Add account connection"), text = text,
                submitLabel = text.tr("下一步", "Next"), canSubmit = choices.any { it.key == source.value },
                connected = connected, onDismiss = dismiss, onSubmit = {
                    newConnectionDialog(source.value)?.takeIf { _ ->
                        choices.any { it.key == source.value }
                    }?.let(next) ?: error(text.tr("没有可用的接入平台", "No supported platform is available"))
                }, closeAfterSubmit = false, icon = "connections", width = 600.dp, height = 320.dp, stopAll = stop
            ) { enabled ->
                platformField(text, choices, source, enabled)
                WText(text.tr("下一步会打开对应平台的表单，请在其中完成凭据、账户范围与连接测试。", "Next opens that platform's form, where credentials, account scope and connection test are completed."), 12, "OnSurfaceVariant")
            }
        }
        SetupDialog.AddConnection -> {
            // The environment starts at "demo". The label is optional and may stay blank.
            val label = remember { mutableStateOf("") }; val environment = remember { mutableStateOf("demo") }
            // A blank label becomes "Tradovate Demo" when environment is "demo" and "Tradovate
            // Live" for any other value. The reply's "id" is passed to loginCreated so that
            // sign-in can follow for the new connection.
            FormDialog(
                title = text.tr("连接 Tradovate 账户", "Connect Tradovate accounts"), text = text,
                submitLabel = text.tr("连接并登录", "Connect & sign in"), connected = connected, onDismiss = dismiss,
                onSubmit = { invoke(EngineCommand.ConnectionAdd, buildJsonObject { put("environment", environment.value); put("label", label.value.ifBlank { "Tradovate ${if (environment.value == "demo") "Demo" else "Live"}" }) }).let { loginCreated(it.jsonObject.text("id")) } },
                icon = "connections", width = 650.dp, height = 410.dp, stopAll = stop
            ) { enabled ->
                environmentAndNameFields(text, environment, label, enabled)
            }
        }
        is SetupDialog.RenameConnection -> AskDialog(text.tr("重命名连接", "Rename connection"), text.tr("输入新的连接名称", "Enter the new connection name"), text, connected, dismiss, stop, dialog.row.text("label"), fieldTag = "connection-name") { name -> invoke(EngineCommand.ConnectionRename, buildJsonObject { put("id", dialog.row.text("id")); put("label", name) }) }
        is SetupDialog.Confirm -> {
            // This is a generic confirmation: the command and payload come from the dialog value
            // itself. The engine's reply is discarded.
            FormDialog(
                title = text.tr(dialog.zh, dialog.en), text = text, submitLabel = text.tr("确认", "Confirm"),
                connected = connected, onDismiss = dismiss,
                onSubmit = { invoke(dialog.method, dialog.payload); Unit }, icon = "alert", width = 620.dp, height = 360.dp,
                stopAll = stop
            ) {
                // The body shows the message under the title.
                confirmMessageContent(dialog, text)
            }
        }
        is SetupDialog.EditGroup -> {
            // GroupEditor, StartReview and DailyLimitEditor receive stop. The Rithmic, Pine,
            // webhook, authorization and secret dialogs below are not given it.
            GroupEditor(dialog, text, connected, invoke, dismiss, stop)
        }
        is SetupDialog.Start -> {
            StartReview(dialog.review, text, connected, invoke, dismiss, stop)
        }
        is SetupDialog.Alias -> {
            val review = dialog.review
            // The field is prefilled with the account's current "alias" text.
            val alias = remember { mutableStateOf(review.account.text("alias")) }
            // The requester is attached to the alias field below, giving that field the initial
            // focus.
            val focus = rememberInitialFocus()
            // The alias object is passed through review.payload before it is sent with
            // AccountAlias. The form shows the original account name, its broker and "key" above
            // the field.
            FormDialog(
                title = text.tr("账户名称备注", "Account name note"), text = text, connected = connected,
                onDismiss = dismiss, onSubmit = { invoke(EngineCommand.AccountAlias, review.payload(buildJsonObject { put("alias", alias.value) })) },
                width = 700.dp, height = 410.dp, stopAll = stop
            ) { enabled ->
                AliasFormContent(text, review, focus, alias, enabled)
            }
        }
        is SetupDialog.StartingBalance -> {
            // The field starts from startingBalance.cash on the account. The typed amount goes
            // through amountInput and is sent as "cash" inside review.payload.
            val review = dialog.review
            AskDialog(
                title = text.tr("设置起始余额", "Set starting balance"),
                hint = "${accountDisplay(review.account)}\n${review.account.text("key")}\n${text.tr("总盈亏从此金额计算，最多两位小数。", "Total profit or loss counts from this amount; at most two decimals.")}",
                text = text, connected = connected, dismiss = dismiss, stop = stop,
                initial = review.account.obj("startingBalance").text("cash"),
                fieldTag = "starting-balance"
            ) { amount ->
                invoke(EngineCommand.AccountStartingBalance, review.payload(buildJsonObject { put("cash", amountInput(amount)) }))
            }
        }
        is SetupDialog.DailyLimit -> {
            DailyLimitEditor(dialog.review, text, connected, invoke, dismiss, stop)
        }
        is SetupDialog.RithmicConnection -> {
            // The Rithmic editor receives loginCreated, so a connection it creates can continue to
            // login the same way as Tradovate.
            RithmicConnectionEditor(dialog.row, text, connected, invoke, dismiss, loginCreated)
        }
        is SetupDialog.RithmicLogin -> {
            RithmicLoginDialog(dialog.connectionId, dialog.label, text, connected, invoke, dismiss, dialog.user)
        }
        is SetupDialog.PineEdit -> {
            // The Pine editor (and the secret dialog below) get services, which may be the
            // UnavailableDesktopServices default (whose failure they report) or null (actions off).
            PineEditor(dialog.strategy, dialog.state, text, connected, services, invoke, dismiss)
        }
        is SetupDialog.WebhookEdit -> {
            WebhookEditor(dialog.state, dialog.simulated, text, connected, invoke, dismiss)
        }
        is SetupDialog.StrategyAuthorization -> {
            MultiGroupAuthorization(dialog.review, dialog.pine, dialog.webhook, text, connected, invoke, dismiss, dialog.state)
        }
        is SetupDialog.WebhookSecret -> {
            WebhookSecretDialog(text, connected, services, invoke, dismiss, dialog.hasSecret)
        }
        // Static template text. The <WEBHOOK_SECRET> and {{...}} placeholders are shown literally
        // for the user to fill in or leave to the alert sender. Under the stated rule, quantity 3
        // with ratio 0.25 gives round(0.75) = 1 contract, while quantity 1 with ratio 0.4 gives
        // round(0.4) = 0, so that account is skipped.
        SetupDialog.WebhookExample -> TextDialog(
            text.tr("Webhook JSON 示例", "Webhook JSON example"),
            "{\n  \"token\": \"<WEBHOOK_SECRET>\",\n  \"id\": \"{{strategy.order.id}}-{{timenow}}\",\n  \"timestamp\": \"{{timenow}}\",\n  \"command\": \"place\",\n  \"action\": \"{{strategy.order.action}}\",\n  \"symbol\": \"{{ticker}}\",\n  \"quantity\": 1,\n  \"type\": \"Market\"\n}\n\n" +
                text.tr(
                    "数量必须是 JSON 数字；每个已选账户按 四舍五入(数量 × 比例) 下单，取整为 0 的账户跳过。可选字段 account（如 demo:12345）只向该已选账户投递。每个信号使用唯一 ID 和当前 UTC 时间。连续合约须先配置到具体到期合约的映射。HTTP 202 不表示订单成交。",
                    "Quantity must be a JSON number; each selected account trades round(quantity × ratio), and a share that rounds to 0 is skipped. The optional account field (e.g. demo:12345) delivers to that selected account only. Use a unique ID and current UTC time. Map continuous tickers to an exact expiry first. HTTP 202 does not mean an order filled."
                ),
            text, dismiss
        )
        is SetupDialog.Help -> TextDialog(text.tr(dialog.zh, dialog.en), text.tr(dialog.bodyZh, dialog.bodyEn), text, dismiss)
        is SetupDialog.ScheduleAuthorization -> {
            // The group's name is shown in the hint and passed as expected. The user is asked to
            // type it exactly before confirming.
            val name = dialog.group.text("name")
            AskDialog(
                title = text.tr("授权定时与新闻全平", "Authorize daily / news flattening"),
                hint = text.tr(
                    "按已保存规则，在本次运行期间撤单并全平「$name」的主账户及已启用跟随账户。每次有 30 秒可取消倒计时。重启不会恢复授权。\n输入完整组名：",
                    "During this session, saved rules may cancel orders and flatten the leader and enabled followers of \"$name\". Each occurrence has a cancellable 30-second countdown. Authority is not restored after restart.\nType the exact group name:"
                ),
                text = text, connected = connected, dismiss = dismiss, stop = stop, expected = name,
                fieldTag = "schedule-confirmation"
            ) { typed ->
                invoke(EngineCommand.ScheduleAuthorize, buildJsonObject {
                    // If the group has no "revision" key, the revision is sent as JSON null rather
                    // than omitted.
                    put("groupId", dialog.group.text("id")); put("revision", dialog.group["revision"] ?: JsonNull)
                    // The mode is always "live" from this dialog, and the typed confirmation name
                    // is sent along with it.
                    put("mode", "live"); put("confirmationName", typed)
                })
            }
        }
        is SetupDialog.FlattenReview -> FlattenReviewDialog(dialog.review, dialog.state, text, connected, invoke, dismiss, stop)
    }
}


/*
 * Shows a text-input dialog on top of FormDialog. The typed text lives in local remembered state,
 * and submitting passes the current text to the suspend onSubmit callback. When a literal phrase
 * is given, submission stays blocked until the input matches it exactly, and the phrase is shown
 * colored by whether it matches. The input field gets focus once, when the dialog first appears.
 */
/* ---------- 输入对话框 ---------- */

/** 输入对话框：支持初始值、自定义 tag 和确认短语。 */
@Composable
fun AskDialog(
    title: String,
    hint: String,
    text: UiText,
    connected: Boolean,
    dismiss: () -> Unit,
    stop: suspend () -> Unit,
    initial: String = "",
    expected: String? = null,
    fieldTag: String? = "ask-input",
    onSubmit: suspend (String) -> Unit
) {
    // The state is remembered with no keys, so a later change to initial does not reset text the
    // user has already typed.
    val value = remember { mutableStateOf(initial) }
    // This one instance is attached to the field below and also used by the launch effect, so both
    // refer to the same field.
    val focus = remember { FocusRequester() }
    // Submitting is only allowed once the typed text equals the required phrase, if any.
    val canSubmit = expected == null || value.value == expected
    // The header icon is "shield" when a phrase is required and "edit" otherwise; the content
    // lambda gets FormDialog's enabled flag for the field.
    FormDialog(
        title = title,
        text = text,
        submitLabel = text.tr("确认", "Confirm"),
        canSubmit = canSubmit,
        connected = connected,
        onDismiss = dismiss,
        onSubmit = { onSubmit(value.value) },
        stopAll = stop,
        icon = if (expected == null) "edit" else "shield",
        width = 720.dp,
        height = 430.dp
    ) { enabled ->
        // A null tag falls back to "ask-input", the same value as the default.
        AskFormContent(hint, expected, focus, fieldTag ?: "ask-input", title, value, enabled)
        if (expected != null) {
            // The match check is exact, so typing "abc " against "abc" keeps the phrase in the
            // error colour.
            WText(
                expected,
                12,
                if (value.value == expected) "Success" else "Error",
                bold = true,
                modifier = Modifier.padding(top = 8.dp).testTag("delete-confirm-phrase-hint")
            )
        }
    }
    // The Unit key runs this only once per dialog. runCatching drops any exception from
    // requestFocus, so a failed focus request does not crash the dialog.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

/*
 * Builds three dialog bodies as ColumnScope composables, so each must be placed inside a caller's
 * Column. Each form edits a MutableState owned by the caller and passes the caller's enabled flag
 * to its input. The alias and ask forms also attach a caller-supplied FocusRequester to that
 * input.
 */
@Composable
private fun ColumnScope.AliasFormContent(
    uiText: UiText,
    review: AccountReview,
    focus: FocusRequester,
    alias: MutableState<String>,
    enabled: Boolean,
) {
    // The label has two lines: the account name, then the broker name and key joined by " · ", so
    // the original identity stays visible while the alias is edited.
    WText(uiText.tr("原始账户：", "Original account: ") + review.account.text("name") + "\n" +
        review.account.text("brokerName") + " · " + review.account.text("key"),
        size = 13,
        modifier = Modifier.padding(bottom = 14.dp))
    TextInput(
        label = uiText.tr("显示名称 / 备注", "Display name / note"),
        value = alias.value,
        tag = "account-alias",
        enabled = enabled,
        maxLength = 60,
        focus = focus,
    ) {
        // Unlike the review form, edits go through aliasFormChanged instead of being assigned to
        // alias directly.
        aliasFormChanged(alias, it)
    }
    WText(uiText.tr(
        "仅修改此账户在本机的显示名称，原始账户名仍会显示。最多 60 字；留空恢复原名。不会修改券商账户、跟单配置或交易权限。",
        "Changes only this account's display name on this computer; the original name stays visible. Up to 60 characters; leave blank to restore the original. Broker accounts, copy settings and trading permissions stay unchanged.",
    ), size = 12, color = "OnSurfaceVariant", modifier = Modifier.padding(top = 12.dp))
}

// Stores one edit of the alias field; TextInput has already cut it to 60 characters.
private fun aliasFormChanged(alias: MutableState<String>, value: String) {
    alias.value = value
}

@Composable
private fun ColumnScope.AskFormContent(
    message: String,
    literal: String?,
    focus: FocusRequester,
    tag: String,
    title: String,
    value: MutableState<String>,
    enabled: Boolean,
) {
    WText(message, size = 14, modifier = Modifier.padding(bottom = 20.dp), lineHeight = 23.sp)
    // Without a literal the box is single-line and capped at 80 characters; with one it may wrap
    // and holds up to 160.
    WTextBox(
        value = value.value,
        onValueChange = {
            // Input longer than the limit is ignored; a literal answer allows more characters.
            if (it.length <= if (literal == null) 80 else 160) value.value = it
        },
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        enabled = enabled,
        tag = tag,
        label = title,
        singleLine = literal == null,
    )
}

@Composable
private fun ColumnScope.StartReviewFormContent(
    uiText: UiText,
    message: String,
    typed: MutableState<String>,
    enabled: Boolean,
) {
    // weight(1f) gives the message the column's leftover height, so a long message scrolls inside
    // the Box and the input below stays on screen.
    Box(Modifier.weight(1f).fillMaxWidth().padding(end = 4.dp, bottom = 12.dp)) {
        WText(message, size = 14, lineHeight = 23.sp,
            modifier = Modifier.verticalScroll(rememberScrollState()))
    }
    // Every keystroke is written straight into typed, with no length cap.
    TextInput(uiText.tr("完整组名", "Exact group name"), typed.value,
        tag = "group-confirmation", enabled = enabled) { typed.value = it }
}

/*
 * Shows the confirmation dialog that must be passed before a copy group is armed for live trading.
 * It reads the group's followers and policy from the review's JSON and builds a warning in two
 * languages. It sends GroupArm only after the typed text equals the group name exactly. Groups
 * without reverse copying reuse AskDialog with the name as the expected input. Reverse-copy groups
 * use FormDialog with a remembered text field that gates the confirm button.
 */
// Asks the user to type the exact group name before a live copy group is armed.
@Composable
private fun StartReview(review: GroupStartReview, text: UiText, connected: Boolean, invoke: suspend (EngineCommand, JsonObject) -> JsonElement, dismiss: () -> Unit, stop: suspend () -> Unit) {
    val group = review.group
    val name = review.name
    // A follower counts unless its "enabled" value is exactly JSON false, so a missing key counts
    // as enabled; for example, three followers with one set to false gives 2.
    val followers = rows(group, "followers").count { it["enabled"] != JsonPrimitive(false) }
    // This is true only when policy "onlyLeader" is explicitly false; a missing key leaves the
    // follower-count message.
    val anyMemberInitiates = obj(group, "policy")["onlyLeader"] == JsonPrimitive(false)
    val effectRun = if (anyMemberInitiates) text.tr("任一已启用成员均可发起复制，主账户也会接收真实订单；数量按目标与来源倍数的比例折算。", "Any enabled member can initiate copies; the leader also receives real orders. Quantities use the target/source weight ratio.") else text.tr("将向 $followers 个跟随账户发送真实订单。", "Real orders will be sent to $followers follower account(s).")
    val reverse = flag(obj(group, "policy"), "reverseCopy")

    val mirrorRun = if (reverse) text.tr("\n双账户反向跟单：买卖方向相反，价格保持映射后的原价；限价与止损单互换，来源止盈对应目标止损，来源止损对应目标止盈。不支持的订单会拒绝复制。", "\nTwo-account reverse copying: buy/sell directions are opposite and mapped price levels are preserved. Limit and stop orders swap; source take-profit becomes target stop-loss and source stop-loss becomes target take-profit. Unsupported orders are refused.") else ""
    val prompt = effectRun + mirrorRun + text.tr("\n请核实券商及账户提供方允许自动跟单。\n\n输入完整组名「$name」确认：", "\nVerify that your broker and account provider permit automated copying.\n\nType the exact group name \"$name\" to confirm:")
    // The early return keeps the remembered state below from being created on this branch.
    if (!reverse) {
        AskDialog(text.tr("确认实盘启动", "Confirm live copying"), prompt, text, connected, dismiss, stop, expected = name, fieldTag = "group-confirmation") { input -> invoke(EngineCommand.GroupArm, review.payload(input)) }
        return
    }
    // Starts empty, so the confirm button begins disabled and keeps its text across
    // recompositions.
    val confirmation = remember { mutableStateOf("") }
    // The match is exact and case-sensitive, and the payload is built from the same confirmed
    // text.
    FormDialog(text.tr("确认实盘启动", "Confirm live copying"), text, text.tr("确认", "Confirm"), canSubmit = confirmation.value == name, connected = connected, onDismiss = dismiss, stopAll = stop, onSubmit = { invoke(EngineCommand.GroupArm, review.payload(confirmation.value)) }, icon = "shield", width = 760.dp, height = 620.dp) { enabled ->
        StartReviewFormContent(text, prompt, confirmation, enabled)
    }
}

/*
 * Builds the confirmation dialog for flattening one group. It turns a review object into a
 * summary: the operation note, one line per account, one line per position and the working-order
 * count. The user must retype the group name before confirming. Confirming sends
 * GroupFlattenExecute with the review id and the typed name. FormDialog lays out the dialog and
 * calls confirm, stop and dismiss.
 */
@Composable
private fun FlattenReviewDialog(review: JsonObject, state: JsonObject, text: UiText, connected: Boolean, invoke: suspend (EngineCommand, JsonObject) -> JsonElement, dismiss: () -> Unit, stop: suspend () -> Unit) {
    val typedName = remember { mutableStateOf("") }
    val reviewName = text(review, "name")
    // A missing or non-array "orders" field counts as 0, so the summary then reads "0 working
    // orders".
    val orders = (review["orders"] as? JsonArray)?.size ?: 0
    val operationNote = text.tr(
        "真实操作：停止该组的交易入口及跟单，撤销挂单并平掉以下账户的持仓。\n未参与账户及其他组不在此范围。\n\n",
        "Real operation: stop this group's entries and copying, cancel working orders and flatten these accounts.\nDisabled accounts and other groups are excluded.\n\n")
    // A missing or non-array "accounts" field gives an empty list, which leaves accountsText as an
    // empty string.
    val accounts: List<JsonElement> = review["accounts"] as? JsonArray ?: emptyList()
    val accountsText = accounts.joinToString("\n") { flattenAccountLabel(state, it) }
    val positionsHeader = text.tr("\n\n当前持仓：\n", "\n\nCurrent positions:\n")
    val positions = rows(review, "positions")
    val positionsText = positions.joinToString("\n") { flattenPositionLabel(state, text, it) }
    val summary = operationNote + accountsText + positionsHeader + positionsText +
        text.tr("\n\n活动订单 $orders 笔。结果未知的请求不会重发；完成状态以平台回报为准。",
            "\n\n$orders working orders. Unknown outcomes are never resent; completion requires platform evidence.")
    val confirmTitle = text.tr("确认全平当前组", "Confirm group flatten")
    val confirmAction = text.tr("确认并开始全平", "Confirm and start flatten")
    // The confirm button stays disabled until the typed name matches the group name exactly.
    val enabled = typedName.value == reviewName
    // The lambda is keyed only on invoke and review, so typing does not rebuild it. It still sends
    // the current input, because it reads typedName.value when it runs.
    val confirm: suspend () -> Unit = remember(invoke, review) {
        suspend {
            invoke(EngineCommand.GroupFlattenExecute, buildJsonObject {
                put("reviewId", text(review, "id"))
                put("confirmationName", typedName.value)
            })
        }
    }
    // FormDialog passes contentEnabled to the content block, which FlattenReviewDialogContent
    // lays out in the dialog's column.
    FormDialog(
        title = confirmTitle, text = text, submitLabel = confirmAction, canSubmit = enabled,
        connected = connected, onDismiss = dismiss, onSubmit = confirm, stopAll = stop,
        icon = "alert", width = 800.dp, height = 620.dp,
    ) { contentEnabled ->
        FlattenReviewDialogContent(text, reviewName, summary, typedName, contentEnabled)
    }
}

/*
 * Supports the setup dialogs: it builds the text labels for the flatten review from the JSON
 * state, lays out that review's form, and offers small helpers for editing a group draft. The
 * confirmation text lives in a MutableState that the caller passes in and this code writes to.
 * Every draft setter copies the current GroupDraft with one field changed and stores the copy
 * through replaceDraft.
 */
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
        onChange = remember { { value: String -> typed = value } }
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

private fun onLeaderChanged(draft: MutableState<GroupDraft>, value: String) {
    draft.replaceDraft(draft.value.copy(leader = value))
}

private fun onOnlyLeaderChanged(draft: MutableState<GroupDraft>, value: Boolean) {
    draft.replaceDraft(draft.value.copy(onlyLeader = value))
}

private fun onFlatSyncChanged(draft: MutableState<GroupDraft>, value: Boolean) {
    draft.replaceDraft(draft.value.copy(flatSync = value))
}

// The card reads the draft and the advanced flag through these two.
private fun groupEditorDraft(draft: MutableState<GroupDraft>): GroupDraft = draft.value

private fun isAdvancedShown(advanced: MutableState<Boolean>): Boolean = advanced.value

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

/*
 * Builds the dialog for creating or editing a copy group and the follower table inside it.
 * GroupEditor keeps a GroupDraft in remembered state, works out which accounts can be picked, and
 * hands the draft, its setters and a flag for advanced settings to the shared form dialog's
 * content. On save, the draft's payload goes to the engine as a GroupSave command. FollowerTable
 * wraps the follower rows in a card and passes the same draft and update callback down, so edits
 * there replace the whole draft.
 */
@Composable
private fun GroupEditor(
    dialog: SetupDialog.EditGroup,
    t: UiText,
    connected: Boolean,
    send: suspend (EngineCommand, JsonObject) -> JsonElement,
    dismiss: () -> Unit,
    stop: suspend () -> Unit,
) {
    // A new group gets the first generated name that no existing group uses yet.
    val draft = remember {
        // The sequence counts up without end, so first always finds a free name. Because it sits in remember, the name is chosen only once, when
        // the dialog is first composed.
        mutableStateOf(GroupDraft.from(dialog.row, generateSequence(1) { nextGroupNumber(it) }.map { index ->
            copyGroupName(t, index)
        }.first { name ->
            rows(dialog.state, "groups").none { text(it, "name") == name }
        }))
    }
    // Starts at the number of followers the draft opened with and is passed to the content along
    // with the draft: it is the row id the next added follower takes.
    val nextRowId = remember { mutableStateOf(draft.value.followers.size) }
    // Start expanded when any follower already uses an advanced setting,
    // or when an existing group has flat sync turned off.
    val showAdvanced = remember {
        val row = dialog.row ?: emptyPayload
        mutableStateOf(
            rows(row, "followers").any {
                // A maxQuantity counts only as a non-string primitive that parses as a number, so
                // "5" as a string or a JSON null leaves the section collapsed.
                text(it, "copyMode") == "fills" ||
                    text(it, "contractMode") in setOf("mini", "micro") ||
                    (it.get("maxQuantity") as? JsonPrimitive)?.takeUnless { primitive ->
                        primitive.isString
                    }?.doubleOrNull != null
            } || (dialog.row != null && row["flatSync"] == JsonPrimitive(false))
        )
    }
    // Creating a group offers only accounts flagged online, while editing offers all of them; both
    // cases also require copiesAccounts to accept the account.
    val accountChoices = rows(dialog.state, "accounts")
        .filter { dialog.row != null || flag(it, "online") }
        .filter { copiesAccounts(dialog.state, it) }
        .map {
            Choice(text(it, "key"), groupAccountChoice(it, dialog.state, t))
        }
    val groupCreation = dialog.row == null
    // The dialog grows from 840×620 to 1100×740 dp while the advanced settings are shown.
    FormDialog(
        title = t.tr(
            if (groupCreation) "新建跟单组" else "编辑跟单组",
            if (groupCreation) {
                "New copy group"
            } else {
                "Edit copy group"
            },
        ),
        text = t,
        submitLabel = t.tr("保存跟单组", "Save copy group"),
        connected = connected,
        onDismiss = dismiss,
        onSubmit = { send(EngineCommand.GroupSave, draft.value.payload()) },
        stopAll = stop,
        icon = "groups",
        width = if (showAdvanced.value) 1_100.dp else 840.dp,
        height = if (showAdvanced.value) 740.dp else 620.dp,
    ) { enabled ->
        groupEditorContent(
            accountChoices,
            t,
            dialog,
            draft,
            showAdvanced,
            nextRowId,
            enabled,
        )
    }
}

/**
 * The editor's body: the settings card, the follower header with the advanced switch and the add
 * action, the follower table over the leftover height, and the defaults hint. A new follower row
 * takes the next row id and advances it, so ids never repeat within the dialog.
 */
@Composable
private fun ColumnScope.groupEditorContent(
    accountChoices: List<Choice>,
    t: UiText,
    dialog: SetupDialog.EditGroup,
    draft: MutableState<GroupDraft>,
    showAdvanced: MutableState<Boolean>,
    nextRowId: MutableState<Int>,
    enabled: Boolean,
) {
    WCard(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        groupEditorCardContent(t, enabled, draft, accountChoices, showAdvanced)
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        WText(t.tr("跟随账户  ·  ${draft.value.followers.size}", "Followers  ·  ${draft.value.followers.size}"), 15, bold = true, modifier = Modifier.weight(1f).padding(bottom = 8.dp))
        WCheckBox(t.tr("高级设置", "Advanced"), showAdvanced.value, { showAdvanced.toggleAdvanced(it) }, Modifier.padding(end = 16.dp, bottom = 8.dp), enabled, "group-advanced")
        // At most 50 followers per group
        WButton(t.tr("添加跟随账户", "Add follower"), {
            draft.replaceDraft(draft.value.copy(followers = draft.value.followers + FollowerDraft(nextRowId.value++)))
        }, Modifier.padding(bottom = 8.dp), WStyle.Tonal, "add", enabled && draft.value.followers.size < 50, "group-add-follower")
    }
    FollowerTable(draft.value, accountChoices, showAdvanced.value, enabled, t, Modifier.weight(1f).heightIn(min = 160.dp), dialog::countsContracts) {
        draft.replaceDraft(it)
    }
    WText(
        t.tr("默认挂单镜像、同合约、全局数量上限；可在高级设置中修改。", "Defaults: order mirroring, same contract and global order limit. Change them under Advanced."),
        11,
        "OnSurfaceVariant",
        modifier = Modifier.padding(top = 12.dp),
    )
}

/**
 * Draws the follower rows in an unpadded card that fills the width of the caller's modifier.
 */
@Composable
private fun FollowerTable(
    draft: GroupDraft,
    accountChoices: List<Choice>,
    showAdvanced: Boolean,
    enabled: Boolean,
    t: UiText,
    modifier: Modifier,
    orderLimitEnabledFor: (String) -> Boolean,
    update: (GroupDraft) -> Unit,
) {
    val wpf = LocalWpf.current
    // This scroll state is remembered here, so the table keeps its position across recompositions
    // and shares it with followerTableContent.
    val scroll = rememberScrollState()

    WCard(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(0.dp),
    ) {
        followerTableContent(wpf, scroll, t, showAdvanced, draft, update, enabled, accountChoices, orderLimitEnabledFor)
    }
}

/*
 * Lays out the group draft's editable fields inside a column. Every input reads its value through
 * groupEditorDraft(draft) and reports edits to a matching on…Changed handler that receives the
 * same draft state, so this composable holds no state of its own. The enabled flag goes to every
 * input, and the advanced state decides only whether the flat-sync switch appears.
 */
// Body of the group editor card: name and leader inputs, the only-leader switch with its hint,
// and the flat-sync switch when advanced options are shown.
@Composable
private fun ColumnScope.groupEditorCardContent(
    text: UiText,
    enabled: Boolean,
    draft: MutableState<GroupDraft>,
    choices: List<Choice>,
    advanced: MutableState<Boolean>,
) {
    // Weights 2 and 3 split the row so the name field takes two fifths of the width and the leader
    // choice three fifths.
    Row(Modifier.fillMaxWidth()) {
        Box(Modifier.weight(2f)) {
            // Typing stops at 80 characters, and the test tag lets UI tests find the field.
            TextInput(
                text.tr("组名", "Group name"),
                groupEditorDraft(draft).name,
                "group-name",
                enabled,
                maxLength = 80,
                onChange = { draft.rename(it) },
            )
        }
        Box(Modifier.weight(3f)) {
            LeaderChoice(
                label = text.tr("主账户", "Leader account"),
                value = groupEditorDraft(draft).leader,
                choices = choices,
                tag = "group-leader",
                enabled = enabled,
                onChange = { onLeaderChanged(draft, it) },
            )
        }
    }
    WSwitchRow(
        text.tr("只复制主账户", "Copy only the leader"),
        groupEditorDraft(draft).onlyLeader,
        { onOnlyLeaderChanged(draft, it) },
        Modifier.padding(top = 8.dp),
        enabled = enabled,
        tag = "group-only-leader",
    )
    // The hint follows the current onlyLeader value, so flipping the switch above swaps this text
    // on the next recomposition.
    WText(
        if (groupEditorDraft(draft).onlyLeader) {
            text.tr("仅主账户的新订单发起复制。", "Only new leader orders initiate copies.")
        } else {
            text.tr(
                "任一参与账户均可发起；数量按目标倍数 ÷ 来源倍数折算，主账户倍数为 1。",
                "Any participating account can initiate. Quantity uses target weight / source weight; the leader weight is 1.",
            )
        },
        11,
        "OnSurfaceVariant",
        modifier = Modifier.padding(top = 6.dp),
    )
    // When advanced options are hidden the switch is left out of the layout, but the draft's
    // flatSync value is not changed here.
    if (isAdvancedShown(advanced)) {
        // Both labels control the same flatSync field; only the wording depends on onlyLeader.
        WSwitchRow(
            if (groupEditorDraft(draft).onlyLeader) {
                text.tr(
                    "主账户平仓后同步平仓",
                    "Synchronize followers when the leader is flat",
                )
            } else {
                text.tr(
                    "同步平掉对应交易，不影响未归属持仓",
                    "Synchronize closed cycles; preserve untracked holdings",
                )
            },
            groupEditorDraft(draft).flatSync,
            { onFlatSyncChanged(draft, it) },
            Modifier.padding(top = 6.dp),
            enabled = enabled,
            tag = "group-flat-sync",
        )
    }
}

/**
 * The leader field: a drop-down over every offered account with the field's label above it. A
 * segmented control (ChoiceInput) lays its segments side by side, so past the first long account
 * label the others had no width left and could not be picked.
 */
@Composable
private fun LeaderChoice(label: String, value: String, choices: List<Choice>, tag: String, enabled: Boolean, onChange: (String) -> Unit) {
    WLabel(label, Modifier.fillMaxWidth()) {
        WCombo(value, choices, onChange, Modifier.fillMaxWidth(), enabled, tag, label)
    }
}

/*
 * Renders the follower grid of a copy-group editor: a fixed 44dp header row above a vertically
 * scrolling list with one 58dp row per follower in the draft. Every cell edit goes through a
 * per-row callback that builds a new GroupDraft and hands it to change, so the table holds no
 * state of its own beyond the composition. When advanced is false the copy mode, contract mapping
 * and order limit columns are left out of both the header and the rows. Header cells and row cells
 * use the same widths, so the two must be changed together.
 */
// Draws the follower table: a header row and one editable row per follower, with its controls.
@Composable
private fun ColumnScope.followerTableContent(
    wpf: WpfTheme,
    scroll: ScrollState,
    text: UiText,
    advanced: Boolean,
    draft: GroupDraft,
    change: (GroupDraft) -> Unit,
    enabled: Boolean,
    accountChoices: List<Choice>,
    orderLimitEnabledFor: (String) -> Boolean
) {
    // When the list is taller than its viewport, the header and the body both get right padding
    // equal to the scrollbar width. The overlay scrollbar then covers no cells, and the header
    // columns stay lined up with the body columns.
    val contentRightPadding = if (scroll.maxValue > 0) ScrollBarWidth else 0.dp
    Box(
        Modifier.fillMaxSize().background(wpf.c("SurfaceLowest"))
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().height(44.dp)
                    .background(wpf.c("TableHeader"))
                    .bottomRule(wpf.c("OutlineVariant"))
                    .padding(end = contentRightPadding)
            ) {
                // The account header gets no fixed width, matching its row cell, which uses
                // weight(1f) to take the space left after the fixed-width columns.
                FollowerTableHeader(text.tr("跟随账户", "Follower account"), null, this)
                if (advanced) FollowerTableHeader(text.tr("跟单方式", "Copy mode"), wpf.column(155).dp, this)
                FollowerTableHeader(text.tr("倍数", "Multiplier"), wpf.column(95).dp, this)
                if (advanced) FollowerTableHeader(text.tr("合约映射", "Contract mapping"), wpf.column(145).dp, this)
                if (advanced) FollowerTableHeader(text.tr("单笔上限", "Order limit"), wpf.column(110).dp, this)
                FollowerTableHeader(text.tr("参与", "Enabled"), 75.dp, this)
                // Stands in for the 46dp remove button at the end of each row, so the header has
                // the same total width as a row.
                Spacer(Modifier.width(46.dp))
            }
            // weight(1f) gives the scrolling body whatever height is left below the header.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                Column(
                    Modifier.fillMaxSize()
                        .verticalScroll(scroll)
                        .padding(end = contentRightPadding)
                ) {
                    // key(row.rowId) binds each row's composition state to the follower's identity
                    // rather than its position. Removing a middle row therefore cannot shift
                    // text-box or combo state onto the row below it.
                    draft.followers.forEach { row ->
                        key(row.rowId) {
                            val rowKey = row.rowId
                            // The callbacks are remembered against change, draft and row, so they
                            // are rebuilt whenever the draft changes. Each one then builds its
                            // update from the current draft. A lambda cached over an older draft
                            // would write back stale followers and undo edits made since.
                            val accountChanged = remember(change, draft, row) { { account: String -> FollowerTableSetAccount(row, change, draft, account) } }
                            val modeChanged = remember(change, draft, row) { { mode: String -> FollowerTableSetMode(row, change, draft, mode) } }
                            val multiplierChanged = remember(change, draft, row) { { multiplier: String -> FollowerTableSetMultiplier(row, change, draft, multiplier) } }
                            val contractChanged = remember(change, draft, row) { { contract: String -> FollowerTableSetContract(row, change, draft, contract) } }
                            val limitChanged = remember(change, draft, row) { { limit: String -> FollowerTableSetLimit(row, change, draft, limit) } }
                            val enabledChanged = remember(change, draft, row) { { enabled: Boolean -> FollowerTableSetEnabled(row, change, draft, enabled) } }
                            // Drops every follower whose rowId matches this row and sends a copy
                            // of the draft with the shortened list.
                            val removeRow = remember(change, draft, row) { { change(draft.copy(followers = draft.followers.filterNot { it.rowId == row.rowId })) } }
                            Row(
                                Modifier.fillMaxWidth().height(58.dp).bottomRule(wpf.c("OutlineVariant")),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The account cell stretches to fill the row but never shrinks
                                // below 250dp, even when the other columns leave less room.
                                Box(Modifier.weight(1f).widthIn(min = 250.dp).padding(6.dp)) {
                                    // Each control's key embeds the rowId, so keys stay unique
                                    // across rows and stay with the same follower after reordering
                                    // or removal.
                                    WCombo(row.account, accountChoices, accountChanged, Modifier.fillMaxWidth(), enabled, "follower-$rowKey-account", text.tr("跟随账户", "Follower account"), 60.dp)
                                }
                                if (advanced) Box(Modifier.width(wpf.column(155).dp).padding(6.dp)) {
                                    // The stored value is the first Choice argument, "orders" or
                                    // "fills". Only the second argument, the label, is translated.
                                    WCombo(
                                        row.copyMode,
                                        listOf(Choice("orders", text.tr("挂单镜像", "Order mirroring")), Choice("fills", text.tr("成交跟随", "Fill following"))),
                                        modeChanged,
                                        Modifier.fillMaxWidth(),
                                        enabled,
                                        "follower-$rowKey-mode",
                                        text.tr("跟单方式", "Copy mode"),
                                        60.dp
                                    )
                                }
                                Box(Modifier.width(wpf.column(95).dp).padding(6.dp)) {
                                    WTextBox(row.multiplier, multiplierChanged, Modifier.fillMaxWidth(), enabled, tag = "follower-$rowKey-multiplier", label = text.tr("倍数", "Multiplier"), textAlign = TextAlign.End)
                                }
                                if (advanced) Box(Modifier.width(wpf.column(145).dp).padding(6.dp)) {
                                    // Stored values are "same", "mini" and "micro". Only "same"
                                    // has a translated label.
                                    WCombo(
                                        row.contractMode,
                                        listOf(Choice("same", text.tr("同合约", "Same contract")), Choice("mini", "E-mini"), Choice("micro", "Micro")),
                                        contractChanged,
                                        Modifier.fillMaxWidth(),
                                        enabled,
                                        "follower-$rowKey-mapping",
                                        text.tr("合约映射", "Contract mapping"),
                                        60.dp
                                    )
                                }
                                if (advanced) {
                                    // The limit is gated per selected account. If it is off, the
                                    // box shows empty text and cannot be edited, but
                                    // row.maxQuantity is not cleared. For example, a stored "5" is
                                    // hidden while the account disallows limits and shows again
                                    // once it allows them.
                                    val limitEnabled = orderLimitEnabledFor(row.account)
                                    Box(Modifier.width(wpf.column(110).dp).padding(6.dp)) {
                                        WTextBox(
                                            row.maxQuantity.takeIf { limitEnabled }.orEmpty(),
                                            limitChanged,
                                            Modifier.fillMaxWidth(),
                                            enabled && limitEnabled,
                                            tag = "follower-$rowKey-limit",
                                            label = text.tr("单笔上限", "Order limit"),
                                            textAlign = TextAlign.End
                                        )
                                    }
                                }
                                Box(Modifier.width(75.dp), contentAlignment = Alignment.Center) {
                                    // The checkbox has an empty label because the "Enabled" header
                                    // names the column.
                                    WCheckBox("", row.enabled, enabledChanged, enabled = enabled, tag = "follower-$rowKey-enabled")
                                }
                                WButton(
                                    text.tr("移除此行", "Remove this follower"),
                                    removeRow,
                                    Modifier.width(46.dp),
                                    WStyle.Icon,
                                    enabled = enabled,
                                    tag = "follower-$rowKey-remove",
                                    contentPadding = PaddingValues(0.dp),
                                    minWidth = 46.dp
                                ) {
                                    // The × glyph, in the button's foreground colour, is the only
                                    // visible content. The translated "Remove this follower" text
                                    // goes to WButton separately from this glyph.
                                    Text("\u00d7", color = it, fontSize = 20.sp)
                                }
                            }
                        }
                    }
                }
                // Uses the same overflow test as the padding, so the scrollbar appears exactly
                // when space has been reserved for it.
                if (scroll.maxValue > 0) PlatformVerticalScrollbar(
                    scroll,
                    Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
            }
        }
    }
}

/*
 * Rebuilds a group draft without mutating it whenever one follower row's account, copy mode,
 * multiplier, contract mapping, order limit or enabled flag changes. Each setter copies the row and passes it to a shared updater, which swaps it into
 * the follower list and reports the new draft through the change callback. A composable header
 * cell sizes its column as either fixed or flexible.
 */
// Follower table helpers: the row edits that rebuild a group draft when one follower row
// changes, and the table header cell.

// Replaces the follower with the same rowId and hands the new draft to the caller.
private fun FollowerTableUpdate(
    change: (GroupDraft) -> Unit,
    draft: GroupDraft,
    row: FollowerDraft
) {
    // Rows keep their order, and every row with a matching rowId is replaced; if none matches,
    // change still receives an equal draft.
    change(draft.copy(followers = draft.followers.map { if (it.rowId == row.rowId) row else it }))
}

private fun FollowerTableSetAccount(row: FollowerDraft, change: (GroupDraft) -> Unit, draft: GroupDraft, value: String) {
    FollowerTableUpdate(change, draft, row.copy(account = value))
}

private fun FollowerTableSetMode(row: FollowerDraft, change: (GroupDraft) -> Unit, draft: GroupDraft, value: String) {
    FollowerTableUpdate(change, draft, row.copy(copyMode = value))
}

private fun FollowerTableSetMultiplier(row: FollowerDraft, change: (GroupDraft) -> Unit, draft: GroupDraft, value: String) {
    FollowerTableUpdate(change, draft, row.copy(multiplier = value))
}

private fun FollowerTableSetContract(row: FollowerDraft, change: (GroupDraft) -> Unit, draft: GroupDraft, value: String) {
    FollowerTableUpdate(change, draft, row.copy(contractMode = value))
}

private fun FollowerTableSetLimit(row: FollowerDraft, change: (GroupDraft) -> Unit, draft: GroupDraft, value: String) {
    FollowerTableUpdate(change, draft, row.copy(maxQuantity = value))
}

private fun FollowerTableSetEnabled(row: FollowerDraft, change: (GroupDraft) -> Unit, draft: GroupDraft, value: Boolean) {
    FollowerTableUpdate(change, draft, row.copy(enabled = value))
}

@Composable
private fun FollowerTableHeader(
    label: String,
    width: Dp?,
    scope: RowScope
) {
    // Weight is only available inside RowScope, hence with(scope); a null width gives a flexible
    // column at least 250dp wide.
    val columnModifier = if (width == null) with(scope) { Modifier.weight(1f) }.widthIn(min = 250.dp) else Modifier.width(width)
    Box(Modifier.then(columnModifier).fillMaxHeight().padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
        WText(label, 12, "OnSurfaceVariant", bold = true, maxLines = 1)
    }
}

/*
 * Builds the setup dialogs for daily profit and loss limits and for broker connections.
 * DailyLimitEditor copies the account's dailyLimit rule into local edit state once. It wraps a
 * FormDialog whose submit sends AccountDailyLimit with the edited values. When the account has
 * its own daily limit, it also offers a clear action. The top-level helpers turn broker and
 * connection JSON rows into SetupDialog variants. connectionSourceChoices only lists brokers that
 * newConnectionDialog can open, so the two functions must stay in step.
 */
@Composable
private fun DailyLimitEditor(
    review: AccountReview,
    text: UiText,
    connected: Boolean,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    dismiss: () -> Unit,
    stop: suspend () -> Unit,
) {
    // The rule is read again on every recomposition, but the fields below are seeded inside
    // remember, so a later change to review does not reset what the user has typed.
    val rule = review.account.obj("dailyLimit").obj("rule")
    val scope = rememberCoroutineScope()
    val profit = remember { mutableStateOf(rule.text("profitTarget")) }
    val loss = remember { mutableStateOf(rule.text("lossLimit")) }
    // An empty or missing mode falls back to "flatten", so the selector always starts on a known
    // choice.
    val mode = remember { mutableStateOf(rule.text("mode").ifEmpty { "flatten" }) }
    // The typed account name that confirms automatic flattening on a live account.
    val name = remember { mutableStateOf("") }
    // While a clear request is running, this stays true and disables the clear button, so the
    // request cannot be launched twice.
    val clearing = remember { mutableStateOf(false) }
    val report = LocalReport.current
    FormDialog(
        text.tr("日盈亏上限", "Daily profit/loss limits"),
        text,
        text.tr("保存上限", "Save limits"),
        true,
        connected,
        dismiss,
        {
            // Profit and loss go out as typed; review.dailyLimits checks the mode, the live
            // confirmation and the amounts before anything is sent.
            invoke(
                EngineCommand.AccountDailyLimit,
                review.dailyLimits(profit.value, loss.value, mode.value, name.value),
            )
        },
        stop,
        icon = "shield",
        width = 760.dp,
        height = if (review.live) 700.dp else 620.dp,
        actions = { enabled -> dailyLimitEditorAction(review, text, scope, invoke, dismiss, report, clearing, enabled) },
    ) { enabled ->
        dailyLimitEditorContent(review, text, profit, loss, mode, name, enabled)
    }
}

/**
 * A broker is kept only if listedUnder is empty and its id has a new-connection dialog. For
 * example, id "rithmic" with an empty listedUnder is kept, while id "rithmic" with listedUnder "x"
 * is dropped.
 */
fun connectionSourceChoices(brokers: List<JsonObject>): List<Choice> =
    brokers.mapNotNull { broker ->
        val identifier = broker.text("id")
        if (broker.text("listedUnder").isEmpty() && newConnectionDialog(identifier) != null) {
            Choice(identifier, broker.text("label"))
        } else {
            null
        }
    }

/**
 * "tradovate" always returns the same AddConnection value, while "rithmic" builds a new
 * RithmicConnection with no row. Any other id returns null.
 */
fun newConnectionDialog(source: String): SetupDialog? =
    when (source) {
        "tradovate" -> SetupDialog.AddConnection
        "rithmic" -> SetupDialog.RithmicConnection()
        else -> null
    }

/**
 * Only rows whose source is "rithmic" have a settings dialog, and it is seeded with the whole row.
 */
fun connectionSettingsDialog(row: JsonObject): SetupDialog? =
    if (row.text("source") == "rithmic") SetupDialog.RithmicConnection(row) else null

fun passwordLoginDialog(row: JsonObject): SetupDialog? =
    if (row.text("source") == "rithmic") {
        // The login dialog is filled from the row's id, its label and the user inside the nested
        // rithmic object.
        SetupDialog.RithmicLogin(
            row.text("id"),
            row.text("label"),
            row.obj("rithmic").text("user"),
        )
    } else {
        null
    }

/*
 * Supplies a row action that deletes an account's independent daily limits through the invoker,
 * locking itself while the request runs and reporting the outcome.
 */
/**
 * Draws nothing unless the account's dailyLimit is a JSON object; the action is enabled only when
 * the caller allows it and no clear is already in flight.
 */
@Composable
private fun RowScope.dailyLimitEditorAction(
    review: AccountReview,
    text: UiText,
    scope: CoroutineScope,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    dismiss: () -> Unit,
    report: (String) -> Unit,
    clearing: MutableState<Boolean>,
    enabled: Boolean
) {
    // Only offered when the account already has its own daily limits.
    if (review.account["dailyLimit"] is JsonObject) {
        WButton(text.tr("删除上限", "Remove limits"), {
            // Set before launching so the button disables at once, keeping a second click from
            // sending a duplicate request.
            clearing.value = true
            scope.launch {
                // clearDailyLimit closes the dialog only on success, reports a failure, and resets
                // the flag after either outcome, so a failed delete leaves the button usable again.
                clearDailyLimit(invoke, review, dismiss, report, text, clearing)
            }
        }, Modifier.padding(bottom = 8.dp), WStyle.Text, "delete", enabled && !clearing.value, "daily-clear")
    }
}

/*
 * Shows a daily limit form whose fields read from and write back to MutableState strings owned by
 * the caller, so the caller keeps the values and decides when to check or submit them. The
 * composable stores nothing itself. Each input's change callback overwrites its own state, and
 * Compose then redraws the form with the new value. The same enabled flag goes to every input, so
 * the caller can lock the whole form at once.
 */
// Form content of the daily limit editor: profit and loss inputs, the bound mode choice
// and, for live accounts, the account name confirmation field.
@Composable
private fun ColumnScope.dailyLimitEditorContent(
    review: AccountReview,
    uiText: UiText,
    profitState: MutableState<String>,
    lossState: MutableState<String>,
    modeState: MutableState<String>,
    nameState: MutableState<String>,
    enabled: Boolean,
) {
            // The header joins accountDisplay of the account and the account's "key" text,
            // separated by two spaces, so the user can tell which account the rule is for.
            WText(
                accountDisplay(review.account) + "  " + text(review.account, "key"),
                size = 14,
                bold = true,
            )
            // The explanation is given to uiText.tr as a Chinese and English pair, so both
            // wordings must be edited together whenever the limit behaviour changes.
            WText(
                uiText.tr(
                    "今日盈亏 = 券商当日已实现盈亏 + 按行情计算的浮动盈亏；行情不可用时按 30 秒券商快照判断。触及任一上限即撤销该账户全部活动订单并市价平仓，当日不再开新仓（允许减仓和撤单），券商交易日切换后解锁。规则持久保存，程序重启后在账户同步时继续生效；平仓是否完成以平台回报为准，结果未知的请求不会重发。",
                    "Day P&L = the broker's realized P&L for the day + open P&L marked by quotes; without quotes the 30-second broker snapshot decides. Reaching either bound cancels the account's working orders and closes its positions at market, then blocks new exposure for the day (reductions and cancels stay allowed) until the broker's trading day changes. The rule persists across restarts and applies whenever the account is synchronized; completion needs broker evidence and unknown outcomes are never resent.",
                ),
                size = 12,
                color = "OnSurfaceVariant",
                modifier = Modifier.padding(bottom = 12.dp),
                lineHeight = 19.sp,
            )
            // Each amount box has weight 1f, so the profit and loss fields share the row's width
            // equally.
            Row(Modifier.fillMaxWidth()) {
                Box(Modifier.weight(1f)) {
                    // The input is kept as the raw typed string, and an empty value is allowed.
                    // This composable does no number parsing or range checking.
                    TextInput(
                        uiText.tr("日盈利目标（金额，可留空）", "Daily profit target (amount, optional)"),
                        profitState.value,
                        "daily-profit",
                        enabled,
                        16,
                    ) { profitState.value = it }
                }
                Box(Modifier.weight(1f)) {
                    TextInput(
                        uiText.tr("日亏损上限（金额，可留空）", "Daily loss limit (amount, optional)"),
                        lossState.value,
                        "daily-loss",
                        enabled,
                        16,
                    ) { lossState.value = it }
                }
            }
            // The saved mode is whatever string ChoiceInput hands back. The translated labels are
            // only for display.
            ChoiceInput(
                uiText.tr("触及上限后", "On reaching a bound"),
                modeState.value,
                listOf(
                    Choice("flatten", uiText.tr("自动平仓并锁定当日", "Flatten and lock for the day")),
                    Choice("alert", uiText.tr("仅提醒，不平仓", "Alert only, no flatten")),
                ),
                "daily-mode",
                enabled,
            ) { modeState.value = it }
            // Non-live accounts never show this field, so nameState keeps whatever value it
            // already had.
            if (review.live) {
                TextInput(
                    uiText.tr(
                        "实盘账户：输入完整账户名「${text(review.account, "name")}」确认自动平仓",
                        "Live account: type the exact account name \"${text(review.account, "name")}\" to confirm automatic flattening",
                    ),
                    nameState.value,
                    "daily-confirmation",
                    enabled,
                    160,
                ) { nameState.value = it }
            }
}

/*
 * Builds the text and inputs for the setup dialogs: a one-line account summary drawn from JSON
 * account and state objects, and Compose field groups that write the user's choices into
 * MutableState holders owned by the caller. The summary finds the account's roles by matching its
 * key against each group's leader and follower rows. The field composables keep no state of their
 * own, so the caller must hold each MutableState across recompositions.
 */
// Describes an account with its funds, sync state and the copy groups it leads or follows.
fun groupAccountChoice(account: JsonObject, state: JsonObject, text: UiText): String {
    val key = account.text("key")
    val balance = account.obj("balance")
    // Each group gives at most one role. The leader test runs first, so an account listed as both
    // leader and follower of the same group shows only as leader. A list with no roles becomes the
    // single "not in a group" entry.
    val roles = state.rows("groups").mapNotNull { group ->
        when {
            group.text("leader") == key -> text.tr("主账户：${group.text("name")}", "leader of ${group.text("name")}")
            group.rows("followers").any { it.text("account") == key } -> text.tr("跟随：${group.text("name")}", "follower in ${group.text("name")}")
            else -> null
        }
    }.ifEmpty { listOf(text.tr("未加入跟单组", "not in a group")) }.joinToString(text.tr("、", ", "))
    // Equity is shown only when balance "equity" is a primitive that parses as a double. A string
    // such as "n/a" gives null, so cash is shown instead.
    val funds = text.tr("净值 ", "equity ") +
        (if ((balance["equity"] as? JsonPrimitive)?.doubleOrNull != null) money(balance, "equity") else money(balance, "cash"))
    // displayText runs once over the whole joined line, not on each part.
    return (account.accountDisplay() + " [$key] · $funds" +
        (if (account.flag("online")) "" else text.tr(" · 未同步", " · not synced")) + " · " + roles).displayText()
}

@Composable
private fun platformField(
    text: UiText,
    choices: List<Choice>,
    source: MutableState<String>,
    enabled: Boolean
) {
    // The input is disabled when there are no choices, even if enabled is true. Keying remember on
    // source builds a new setter when a different holder is passed.
    ChoiceInput(text.tr("平台", "Platform"), source.value, choices, "connection-source", enabled && choices.isNotEmpty(),
        remember(source) { { value: String -> source.value = value } })
}

@Composable
private fun environmentAndNameFields(
    text: UiText,
    environment: MutableState<String>,
    label: MutableState<String>,
    enabled: Boolean
) {
    ChoiceInput(
        text.tr("交易环境", "Trading environment"), environment.value,
        listOf(Choice("demo", "Tradovate Demo"), Choice("live", "Tradovate Live")),
        "connection-environment", enabled,
        remember { { value: String -> environment.value = value } }
    )
    TextInput(
        text.tr("连接名称（可选）", "Connection name (optional)"), label.value, "connection-name", enabled,
        maxLength = 60,
        onChange = remember { { value: String -> label.value = value } }
    )
    WText(text.tr(
        "接下来会打开该连接专用的独立登录窗口，浏览器可记住密码；登录后自动同步账户。",
        "Next, this connection's own isolated sign-in window opens, where the browser can remember the password; your accounts then synchronize."
    ), 12, color = "OnSurfaceVariant")
}

@Composable
private fun confirmMessageContent(dialog: SetupDialog.Confirm, text: UiText) {
    // tr picks the Chinese or English message.
    WText(text.tr(dialog.messageZh, dialog.messageEn), 14,
        modifier = Modifier.testTag("confirm-message"),
        lineHeight = 24.sp)
}

/*
 * Builds the dialogs for adding or editing a broker connection and for signing in to one with a
 * password. Each dialog keeps a draft in Compose state, and every edit replaces that draft through
 * copy rather than changing it in place. On confirm, the draft's payload goes to the engine
 * through the supplied invoke function. Adding a connection is a fixed sequence: check the login
 * fields, add the connection, sign in, and remove the connection again if the sign-in fails. Both
 * dialogs pass the same disarm-all command as FormDialog's stopAll and share the masked password
 * field and the note text helper.
 */
/**
 * Shared password field with a show or hide toggle. Each field keeps its own shown flag, so the
 * password starts masked every time the field enters composition. Input longer than 256 characters
 * never reaches change, so the caller's draft keeps its last accepted value.
 */
@Composable
private fun PasswordInput(text: UiText, value: String, enabled: Boolean, modifier: Modifier = Modifier, change: (String) -> Unit) {
    var shown by remember { mutableStateOf(false) }
    // The same hint serves as the tooltip and as the toggle's content description, so the
    // announced text names the action a click will perform.
    val hint = if (shown) text.tr("隐藏密码", "Hide password") else text.tr("显示密码", "Show password")
    WLabel(text.tr("密码", "Password"), Modifier.fillMaxWidth()) {
        WTextBox(
            value,
            { typed -> if (typed.length <= 256) change(typed) },
            modifier.fillMaxWidth(),
            enabled = enabled,
            tag = "rithmic-password",
            trailing = {
                PlatformTooltip(hint) {
                    Box(
                        Modifier.size(26.dp).clip(RoundedCornerShape(6.dp))
                            .clickable(role = Role.Button) { shown = !shown }
                            .semantics { contentDescription = hint }
                            .testTag("rithmic-password-toggle"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The eye icon takes the Primary tint while the password is visible, which
                        // signals the unmasked state.
                        WIcon("eye", 16.dp, if (shown) "Primary" else "OnSurfaceVariant")
                    }
                }
            },
            label = text.tr("密码", "Password"),
            secret = !shown,
        )
    }
}

/**
 * A null original means a new connection is being added; otherwise the dialog edits the given
 * connection. The two modes send different commands on confirm, and some fields are shown or
 * enabled in only one mode.
 */
@Composable
fun RithmicConnectionEditor(
    original: JsonObject?,
    text: UiText,
    connected: Boolean,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    dismiss: () -> Unit,
    created: (String) -> Unit,
) {
    // The draft is built from original only once, because remember has no key; if original changes
    // while the dialog stays on screen, the draft is not rebuilt.
    val draftState = remember { mutableStateOf(RithmicConnectionDraft.from(original)) }
    var draft by draftState
    // Holds the system names from the last gateway query. They are cleared when the preset
    // changes, because they belonged to the earlier settings.
    val systemsState = remember { mutableStateOf(emptyList<String>()) }
    var systems by systemsState
    val listingState = remember { mutableStateOf(false) }
    var listing by listingState
    val editing = original != null
    val scope = rememberCoroutineScope()
    val report = LocalReport.current

    FormDialog(
        title = if (editing) {
            text.tr("Rithmic 连接设置", "Rithmic connection settings")
        } else {
            text.tr("连接 Rithmic", "Connect Rithmic")
        },
        text = text,
        submitLabel = if (editing) text.tr("保存连接", "Save connection") else text.tr("登录", "Sign in"),
        connected = connected,
        onDismiss = dismiss,
        icon = "connections",
        width = 820.dp,
        height = 640.dp,
        onSubmit = {
            val fields = draft.payload()
            if (editing) {
                // Editing sends the whole draft as a configure command, with no login step, since
                // no password field is shown in this mode.
                invoke(EngineCommand.ConnectionConfigure, fields)
            } else {
                // The login fields are checked before any engine command, so anything this throws
                // leaves the engine unchanged.
                draft.getLogin().check()
                // The new connection's id comes from the "id" field of the add command's reply and
                // is used by the login, the rollback and the created callback.
                val added = invoke(EngineCommand.ConnectionAdd, fields).jsonObject.text("id")
                // Adding and signing in are two separate commands. A failed sign-in would
                // otherwise leave a connection behind that was never logged in, so the catch below
                // removes it. Cancellation is rethrown unchanged, so a cancelled confirm skips the
                // rollback and still ends the coroutine.
                try {
                    invoke(EngineCommand.ConnectionLoginPassword, draft.getLogin().payload(added))
                } catch (cause: CancellationException) {
                    throw cause
                } catch (login: Exception) {
                    // The first login failed, so the just-added connection is removed again.
                    try {
                        // The removal can fail too. Its error is dropped, so the login failure is
                        // what reaches FormDialog and the user.
                        invoke(
                            EngineCommand.ConnectionRemove,
                            buildJsonObject { put("id", added) },
                        )
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        // Keep the original login failure for the user.
                    }
                    throw login
                }
                // Reached only after both the add and the sign-in succeed, and it hands the caller
                // the new connection's id.
                created(added)
            }
        },
        stopAll = { invoke(EngineCommand.GroupDisarmAll, emptyPayload) },
    ) { active ->
        if (editing) {
            // When editing, the environment is shown read-only, and its change handler does
            // nothing. It reads draft.environment with the values demo and live, not the preset
            // values used when adding.
            ChoiceInput(
                label = text.tr("交易环境", "Trading environment"),
                value = draft.environment,
                choices = listOf(
                    Choice("demo", "Rithmic Demo"),
                    Choice("live", "Rithmic Live"),
                ),
                tag = "rithmic-environment",
                enabled = false,
                onChange = {},
            )
        } else {
            // Picking a preset replaces the draft through choose and clears the listed systems, so
            // names from the earlier choice can't be picked.
            ChoiceInput(
                label = text.tr("环境", "Environment"),
                value = draft.preset,
                choices = listOf(
                    Choice("test", "Rithmic Test"),
                    Choice("paper", "Rithmic Paper Trading"),
                    Choice("live", "Rithmic Live"),
                ),
                tag = "rithmic-environment",
                enabled = active,
                onChange = {
                    draft = draft.choose(it)
                    systems = emptyList()
                },
            )
        }
        TextInput(
            label = text.tr("网关地址", "Gateway"),
            value = draft.gateway,
            tag = "rithmic-gateway",
            enabled = active,
            maxLength = 160,
        ) { draft = draft.copy(gateway = it) }

        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Box(Modifier.weight(1f)) {
                TextInput(
                    label = text.tr("系统名称（精确）", "System name (exact)"),
                    value = draft.systemName,
                    tag = "rithmic-system",
                    enabled = active,
                    maxLength = 64,
                ) { draft = draft.copy(systemName = it) }
            }
            // The listing flag is set before the coroutine starts and reset in loadRithmicSystems'
            // finally, and the button's enabled flag includes !listing. This blocks overlapping
            // queries, even when the query fails. The gateway sent is draft.gateway as it stands
            // when the coroutine runs.
            WButton(
                text = text.tr("查询系统", "List systems"),
                onClick = {
                    listing = true
                    scope.launch { loadRithmicSystems(invoke, report, text, draftState, systemsState, listingState) }
                },
                modifier = Modifier.padding(start = 12.dp, bottom = 12.dp),
                style = WStyle.Tonal,
                icon = "refresh",
                enabled = active && !listing,
                tag = "rithmic-systems",
                tooltip = text.tr("向网关查询可用的系统名称", "Ask the gateway for its system names"),
            )
        }
        // Shown only after a query returned names. Its value is blank unless the typed system name
        // is one of them, and a pick writes into the same systemName field as the text box above.
        if (systems.isNotEmpty()) {
            ChoiceInput(
                label = text.tr("网关返回的系统", "Systems the gateway listed"),
                value = draft.systemName.takeIf { it in systems }.orEmpty(),
                choices = systems.map { Choice(it, it) },
                tag = "rithmic-system-choice",
                enabled = active,
            ) { draft = draft.copy(systemName = it) }
        }
        TextInput(
            label = text.tr("用户名", "Username"),
            value = draft.user,
            tag = "rithmic-user",
            enabled = active,
            maxLength = 128,
        ) { draft = draft.copy(user = it) }

        // The password and remember option exist only when adding; editing never signs in from
        // this dialog.
        if (!editing) {
            PasswordInput(text, draft.password, active) { draft = draft.copy(password = it) }
            CheckInput(
                text.tr(
                    "在本机加密保存密码（下次启动自动登录；跟单组仍需手动启动）",
                    "Keep the password encrypted on this computer (signs in at the next start; groups still start by hand)",
                ),
                draft.remember,
                "rithmic-remember",
                active,
            ) { draft = draft.copy(remember = it) }
        }
        // The connection name can be changed only while adding; in edit mode it is shown
        // read-only.
        TextInput(
            label = if (editing) text.tr("连接名称", "Connection name") else text.tr("连接名称（可留空）", "Connection name (optional)"),
            value = draft.name,
            tag = "rithmic-name",
            enabled = active && !editing,
            maxLength = 60,
        ) { draft = draft.copy(name = it) }

        if (!editing) {
            RithmicConnectionEditorNote(
                text,
                "用户名和密码只发送到你填写的 *.rithmic.com 网关，登录直接连接 Rithmic 的交易、盈亏和行情服务，不经过任何中间服务器，连接后不会自动下单。",
                "The username and password go only to the *.rithmic.com gateway you name. The login connects directly to Rithmic's order, P&L and ticker services, through no intermediate server, and places no order by itself.",
            )
            // The note is chosen by preset: "test" and "paper" each get their own note, and every
            // other value, which is live here, gets the real-accounts warning.
            if (draft.preset == "test") {
                RithmicConnectionEditorNote(
                    text,
                    "Rithmic Test 是开发系统：行情可能缺失或延迟，账户为测试账户。",
                    "Rithmic Test is the development system: market data may be missing or delayed, and its accounts are test accounts.",
                )
            } else if (draft.preset == "paper") {
                RithmicConnectionEditorNote(
                    text,
                    "默认使用芝加哥生产网关。可用“查询系统”查看该网关的系统列表，其中包含各公司自己的系统。",
                    "This uses the Chicago production gateway. List systems shows what that gateway serves, firms' own systems included.",
                )
            } else {
                RithmicConnectionEditorNote(
                    text,
                    "Live：跟单组启动后，订单会发送到真实账户。",
                    "Live: once a group starts, orders go to real accounts.",
                )
            }
        }
        RithmicConnectionEditorNote(
            text,
            "同一用户名的 API 会话数有限，若被其他程序占用，服务器可能强制登出。",
            "A username has a bounded number of API sessions; another program holding one can get this login forced out.",
        )
        RithmicConnectionEditorNote(
            text,
            "合约按同名自动对应（如 MESZ6 ↔ MESZ2026），到期年份以 Rithmic 参考数据核实；跟单组的同合约、微型、迷你对应规则照常可用。Rithmic 连接暂不提供图表、自选列表、Pine 行情和每日限额；独立 OCO 下单与挂单括号腿的单独撤销会被拒绝。",
            "Contracts match by name (MESZ6 ↔ MESZ2026) with the maturity verified from Rithmic reference data; the group's same, micro and mini mapping rules apply as usual. Rithmic connections offer no chart, watchlist, Pine data or daily limits yet; standalone OCO orders and cancelling one bracket leg of a pending entry are refused.",
        )
        // Shown only in edit mode, where changing the system name or username has the effects this
        // note describes.
        if (editing) {
            RithmicConnectionEditorNote(
                text,
                "更改系统名称或用户名会归档旧登录的订单记录并删除已保存的密码；请先退出登录，并确认账户未被跟单组使用。",
                "Changing the system or username archives the old login's order history and removes the saved password; log out first and make sure no group uses the accounts.",
            )
        }
    }
}

/**
 * Signs in to an existing connection by id. The draft starts empty each time the dialog enters
 * composition, and confirm sends only the login payload built for connectionId. No connection is
 * added or removed here.
 */
@Composable
fun RithmicLoginDialog(
    connectionId: String, label: String, text: UiText, connected: Boolean,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement, dismiss: () -> Unit, user: String = "",
) {
    var draft by remember { mutableStateOf(RithmicLoginDraft()) }
    // The focus requester is attached to the password field below, so the dialog opens with the
    // cursor in the one field the user must fill.
    val focus = rememberInitialFocus()
    FormDialog(
        title = text.tr("登录 Rithmic", "Sign in to Rithmic"),
        text = text, submitLabel = text.tr("登录", "Sign in"),
        connected = connected, onDismiss = dismiss, icon = "login", width = 620.dp, height = 420.dp,
        onSubmit = { invoke(EngineCommand.ConnectionLoginPassword, draft.payload(connectionId)) },
        stopAll = { invoke(EngineCommand.GroupDisarmAll, emptyPayload) },
    ) { active ->
        if (label.isNotEmpty()) WText(label, 13, bold = true, modifier = Modifier.padding(bottom = 12.dp))
        // Shown only when the caller passes a username. The field is disabled and its change
        // handler is empty, so the username is never part of the draft.
        if (user.isNotEmpty()) TextInput(text.tr("用户名", "Username"), user, "rithmic-user", false, 128) {}
        // The focus modifier goes through PasswordInput's modifier parameter to the text box, not
        // to the surrounding label.
        PasswordInput(text, draft.password, active, Modifier.focusRequester(focus)) { draft = draft.copy(password = it) }
        CheckInput(
            text.tr(
                "在本机加密保存密码（下次启动自动登录；跟单组仍需手动启动）",
                "Keep the password encrypted on this computer (signs in at the next start; groups still start by hand)",
            ),
            draft.remember,
            "rithmic-remember",
            active,
        ) { draft = draft.copy(remember = it) }
        WText(
            text.tr(
                "密码只发送到该连接设置的 Rithmic 网关。保存的密码由系统凭据保护（Windows DPAPI / macOS 钥匙串）加密，可随时通过“清除记住的登录”删除；服务器拒绝的已保存密码会自动删除。",
                "The password goes only to the Rithmic gateway this connection names. A saved password is encrypted by the system's credential protection (Windows DPAPI, macOS Keychain) and can be removed with Forget saved login; a saved password the server refuses is removed automatically.",
            ),
            12,
            "OnSurfaceVariant",
            lineHeight = 20.sp,
        )
    }
}

/**
 * Gives every note the same small muted style and bottom spacing, and picks the Chinese or English
 * text through text.tr.
 */
@Composable
private fun RithmicConnectionEditorNote(text: UiText, zh: String, en: String) {
    WText(text.tr(zh, en), 12, "OnSurfaceVariant", modifier = Modifier.padding(bottom = 12.dp), lineHeight = 20.sp)
}

/*
 * Reads a Pine script picked through the desktop services into the current draft. It replaces the
 * draft's script text and sometimes its name. Failures go to the shared editor failure handler.
 * The loading flag is cleared in every outcome, so the caller is expected to set it first.
 */
private suspend fun loadPineFile(
    services: DesktopServices,
    text: UiText,
    row: JsonObject?,
    draftState: MutableState<PineDraft>,
    notify: (String) -> Unit,
    loadingFile: MutableState<Boolean>,
) = try {
    // A null selection leaves the draft unchanged.
    services.chooseTextFile(text.tr("载入 Pine 脚本", "Load Pine script"), listOf("pine", "txt"), 524288)?.let { selected ->
        val draft = draftState.value
        draftState.value = draft.copy(
            script = selected.text,
            // A new strategy that still has its default name takes the file name.
            name = if (row == null && draftState.value.name.startsWith(text.tr("策略", "Strategy"))) {
                selected.name.take(60)
            } else {
                draftState.value.name
            },
        )
    }
} catch (error: CancellationException) {
    // Cancellation is rethrown so the coroutine stops instead of being reported as an error.
    throw error
} catch (error: Exception) {
    pineEditorFailure(notify, text, error)
} finally {
    loadingFile.value = false
}

/*
 * Sends the draft's inspection payload to the engine as a PineInspect command and stores the
 * formatted report for display. Errors other than cancellation go to the editor failure handler,
 * and the checking flag is cleared in every outcome.
 */
private suspend fun checkPineScript(
    send: suspend (EngineCommand, JsonObject) -> JsonElement,
    text: UiText,
    draftState: MutableState<PineDraft>,
    reportState: MutableState<String>,
    notify: (String) -> Unit,
    checkingState: MutableState<Boolean>,
) = try {
    reportState.value = pineInspection(send(EngineCommand.PineInspect, draftState.value.inspection()).jsonObject, text)
} catch (error: CancellationException) {
    // Cancellation propagates instead of being reported.
    throw error
} catch (error: Exception) {
    pineEditorFailure(notify, text, error)
} finally {
    checkingState.value = false
}

/*
 * Copies a webhook secret through the desktop services and stores a localized message on failure.
 */
private suspend fun copyWebhookSecret(
    services: DesktopServices,
    value: String,
    text: UiText,
    failureState: MutableState<String>,
) {
    runCatching { services.copyText(value) }.onFailure { error ->
        failureState.value = engineMessage((error as? EngineException)?.code.orEmpty(), error.message.orEmpty(), text.language)
    }
}

/**
 * Reports a failed load or check: an input problem in the current language, else the engine's
 * message for its code.
 */
private fun pineEditorFailure(notify: (String) -> Unit, text: UiText, error: Exception) {
    notify(if (error is InputProblem) text.tr(error.zh, error.en) else engineMessage((error as? EngineException)?.code.orEmpty(), error.message.orEmpty(), text.language))
}

/**
 * The engine's inspection as text: the declaration and its title, each input with its type and
 * default, and the overrides the script knows or lacks.
 */
private fun pineInspection(reply: JsonObject, text: UiText): String = buildString {
    append(reply.text("kind")).append(" · ").append(reply.text("title"))
    reply.text("version").takeIf { it.isNotEmpty() }?.let { append(" · v").append(it) }
    val inputs = reply.rows("inputs")
    append("\n").append(text.tr("输入 ${inputs.size} 项", "${inputs.size} input(s)"))
    inputs.forEach { input ->
        append("\n  ").append(input.text("name")).append(" (").append(input.text("type")).append(") = ").append(input.text("default"))
        input.text("title").takeIf { it.isNotEmpty() }?.let { append(" · ").append(it) }
    }
    val known = reply.obj("overrides").keys
    if (known.isNotEmpty()) append("\n").append(text.tr("生效的覆盖：", "Overrides applied: ")).append(known.joinToString(", "))
    val unknown = (reply["unknown"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull.orEmpty() }.orEmpty()
    if (unknown.isNotEmpty()) append("\n").append(text.tr("脚本中没有的覆盖：", "Overrides the script lacks: ")).append(unknown.joinToString(", "))
}

/*
 * Edits a Pine strategy: its name, symbol, timeframe, warm-up bars, input overrides and the
 * accounts it trades at their size ratios. The script comes from a file the user loads; Check
 * sends it to the engine's inspection and shows what was found, and Save sends
 * PineDraft.payload as PineSave. Load and check failures show in the same place as the report.
 */
@Composable
private fun PineEditor(
    strategy: JsonObject?,
    state: JsonObject,
    text: UiText,
    connected: Boolean,
    services: DesktopServices?,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    dismiss: () -> Unit,
) {
    // A new strategy takes the next number as its name until a loaded file names it.
    val draftState = remember {
        val draft = PineDraft.from(strategy, strategy?.obj("code") ?: emptyPayload)
        mutableStateOf(if (strategy != null) draft else draft.copy(name = text.tr("策略 ", "Strategy ") + (state.obj("pine").rows("strategies").size + 1)))
    }
    val draft = draftState.value
    val inspection = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    val loadingFile = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val show = remember { { message: String -> inspection.value = message } }
    FormDialog(
        title = if (strategy == null) text.tr("新建 Pine 策略", "New Pine strategy") else text.tr("编辑 Pine 策略", "Edit Pine strategy"),
        text = text,
        submitLabel = text.tr("保存策略", "Save strategy"),
        connected = connected,
        onDismiss = dismiss,
        onSubmit = { invoke(EngineCommand.PineSave, draftState.value.payload(state)) },
        icon = "code",
        width = 900.dp,
        height = 760.dp,
        actions = { enabled ->
            WButton(text.tr("载入文件", "Load file"), {
                loadingFile.value = true
                scope.launch { loadPineFile(services!!, text, strategy, draftState, show, loadingFile) }
            }, Modifier.padding(bottom = 8.dp), WStyle.Tonal, "download", enabled && services != null && !loadingFile.value, "pine-load")
            WButton(text.tr("检查脚本", "Check script"), {
                checking.value = true
                scope.launch { checkPineScript(invoke, text, draftState, inspection, show, checking) }
            }, Modifier.padding(bottom = 8.dp), WStyle.Tonal, "search", enabled && draft.script.isNotBlank() && !checking.value, "pine-check")
        },
    ) { enabled ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.weight(1f)) {
                TextInput(text.tr("策略名称", "Strategy name"), draft.name, "pine-name", enabled, 60) { draftState.value = draftState.value.copy(name = it) }
            }
            Box(Modifier.weight(1f)) {
                TextInput(text.tr("合约", "Symbol"), draft.symbol, "pine-symbol", enabled, 32) { draftState.value = draftState.value.copy(symbol = it) }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            WLabel(text.tr("K 线周期", "Timeframe"), Modifier.weight(1f)) {
                WCombo(draft.timeframe, PineDraft.timeframes.map { Choice(it, it) }, { draftState.value = draftState.value.copy(timeframe = it) }, Modifier.fillMaxWidth(), enabled, "pine-timeframe", text.tr("K 线周期", "Timeframe"))
            }
            Box(Modifier.weight(1f)) {
                TextInput(text.tr("预热 K 线数（200–5000）", "Warm-up bars (200–5000)"), draft.warmup, "pine-warmup", enabled, 4) { draftState.value = draftState.value.copy(warmup = it) }
            }
        }
        WLabel(text.tr("脚本", "Script")) {
            WTextArea(draft.script.ifEmpty { text.tr("尚未载入脚本。", "No script loaded yet.") }, Modifier.fillMaxWidth().height(140.dp), tag = "pine-script")
        }
        WLabel(text.tr("输入覆盖（每行 名称=值）", "Input overrides (one name=value per line)")) {
            WTextBox(draft.overrides, { draftState.value = draftState.value.copy(overrides = it) }, Modifier.fillMaxWidth(), enabled, "pine-overrides", text.tr("输入覆盖", "Input overrides"), singleLine = false)
        }
        if (inspection.value.isNotEmpty()) {
            // The area scrolls inside itself, so it needs a bounded height in the scrolling form.
            WTextArea(inspection.value, Modifier.fillMaxWidth().heightIn(max = 160.dp).padding(bottom = 12.dp), tag = "pine-inspection")
        }
        accountTargetsContent(text, state, draft.targets, enabled) { draftState.value = draftState.value.copy(targets = it) }
    }
}

/**
 * The accounts a strategy or the webhook trades, each at its size ratio. Only accounts that take
 * part in a copy group are offered; a newly ticked account starts at ratio 1, and the ratio box of
 * an unticked account stays empty and locked.
 */
@Composable
private fun ColumnScope.accountTargetsContent(
    text: UiText,
    state: JsonObject,
    targets: AccountTargets,
    enabled: Boolean,
    change: (AccountTargets) -> Unit,
) {
    WText(text.tr("交易账户与手数比例", "Accounts and size ratios"), 13, bold = true, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
    val accounts = state.rows("accounts").filter { state.participatingGroup(it.text("key")) != null }
    if (accounts.isEmpty()) {
        WText(text.tr("没有属于跟单组的账户。", "No account belongs to a copy group."), 12, "OnSurfaceVariant")
    }
    accounts.forEach { account ->
        val key = account.text("key")
        val ratio = targets.selected[key]
        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            WCheckBox("${accountDisplay(account)} [$key]", ratio != null, { on ->
                change(AccountTargets(if (on) targets.selected + (key to "1") else targets.selected - key))
            }, Modifier.weight(1f), enabled, "target-$key")
            WTextBox(ratio.orEmpty(), { change(AccountTargets(targets.selected + (key to it))) }, Modifier.width(110.dp), enabled && ratio != null, "target-$key-ratio", text.tr("手数比例", "Size ratio"), textAlign = TextAlign.End)
        }
    }
}

/*
 * Edits the webhook receiver: whether it runs, the host and port it listens on, and the accounts
 * its signals trade at their size ratios. Save sends them as WebhookSave; the engine refuses a
 * port outside 1–65535 while the webhook is on.
 */
@Composable
private fun WebhookEditor(
    state: JsonObject,
    simulated: Boolean,
    text: UiText,
    connected: Boolean,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    dismiss: () -> Unit,
) {
    val webhook = state.obj("webhook")
    val settings = webhook.obj("settings")
    val on = remember { mutableStateOf(webhook.flag("enabled")) }
    val host = remember { mutableStateOf(settings.text("host")) }
    // A port of 0 means none was chosen yet, so the box starts empty.
    val port = remember { mutableStateOf(webhook.text("port").takeIf { it != "0" }.orEmpty()) }
    val targets = remember { mutableStateOf(AccountTargets.from(settings.rows("accounts"))) }
    FormDialog(
        title = text.tr("Webhook 设置", "Webhook settings"),
        text = text,
        connected = connected,
        onDismiss = dismiss,
        onSubmit = {
            invoke(EngineCommand.WebhookSave, buildJsonObject {
                put("enabled", on.value)
                put("host", host.value.trim())
                put("port", port.value.trim().toIntOrNull() ?: 0)
                put("accounts", targets.value.payload(state))
            })
        },
        icon = "webhook",
        width = 820.dp,
        height = 660.dp,
    ) { enabled ->
        CheckInput(text.tr("启用 Webhook 接收", "Receive webhook signals"), on.value, "webhook-enabled", enabled) { on.value = it }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.weight(2f)) {
                TextInput(text.tr("监听地址", "Listen host"), host.value, "webhook-host", enabled, 253) { host.value = it }
            }
            Box(Modifier.weight(1f)) {
                TextInput(text.tr("端口（1–65535）", "Port (1–65535)"), port.value, "webhook-port", enabled, 5) { port.value = it }
            }
        }
        if (simulated) {
            WText(text.tr("模拟模式：信号只在模拟账户上下单。", "Simulation: signals place orders on the simulated accounts only."), 12, "OnSurfaceVariant", modifier = Modifier.padding(bottom = 8.dp))
        }
        accountTargetsContent(text, state, targets.value, enabled) { targets.value = it }
    }
}

/*
 * Authorizes a Pine strategy or the webhook to trade through every copy group its accounts belong
 * to. Each group's exact name must be typed; MultiGroupReview.confirmations refuses a mistyped
 * one. The accounts sent are the reviewed selection, which the engine checks against the saved
 * one.
 */
@Composable
private fun MultiGroupAuthorization(
    review: MultiGroupReview,
    pine: JsonObject?,
    webhook: JsonObject?,
    text: UiText,
    connected: Boolean,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    dismiss: () -> Unit,
    state: JsonObject,
) {
    val mode = remember { mutableStateOf("live") }
    val names = remember { mutableStateMapOf<String, String>() }
    // The subject is the strategy's name, or the webhook with the address it listens on.
    val subject = pine?.text("name") ?: "Webhook" + (webhook?.let { " ${it.obj("settings").text("host")}:${it.text("port")}" }).orEmpty()
    FormDialog(
        title = text.tr("授权策略交易", "Authorize strategy trading"),
        text = text,
        submitLabel = text.tr("授权", "Authorize"),
        connected = connected,
        onDismiss = dismiss,
        onSubmit = {
            invoke(EngineCommand.StrategyAuthorize, buildJsonObject {
                put("source", if (pine != null) "pine" else "webhook")
                if (pine != null) put("strategyId", pine.text("id"))
                put("mode", mode.value)
                put("accounts", review.targets)
                put("confirmations", review.confirmations(names.toMap()))
            })
        },
        icon = "shield",
        width = 780.dp,
        height = 640.dp,
    ) { enabled ->
        WText(subject, 15, bold = true, modifier = Modifier.padding(bottom = 8.dp))
        WText(
            review.targets.joinToString("\n") { target ->
                val row = target.jsonObject
                accountName(state, row.text("account")) + " · " + text.tr("比例 ", "ratio ") + row.text("ratio")
            },
            13,
            "OnSurfaceVariant",
            modifier = Modifier.padding(bottom = 12.dp),
        )
        ChoiceInput(
            text.tr("运行方式", "Mode"),
            mode.value,
            listOf(Choice("live", text.tr("实盘下单", "Live orders")), Choice("dry-run", text.tr("演练（不下单）", "Dry run (no orders)"))),
            "authorization-mode",
            enabled,
        ) { mode.value = it }
        review.groups.forEach { group ->
            val id = group.text("id")
            TextInput(
                text.tr("输入完整组名「${group.text("name")}」", "Type exact group name \"${group.text("name")}\""),
                names[id].orEmpty(),
                "authorization-$id",
                enabled,
            ) { names[id] = it }
        }
    }
}

/*
 * Shows the webhook secret on request and copies it. The secret lives only in this dialog's state
 * and is cleared when the dialog leaves composition; the first request creates it.
 */
@Composable
private fun WebhookSecretDialog(
    text: UiText,
    connected: Boolean,
    services: DesktopServices?,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    dismiss: () -> Unit,
    hasSecret: Boolean,
) {
    val secret = remember { mutableStateOf<String?>(null) }
    DisposableEffect(secret) { WebhookSecretDisposable(secret) }
    val failure = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    FormDialog(
        title = text.tr("Webhook 密钥", "Webhook secret"),
        text = text,
        submitLabel = if (hasSecret) text.tr("显示密钥", "Show secret") else text.tr("生成密钥", "Create secret"),
        connected = connected,
        onDismiss = dismiss,
        onSubmit = { secret.value = invoke(EngineCommand.WebhookSecret, emptyPayload).jsonObject.text("secret") },
        closeAfterSubmit = false,
        cancelLabel = text.tr("关闭", "Close"),
        icon = "lock",
        width = 720.dp,
        height = 420.dp,
        actions = { enabled ->
            WButton(text.tr("复制", "Copy"), {
                failure.value = ""
                scope.launch { copyWebhookSecret(services!!, secret.value.orEmpty(), text, failure) }
            }, Modifier.padding(bottom = 8.dp), WStyle.Tonal, null, enabled && services != null && secret.value != null, "webhook-secret-copy")
        },
    ) {
        WText(text.tr("信号的 token 字段须为此密钥。请勿分享；关闭对话框后不再显示。", "A signal's token field must be this secret. Do not share it; it is not shown again once this dialog closes."), 13, "OnSurfaceVariant", modifier = Modifier.padding(bottom = 12.dp))
        secret.value?.let { WTextArea(it, Modifier.fillMaxWidth().heightIn(max = 96.dp), tag = "webhook-secret-value") }
        if (failure.value.isNotEmpty()) WText(failure.value, 12, "Error", modifier = Modifier.padding(top = 8.dp))
    }
}
