/*
 * Builds the cell text and the action bar for the setup page's connection table, and starts or
 * clears a leftover login. Each cell reader takes one row JsonObject and returns display text;
 * most of them read from the row's nested "status" object. The action bar enables its buttons from
 * flags that the caller passes in, and hands the selected row to the matching onConnection
 * handler. The two leftover-login functions share the same scope, busy flag and reporter through
 * LoginLeftoverCardAttempt.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Cell readers for the connection table.
private fun connectionStatusCell(text: UiText, row: JsonObject): String = connectionStatus(row, text)

/**
 * Reads "accounts" from the nested "status" object, not from the row itself.
 */
private fun connectionAccountsCell(row: JsonObject): String = row.obj("status").text("accounts")

private fun connectionUserCell(row: JsonObject): String = row.obj("status").text("userName")

/**
 * Passes the raw "expiresAt" value through services.localTime, so the cell shows it in local time.
 */
private fun connectionExpiryCell(services: DesktopServices, row: JsonObject): String =
    services.localTime(row.obj("status").text("expiresAt"))

// Password logins show whether a token is stored; browser logins show whether the session is remembered.
private fun connectionLoginCell(text: UiText, row: JsonObject): String =
    if (row.text("login") == "password") {
        // A password login with no saved token shows a dash, the same as a browser login that is
        // not remembered.
        if (row.flag("tokenSaved")) text.tr("已存密码", "Password") else "—"
    } else if (row.flag("loginRemembered")) {
        text.tr("已保留", "Kept")
    } else {
        "—"
    }

private fun connectionDetailCell(text: UiText, row: JsonObject): String = connectionDetail(row, text)

/** Runs [action] only when a connection row is selected. */
private fun withRow(actionable: JsonObject?, action: (JsonObject) -> Unit) {
    // A null row means nothing is selected, so the action is dropped without any message.
    if (actionable != null) {
        action(actionable)
    }
}

@Composable
private fun ConnectionActions(
    text: UiText,
    usable: Boolean,
    open: (SetupDialog) -> Unit,
    brokers: List<JsonObject>,
    password: Boolean,
    platform: String,
    rowUsable: Boolean,
    running: Set<String>,
    selected: String,
    actionable: JsonObject?,
    run: (String, JsonObject?) -> Unit,
    report: (String) -> Unit,
    settings: SetupDialog?,
) {
    Action(text.tr("添加连接", "Add connection"), "connection-add", usable, WStyle.Filled, "add") {
        open(SetupDialog.ConnectionSource(brokers))
    }
    // The login button is disabled while "connection.login:<selected>" is in running, so one
    // connection cannot start a second login. Password rows get a sign-in label naming the
    // platform instead of the browser label.
    Action(
        if (password) text.tr("登录 $platform", "Sign in to $platform") else text.tr("网页登录", "Browser login"),
        "connection-login",
        rowUsable && !running.contains("connection.login:$selected"),
        WStyle.Tonal,
        "login",
    ) {
        // The handler receives the row as given, even when it is null.
        onConnectionLogin(password, open, run, actionable)
    }
    Action(text.tr("取消登录 / 退出", "Cancel / log out"), "connection-logout", rowUsable, WStyle.Text, "logout") {
        onConnectionLogout(run, actionable)
    }
    Action(text.tr("重命名", "Rename"), "connection-rename", rowUsable, WStyle.Text, "edit") {
        onConnectionRename(open, actionable)
    }
    Action(text.tr("清除记住的登录", "Forget saved login"), "connection-forget", rowUsable, WStyle.Text, "unlock") {
        onConnectionForget(text, report, open, actionable)
    }
    // The settings button is shown only when the caller passes a settings dialog.
    if (settings != null) {
        Action(text.tr("$platform 设置", "$platform settings"), "connection-configure", rowUsable, WStyle.Text, "settings") {
            open(settings)
        }
    }
    // Remove uses WButton in icon style with bottom padding, unlike the Action buttons above it.
    WButton(
        text.tr("删除选中连接", "Remove selected connection"),
        { onConnectionRemove(run, actionable) },
        Modifier.padding(bottom = 8.dp),
        WStyle.Icon,
        "delete",
        rowUsable,
        "connection-remove",
    )
}

private fun readLeftoverLogin(
    invoke: suspend (String, JsonObject) -> JsonObject,
    services: DesktopServices,
    report: (String) -> Unit,
    text: UiText,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    // Resuming needs the invoke call and services, and the attempt wrapper gets the scope, busy
    // flag and reporter.
    LoginLeftoverCardAttempt(scope, busy, report, text) {
        resumeLeftoverLogin(invoke, services, report, text)
    }
}

private fun dismissLeftoverLogin(
    services: DesktopServices,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    report: (String) -> Unit,
    text: UiText,
) {
    // Discarding needs only services, but it goes through the same attempt wrapper as resuming.
    LoginLeftoverCardAttempt(scope, busy, report, text) {
        discardLeftoverLogin(services)
    }
}
