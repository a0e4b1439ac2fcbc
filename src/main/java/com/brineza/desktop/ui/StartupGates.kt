/*
 * Startup and shutdown screens for the desktop UI: a license dialog, a close-confirmation dialog,
 * a full-screen launch-failure screen, and a check that scans a JSON state snapshot for live
 * trading activity. Both dialogs are built on FormDialog, and every label goes through UiText.tr
 * with a Chinese and an English variant.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

@Composable
fun LicenseDialog(text: UiText, accept: () -> Unit, decline: () -> Unit) {
    // The agreement flag is held with remember, so it starts false whenever the dialog enters
    // composition. It is passed both to FormDialog and to the checkbox.
    var agreed by remember { mutableStateOf(false) }
    FormDialog(
        text.tr("许可协议", "License agreement"), text,
        text.tr("同意并继续", "Agree and continue"), agreed, false,
        onDismiss = decline, onSubmit = { accept() }, stopAll = {},
        cancelLabel = text.tr("拒绝并退出", "Decline and exit"), requiresConnection = false, icon = "shield",
        width = 900.dp, height = 680.dp
    ) { enabled ->
        WTextArea(
            text.tr(LicenseTerms.chinese, LicenseTerms.english), Modifier.weight(1f).fillMaxWidth(),
            rows = 13, contentPadding = PaddingValues(14.dp), tag = "license-terms"
        )
        // The checkbox uses the enabled value that FormDialog hands to this content block, rather
        // than being always enabled.
        WCheckBox(
            text.tr("我已阅读并同意上述条款", "I have read and agree to the terms above"), agreed,
            { agreed = it }, Modifier.padding(top = 14.dp), enabled, "license-agree"
        )
    }
}

/**
 * Returns true as soon as any one of four checks on the state finds activity, in the order
 * written; later checks run only if the earlier ones found nothing.
 */
fun liveActivity(state: JsonObject): Boolean {
    // A group counts as active if its armed field is a JSON object, or if its starting or stopping
    // flag is set.
    if (rows(state, "groups").any { it["armed"] is JsonObject || flag(it, "starting") || flag(it, "stopping") }) return true
    if (rows(obj(state, "desk"), "authorizations").any { text(it, "mode") == "live" }) return true
    // If active is missing or is not an array, the safe cast gives null and this check passes. An
    // empty array, as in {"active":[]}, also passes.
    val active = obj(state, "groupClose")["active"] as? JsonArray
    if (active?.isNotEmpty() == true) return true
    return rows(obj(state, "schedules"), "groups")
        .any { text(obj(it, "authorization"), "mode") == "live" }
}

@Composable
fun CloseConfirmDialog(
    text: UiText, connected: Boolean,
    stopAll: suspend () -> Unit, confirm: () -> Unit, dismiss: () -> Unit
) {
    // The stopAll suspend function is handed to FormDialog as stopAll. The license dialog passes an
    // empty lambda there instead.
    FormDialog(
        text.tr("退出程序", "Close application"), text, text.tr("确认", "Confirm"),
        connected = connected, onDismiss = dismiss, onSubmit = { confirm() },
        stopAll = stopAll, icon = "alert",
        width = 620.dp, height = 360.dp
    ) { _ ->
        WText(
            text.tr(
                "退出会停止所有交易入口与跟单组，并处理尚未保护的入场。确认退出？",
                "Closing stops all trading entries and copy groups, and processes entries with held protection. Close now?"
            ), 14, modifier = Modifier.testTag("close-confirm-body"), lineHeight = 24.sp
        )
    }
}

@Composable
fun LaunchFailure(text: UiText, zh: String, en: String, exit: () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(text.tr("无法启动", "Cannot start"), style = MaterialTheme.typography.headlineSmall)
            // The caller supplies both language versions of the failure message, and tr picks one
            // of them.
            Text(
                text.tr(zh, en), Modifier.testTag("launch-failure"),
                color = MaterialTheme.colorScheme.error
            )
            Button(exit) { Text(text.tr("退出", "Exit")) }
        }
    }
}
