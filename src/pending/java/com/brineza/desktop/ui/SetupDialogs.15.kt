/*
 * Shows a daily limit form whose fields read from and write back to MutableState strings owned by
 * the caller, so the caller keeps the values and decides when to check or submit them. The
 * composable stores nothing itself. Each input's change callback overwrites its own state, and
 * Compose then redraws the form with the new value. The same enabled flag goes to every input, so
 * the caller can lock the whole form at once.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.AccountReview
import com.brineza.desktop.model.accountDisplay
import com.brineza.desktop.protocol.text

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
                fontSize = 14,
                weight = true,
            )
            // The explanation is given to uiText.tr as a Chinese and English pair, so both
            // wordings must be edited together whenever the limit behaviour changes.
            WText(
                uiText.tr(
                    "今日盈亏 = 券商当日已实现盈亏 + 按行情计算的浮动盈亏；行情不可用时按 30 秒券商快照判断。触及任一上限即撤销该账户全部活动订单并市价平仓，当日不再开新仓（允许减仓和撤单），券商交易日切换后解锁。规则持久保存，程序重启后在账户同步时继续生效；平仓是否完成以平台回报为准，结果未知的请求不会重发。",
                    "Day P&L = the broker's realized P&L for the day + open P&L marked by quotes; without quotes the 30-second broker snapshot decides. Reaching either bound cancels the account's working orders and closes its positions at market, then blocks new exposure for the day (reductions and cancels stay allowed) until the broker's trading day changes. The rule persists across restarts and applies whenever the account is synchronized; completion needs broker evidence and unknown outcomes are never resent.",
                ),
                fontSize = 12,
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
