/*
 * Turns a connection row into either a bilingual forget-login confirmation or a plain report, and
 * the confirmation carries the engine command and the row's id payload to run once the user
 * agrees.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject

// Builds the confirmation dialog for forgetting a saved login on a connection row;
// password logins without a saved password only get a report instead.
private fun forgetLogin(row: JsonObject, text: UiText, report: (String) -> Unit, open: (SetupDialog) -> Unit) {
    // The platform name from the row is put into both the Chinese and English wording of every
    // message below.
    val platform = row.text("sourceName")
    // Only a login value of exactly "password" takes the saved-password branch; every other value
    // gets the browser-profile confirmation.
    if (row.text("login") == "password") {
        // No dialog opens and no command is queued here; both confirmations send the same
        // ConnectionForgetLogin command with idPayload(row), and only the wording differs.
        if (!row.flag("tokenSaved")) report(text.tr("该 $platform 连接没有保存密码", "This $platform connection has no saved password"))
        else open(SetupDialog.Confirm(
            "清除保存的 $platform 密码", "Forget the saved $platform password",
            "删除「${row.text("label")}」在本机加密保存的密码？当前登录不受影响；下次登录需重新输入密码。",
            "Delete the password \"${row.text("label")}\" keeps encrypted on this computer? The current sign-in is unaffected; the next sign-in asks for the password again.",
            EngineCommand.ConnectionForgetLogin, idPayload(row),
        ))
    } else open(SetupDialog.Confirm(
        "清除记住的登录", "Forget saved login", "清除「${row.text("label")}」记住的登录？将删除该连接专用的登录浏览器配置，包括浏览器保存的 $platform 密码和网站数据。当前登录不受影响；下次网页登录需重新输入账号密码。",
        "Forget the saved login of \"${row.text("label")}\"? This deletes the connection's own sign-in browser profile, including the $platform password the browser saved and its site data. The current sign-in is unaffected; the next browser login asks for the username and password again.",
        EngineCommand.ConnectionForgetLogin, idPayload(row),
    ))
}
