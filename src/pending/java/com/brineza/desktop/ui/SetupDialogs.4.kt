/*
 * Builds the confirmation dialog for flattening one group. It turns a review object into a
 * summary: the operation note, one line per account, one line per position and the working-order
 * count. The user must retype the group name before confirming. Confirming sends
 * GroupFlattenExecute with the review id and the typed name. FormDialog lays out the dialog and
 * calls confirm, stop and dismiss.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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
    val accountsText = accounts.joinToString("\n") { accountLine(state, it) }
    val positionsHeader = text.tr("\n\n当前持仓：\n", "\n\nCurrent positions:\n")
    val positions = rows(review, "positions")
    val positionsText = positions.joinToString("\n") { positionLine(state, text, it) }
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
    // FormDialog passes contentEnabled to the content block, and `this` hands the dialog's
    // receiver scope to flattenReviewContent.
    FormDialog(
        title = confirmTitle, text = text, confirmLabel = confirmAction, enabled = enabled,
        connected = connected, dismiss = dismiss, confirm = confirm, stop = stop,
        tone = "alert", maxWidth = 800.dp, maxHeight = 620.dp,
    ) { contentEnabled ->
        flattenReviewContent(text, reviewName, summary, typedName, this, contentEnabled)
    }
}
