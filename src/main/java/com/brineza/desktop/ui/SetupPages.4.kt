/*
 * Turns an account row's JSON into setup-page display strings: a short connection state, a longer
 * detail line, and a search match. Browser sign-in flags on the row take precedence over the
 * reported status state.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject

fun connectionStatus(row: JsonObject, text: UiText): String {
    // Saving is checked before pending, so a row carrying both flags shows the saving message.
    if (row.flag("browserLoginSaving")) return text.tr("等待保存密码", "Saving password")
    if (row.flag("browserLoginPending")) return text.tr("等待网页登录", "Browser sign-in pending")
    val status = row.obj("status")
    // Any state not listed falls through to its raw text via displayText, so unrecognised states
    // still show something.
    return when (status.text("state")) {
        "idle" -> text.tr("未登录", "Not signed in")
        "authenticating" -> text.tr("登录中", "Signing in")
        "synchronizing" -> text.tr("同步账户中", "Synchronizing account")
        "synced" -> text.tr("已同步", "Synced")
        "connecting" -> text.tr("连接中", "Connecting")
        "reconnecting" -> text.tr("重新同步中", "Resynchronizing")
        "cooldown" -> text.tr("限流冷却", "Rate-limit cooldown")
        "waiting" -> text.tr("等待本机 EA", "Awaiting local EA")
        "waiting-page" -> text.tr("等待网页续期", "Waiting for the page to renew")
        "stopped" -> text.tr("已退出", "Signed out")
        "reauth-required" -> text.tr("需要重新登录", "Sign-in required")
        "failed" -> text.tr("连接失败", "Failed")
        else -> status.text("state").displayText()
    }
}

/**
 * Apart from the saving case, the detail is the status error message, so it follows whatever error
 * the status object carries.
 */
fun connectionDetail(row: JsonObject, text: UiText): String = when {
    row.flag("browserLoginSaving") -> text.tr(
        "已登录。浏览器提示保存密码时可选择保存，然后关闭登录窗口；60 秒内无操作会自动关闭。",
        "Signed in. Save the password if the browser offers to, then close the sign-in window; it closes by itself after 60 seconds."
    )
    else -> row.obj("status").obj("error").text("message").displayText()
}

// A blank query matches every account; otherwise any of the listed fields must contain it, ignoring case.
fun accountMatches(row: JsonObject, query: String): Boolean {
    if (query.isBlank()) return true
    return listOf("alias", "name", "brokerName", "key").any { row.text(it).contains(query, ignoreCase = true) }
}
