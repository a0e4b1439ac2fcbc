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

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.accountDisplay
import com.brineza.desktop.model.amountInput
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.platform.UnavailableDesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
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
            var source by remember(choices) { mutableStateOf(choices.firstOrNull()?.key.orEmpty()) }
            // On confirm, a null result from newConnectionDialog or a source no longer among the
            // choices throws the "no supported platform" error. closeOnSuccess = false stops a
            // successful confirm from dismissing the dialog, so the form it produced is delivered
            // through next.
            FormDialog(
                title = text.tr("添加账户连接", "Add account connection"), text = text,
                confirm = text.tr("下一步", "Next"), enabled = choices.any { it.key == source },
                connected = connected, dismiss = dismiss, onConfirm = {
                    newConnectionDialog(source)?.takeIf { _ ->
                        choices.any { it.key == source }
                    }?.let(next) ?: error(text.tr("没有可用的接入平台", "No supported platform is available"))
                }, closeOnSuccess = false, tone = "connections", width = 600.dp, height = 320.dp, stop = stop
            ) { enabled ->
                if (text.isZh) {
                    // The Chinese and English layouts use literal labels instead of text.tr but
                    // share the "platform-source" tag, so the select keeps the same tag in both
                    // languages.
                    UiSelect("接入平台", choices, source, { source = it }, enabled, "platform-source")
                    Text("下一步会打开对应平台的表单，请在其中完成凭据、账户范围与连接测试。", color = TextSecondary)
                } else {
                    UiSelect("Platform source", choices, source, { source = it }, enabled, "platform-source")
                    Text("Next opens that platform's form, where credentials, account scope and connection test are completed.", color = TextSecondary)
                }
            }
        }
        SetupDialog.AddConnection -> {
            // The environment starts at "demo". The label is optional and may stay blank.
            var label by remember { mutableStateOf("") }; var environment by remember { mutableStateOf("demo") }
            // A blank label becomes "Tradovate Demo" when environment is "demo" and "Tradovate
            // Live" for any other value. The reply's "id" is passed to loginCreated so that
            // sign-in can follow for the new connection.
            FormDialog(
                title = text.tr("连接 Tradovate 账户", "Connect Tradovate accounts"), text = text,
                confirm = text.tr("连接并登录", "Connect & sign in"), connected = connected, dismiss = dismiss,
                onConfirm = { invoke(EngineCommand.ConnectionAdd, buildJsonObject { put("environment", environment); put("label", label.ifBlank { "Tradovate ${if (environment == "demo") "Demo" else "Live"}" }) }).let { loginCreated(it.jsonObject.text("id")) } },
                tone = "connections", width = 650.dp, height = 410.dp, stop = stop
            ) { enabled ->
                UiSelect(text.tr("环境", "Environment"), listOf(Choice("demo", "Demo"), Choice("live", "Live")), environment, { environment = it }, enabled, "environment")
                UiTextField(text.tr("连接名称（可选）", "Connection name (optional)"), label, { label = it }, enabled, "connection-label")
            }
        }
        is SetupDialog.RenameConnection -> AskDialog(text.tr("重命名连接", "Rename connection"), text.tr("输入新的连接名称", "Enter the new connection name"), text, connected, dismiss, stop, dialog.row.text("label"), fieldTag = "connection-name") { name -> invoke(EngineCommand.ConnectionRename, buildJsonObject { put("id", dialog.row.text("id")); put("label", name) }) }
        is SetupDialog.Confirm -> {
            // This is a generic confirmation: the command and payload come from the dialog value
            // itself. The engine's reply is discarded.
            FormDialog(
                title = text.tr(dialog.zh, dialog.en), text = text, confirm = text.tr("确认", "Confirm"),
                connected = connected, dismiss = dismiss,
                onConfirm = { invoke(dialog.method, dialog.payload); Unit }, tone = "alert", width = 620.dp, height = 360.dp,
                stop = stop
            ) {
                // The body repeats the same zh/en strings used for the title.
                Text(text.tr(dialog.zh, dialog.en), color = TextSecondary)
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
            var alias by remember { mutableStateOf(review.account.text("alias")) }
            // The requester is attached to the alias field below, giving that field the initial
            // focus.
            val focus = rememberInitialFocus()
            // The alias object is passed through review.payload before it is sent with
            // AccountAlias. The dialog shows the account display name and its "key" above the
            // field.
            FormDialog(
                title = text.tr("账户名称备注", "Account name note"), text = text, connected = connected,
                dismiss = dismiss, onConfirm = { invoke(EngineCommand.AccountAlias, review.payload(buildJsonObject { put("alias", alias) })) },
                width = 700.dp, height = 410.dp, stop = stop
            ) { enabled ->
                Text("${accountDisplay(review.account)}\n${review.account.text("key")}", color = TextSecondary)
                UiTextField(text.tr("名称备注", "Name note"), alias, { alias = it }, enabled, "account-alias", Modifier.focusRequester(focus))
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
            // The Pine editor is the only branch here given preferences-free services. That value
            // may be the UnavailableDesktopServices default or null.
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
