/*
 * Shows the confirmation dialog that must be passed before a copy group is armed for live trading.
 * It reads the group's followers and policy from the review's JSON and builds a warning in two
 * languages. It sends GroupArm only after the typed text equals the group name exactly. Groups
 * without reverse copying reuse AskDialog with the name as the expected input. Reverse-copy groups
 * use FormDialog with a remembered text field that gates the confirm button.
 */
package com.brineza.desktop.ui

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.GroupStartReview
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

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
    val onlyLeader = obj(group, "policy")["onlyLeader"] == JsonPrimitive(false)
    val effectRun = if (onlyLeader) text.tr("任一已启用成员均可发起复制，主账户也会接收真实订单；数量按目标与来源倍数的比例折算。", "Any enabled member can initiate copies; the leader also receives real orders. Quantities use the target/source weight ratio.") else text.tr("将向 $followers 个跟随账户发送真实订单。", "Real orders will be sent to $followers follower account(s).")
    val reverse = flag(obj(group, "policy"), "reverseCopy")

    val mirrorRun = if (reverse) text.tr("\n双账户反向跟单：买卖方向相反，价格保持映射后的原价；限价与止损单互换，来源止盈对应目标止损，来源止损对应目标止盈。不支持的订单会拒绝复制。", "\nTwo-account reverse copying: buy/sell directions are opposite and mapped price levels are preserved. Limit and stop orders swap; source take-profit becomes target stop-loss and source stop-loss becomes target take-profit. Unsupported orders are refused.") else ""
    val prompt = effectRun + mirrorRun + text.tr("\n请核实券商及账户提供方允许自动跟单。\n\n输入完整组名「$name」确认：", "\nVerify that your broker and account provider permit automated copying.\n\nType the exact group name \"$name\" to confirm:")
    // The early return keeps the remembered state below from being created on this branch.
    if (!reverse) {
        AskDialog(text.tr("确认实盘启动", "Confirm live copying"), prompt, text, connected, dismiss, stop, expected = name, tag = "group-confirmation") { input -> invoke(EngineCommand.GroupArm, review.payload(input)) }
        return
    }
    // Starts empty, so the confirm button begins disabled and keeps its text across
    // recompositions.
    var confirmation by remember { mutableStateOf("") }
    // The match is exact and case-sensitive, and the payload is built from the same confirmed
    // text.
    FormDialog(text.tr("确认实盘启动", "Confirm live copying"), text, text.tr("确认", "Confirm"), enabled = confirmation == name, connected = connected, dismiss = dismiss, stop = stop, onConfirm = { invoke(EngineCommand.GroupArm, review.payload(confirmation)) }, icon = "shield", width = 760.dp, height = 620.dp) { enabled ->
        Text(prompt)
        OutlinedTextField(value = confirmation, onValueChange = { confirmation = it }, enabled = enabled, singleLine = true)
    }
}
