/*
 * Builds the dialogs for adding or editing a broker connection and for signing in to one with a
 * password. Each dialog keeps a draft in Compose state, and every edit replaces that draft through
 * copy rather than changing it in place. On confirm, the draft's payload goes to the engine
 * through the supplied invoke function. Adding a connection is a fixed sequence: check the login
 * fields, add the connection, sign in, and remove the connection again if the sign-in fails. Both
 * dialogs pass the same disarm-all command as FormDialog's cleanup and share the masked password
 * field and the note text helper.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brineza.desktop.model.RithmicConnectionDraft
import com.brineza.desktop.model.RithmicLoginDraft
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.text

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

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
            testTag = "rithmic-password",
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
            accessibleLabel = text.tr("密码", "Password"),
            masked = !shown,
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
    var draft by remember { mutableStateOf(RithmicConnectionDraft.from(original)) }
    // Holds the system names from the last gateway query. They are cleared when the preset
    // changes, because they belonged to the earlier settings.
    var systems by remember { mutableStateOf(emptyList<String>()) }
    var listing by remember { mutableStateOf(false) }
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
        confirmLabel = if (editing) text.tr("保存连接", "Save connection") else text.tr("登录", "Sign in"),
        connected = connected,
        dismiss = dismiss,
        dialogTag = "connections",
        minWidth = 820.dp,
        minHeight = 640.dp,
        confirm = {
            val fields = draft.payload()
            if (editing) {
                // Editing sends the whole draft as a configure command, with no login step, since
                // no password field is shown in this mode.
                invoke(EngineCommand.ConnectionConfigure, fields)
            } else {
                // The login fields are checked before any engine command, so anything this throws
                // leaves the engine unchanged.
                draft.login.check()
                // The new connection's id comes from the "id" field of the add command's reply and
                // is used by the login, the rollback and the created callback.
                val added = invoke(EngineCommand.ConnectionAdd, fields).jsonObject.text("id")
                // Adding and signing in are two separate commands. A failed sign-in would
                // otherwise leave a connection behind that was never logged in, so the catch below
                // removes it. Cancellation is rethrown unchanged, so a cancelled confirm skips the
                // rollback and still ends the coroutine.
                try {
                    invoke(EngineCommand.ConnectionLoginPassword, draft.login.payload(added))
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
        cleanup = { invoke(EngineCommand.GroupDisarmAll, emptyPayload) },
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
                testTag = "rithmic-environment",
                enabled = false,
                change = {},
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
                testTag = "rithmic-environment",
                enabled = active,
                change = {
                    draft = draft.choose(it)
                    systems = emptyList()
                },
            )
        }
        TextInput(
            label = text.tr("网关地址", "Gateway"),
            value = draft.gateway,
            testTag = "rithmic-gateway",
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
                    testTag = "rithmic-system",
                    enabled = active,
                    maxLength = 64,
                ) { draft = draft.copy(systemName = it) }
            }
            // The listing flag is set before the coroutine starts and reset in finally, and the
            // button's active flag includes !listing. This blocks overlapping queries, even when
            // the query fails. The gateway sent is draft.gateway as it stands when the coroutine
            // runs.
            WButton(
                text = text.tr("查询系统", "List systems"),
                onClick = {
                    listing = true
                    scope.launch {
                        try {
                            val listed = invoke(
                                EngineCommand.ConnectionListSystems,
                                buildJsonObject { put("gateway", draft.gateway) },
                            )
                            // The reply must hold a "systems" array of primitives. A missing key
                            // gives an empty list, which hides the choice below. A non-primitive
                            // element throws and is reported through the catch.
                            systems = listed.jsonObject["systems"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (failure: Exception) {
                            // The error is shown through LocalReport. A null message leaves only
                            // the prefix.
                            report(text.tr("查询系统失败：", "Listing systems failed: ") + failure.message.orEmpty())
                        } finally {
                            listing = false
                        }
                    }
                },
                modifier = Modifier.padding(start = 12.dp, bottom = 12.dp),
                style = WStyle.Tonal,
                icon = "refresh",
                active = active && !listing,
                testTag = "rithmic-systems",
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
                testTag = "rithmic-system-choice",
                enabled = active,
            ) { draft = draft.copy(systemName = it) }
        }
        TextInput(
            label = text.tr("用户名", "Username"),
            value = draft.user,
            testTag = "rithmic-user",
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
            testTag = "rithmic-name",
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
        text = text, confirmLabel = text.tr("登录", "Sign in"),
        connected = connected, dismiss = dismiss, dialogTag = "login", minWidth = 620.dp, minHeight = 420.dp,
        confirm = { invoke(EngineCommand.ConnectionLoginPassword, draft.payload(connectionId)) },
        cleanup = { invoke(EngineCommand.GroupDisarmAll, emptyPayload) },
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
