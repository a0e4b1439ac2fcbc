/*
 * Builds the text and inputs for the setup dialogs: a one-line account summary drawn from JSON
 * account and state objects, and Compose field groups that write the user's choices into
 * MutableState holders owned by the caller. The summary finds the account's roles by matching its
 * key against each group's leader and follower rows. The field composables keep no state of their
 * own, so the caller must hold each MutableState across recompositions.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.accountDisplay
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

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
        onValue = remember { { value: String -> label.value = value } }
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
        lh = 24.sp)
}
