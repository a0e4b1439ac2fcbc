/*
 * Shows a warning card when the engine state lists isolated login browser folders left on disk,
 * and lets the user ask the engine to delete them as administrator. The card reads paths from the
 * state rows and renders nothing when none remain. The delete button asks for confirmation off the
 * main thread, then sends a LoginProfileCleanup command with elevate set and hands the result or
 * error to the report callback. A busy flag keeps the button disabled until that command finishes.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text as engineText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Warning card listing the isolated login browser folders that could not be removed.
@Composable
private fun LoginLeftoverCard(
    state: JsonObject,
    text: UiText,
    usable: Boolean,
    services: DesktopServices,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
) {
    // Rows whose "path" text is empty are dropped, so a row without a path never adds a blank line
    // to the list.
    val paths = rows(state, "browserLoginLeftovers").map { it.engineText("path") }.filter { it.isNotEmpty() }
    // With no usable paths the card is skipped entirely, e.g. two leftover rows that both have
    // empty paths show nothing.
    if (paths.isEmpty()) return
    val report = LocalReport.current
    val scope = rememberCoroutineScope()
    // Remembered across recompositions so the button stays disabled while one cleanup runs and
    // repeated clicks are ignored.
    val busy = remember { mutableStateOf(false) }
    val wpf = LocalWpf.current
    val shape = RoundedCornerShape(wpf.cardRadius)
    Column(
        modifier = Modifier
            .padding(bottom = 16.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(wpf.c("WarningContainer"))
            .border(1.dp, wpf.c("CardBorder"), shape)
            .padding(16.dp)
            .testTag("login-leftovers"),
    ) {
        WText(text.tr("登录浏览器临时目录未能删除", "Login browser folder not removed"), 15, "OnWarningContainer", true)
        WText(
            text.tr(
                "以下目录来自独立登录浏览器，可能保存着 Tradovate 网页登录信息。可先以管理员身份删除（需要 UAC 确认）；仍未删除时，请关闭残留的独立浏览器窗口，再打开所在文件夹手动删除。下次网页登录或程序启动时也会自动重试。",
                "These folders come from the isolated login browser and may hold Tradovate sign-in data. Remove them as administrator first (UAC confirmation); if they remain, close any remaining isolated browser window, then open the folder and delete them by hand. The next browser login or start also retries.",
            ),
            13,
            "OnWarningContainer",
            modifier = Modifier.padding(top = 6.dp, bottom = 8.dp),
            lineHeight = 20.sp,
        )
        // Each leftover folder path is shown on its own line.
        WText(paths.joinToString("\n"), 12, "OnWarningContainer", modifier = Modifier.padding(bottom = 10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button needs both the caller's usable flag and no cleanup already in flight.
            WButton(label = text.tr("删除残留目录", "Delete folders"), onClick = {
                if (busy.value) return@WButton
                scope.launch {
                    busy.value = true
                    var approved = false
                    withContext(Dispatchers.Main) {
                        // The confirmation call runs on the IO dispatcher so waiting for the
                        // user's answer does not block the Compose main thread; its answer is
                        // carried out through approved.
                        approved = withContext(Dispatchers.IO) {
                            services.confirm(
                                text.tr("登录浏览器残留目录 · Leftover folders", "Login browser folders · Leftover folders"),
                                text.tr("将以管理员身份删除由独立登录浏览器留下的目录。", "Delete the folders left by the login browser as administrator?"),
                                text.tr("删除", "Delete"),
                                text.tr("取消", "Cancel"),
                            )
                        }
                    }
                    try {
                        // The engine is invoked only after the user approves, and its response
                        // goes straight to report.
                        if (approved) report(invoke(EngineCommand.LoginProfileCleanup, buildJsonObject { put("elevate", true) }))
                    } catch (error: Throwable) {
                        // Any failure from the command is reported instead of escaping the
                        // coroutine.
                        report(error)
                    } finally {
                        // Cleared in finally so the button is re-enabled after success, refusal or
                        // failure alike.
                        busy.value = false
                    }
                }
            }, enabled = usable && !busy.value, primary = true, testTag = "cleanup-login-leftovers")
        }
    }
}
