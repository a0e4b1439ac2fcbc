/*
 * Renders two setup-page pieces from the engine state JSON: a warning card about a legacy login
 * file that was not migrated, and an accounts section with actions for each account. The card
 * appears only when leftoversPayload finds something in the state. Its two buttons run through a
 * local helper that allows one action at a time, using a remembered busy flag. Failures from that
 * helper are turned into localized messages through engineMessage. The account section opens setup
 * dialogs, and it checks the broker's capabilities before it offers daily limits.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.brineza.desktop.model.AccountReview
import com.brineza.desktop.model.brokerOf
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LoginLeftoverCard(
    state: JsonObject,
    uiText: UiText,
    usable: Boolean,
    services: DesktopServices,
    invoke: (suspend (DesktopServices, String) -> Unit)?,
) {
    // Obtained before the early return, so it is computed on every composition even when no card
    // is drawn.
    val report = computeReport(uiText)
    // With no leftover payload, nothing is drawn and the scope and busy state below are not set up
    // in this composition.
    if (leftoversPayload(state) == null) return
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }

    // Runs one action at a time; failures other than cancellation are reported,
    // and the busy flag is cleared however the action ends.
    fun attempt(action: suspend () -> Unit) {
        // A second press while an action is running is ignored rather than queued.
        if (busy) return
        busy = true
        scope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                // Rethrown so the coroutine ends as cancelled, for example when the scope leaves
                // composition, instead of being reported as a failure.
                throw cancelled
            } catch (failure: Exception) {
                // Only EngineException carries a code; any other exception contributes just its
                // message.
                val failureCode = (failure as? EngineException)?.code ?: ""
                report(engineMessage(failureCode, failure.message.orEmpty(), uiText.language))
            } finally {
                busy = false
            }
        }
    }

    InfoCard(
        InfoCardTone.Warn,
        uiText.tr("旧版本登录上下文未迁移", "Legacy login context was not migrated"),
        uiText.tr(
            "启动时没有成功重新接收并加密保存旧文件中的登录信息；该旧文件已保留，不会被静默删除。" +
                "可在 Windows 中允许管理员请求后精确删除，也可查看所在文件夹之后手动处理。",
            "Startup did not successfully re-ingest and encrypt the login data from the legacy file; " +
                "that file is preserved and will not be deleted silently. Approve one exact Windows administrator request, or open its folder first."
        ),
    ) {
        FlowRow {
            // Enabled only when the caller marks the card usable, no action is running, and an
            // invoke callback was supplied.
            Action(
                uiText.tr("以管理员身份删除", "Remove as administrator"),
                "leftover-remove",
                usable && !busy && invoke != null,
                WStyle.Tonal,
                "shield",
                {
                    attempt {
                        invoke?.invoke(services, "leftover.remove.admin")
                    }
                },
            )
            // Unlike the remove button, this one ignores usable and depends only on the busy flag.
            Action(
                uiText.tr("打开所在文件夹", "Open folder"),
                "leftover-folder",
                !busy,
                WStyle.Text,
                "external",
                {
                    attempt {
                        services.openLoginLeftoverFolder()
                    }
                },
            )
        }
    }
}

/**
 * report defaults to doing nothing, so callers that omit it never see the not-found or
 * unsupported-broker messages.
 */
@Composable
private fun AccountPage(
    state: JsonObject,
    uiText: UiText,
    open: (SetupDialog) -> Unit,
    report: (String) -> Unit = {},
) {
    // Hands the account behind a row to the action, or reports that the row has none.
    fun withRow(row: JsonObject, action: (JsonObject) -> Unit) {
        // A row without an account object produces a message instead of a dialog.
        val account = obj(row, "account")
        if (account == null) {
            report(uiText.tr("找不到该账户", "Account not found"))
        } else {
            action(account)
        }
    }

    // A missing account list is treated as empty, so the section shows no actions.
    val accounts = engineAccounts(state).orEmpty()
    Section(uiText.tr("账户", "Accounts")) {
        accounts.forEach { row ->
            Action(
                uiText.tr("每日限额", "Daily limits"),
                "account-daily-limit",
                true,
                WStyle.Text,
                "calendar",
                {
                    withRow(row) {
                        // If no broker is found for the account, the capability check is skipped
                        // and the dialog opens anyway.
                        val broker = brokerOf(state, it)
                        // Daily limits need the broker's trading day, which only some brokers supply.
                        if (broker != null && !flag(obj(broker, "capabilities"), "dailyLimits")) {
                            report(
                                uiText.tr(
                                    text(broker, "name") + " 不提供券商交易日，暂不能启用每日限额",
                                    text(broker, "name") + " does not supply the broker trading day; daily limits are not available yet"
                                )
                            )
                        } else {
                            open(SetupDialog.DailyLimit(AccountReview(it)))
                        }
                    }
                },
            )
            Action(
                uiText.tr("起始余额", "Starting balance"),
                "account-starting-balance",
                true,
                WStyle.Text,
                "wallet",
                {
                    withRow(row) {
                        // No broker check is made here; every row with an account can open this
                        // dialog.
                        open(SetupDialog.StartingBalance(AccountReview(it)))
                    }
                },
            )
        }
    }
}
