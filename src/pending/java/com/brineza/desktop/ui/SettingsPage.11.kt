/*
 * Renders the about section of the settings page: release notes and update buttons, then log and
 * legal-document buttons, then an optional reader overlay. The update buttons are chosen from the
 * updater's progress state together with the `updates` and `latest` JSON objects. Background work
 * goes through the local `action` helper. While that work runs, `busy` is set and most buttons are
 * disabled. The legal buttons only set `reading`, which shows `AboutReader` until it is dismissed.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.brineza.desktop.platform.AppUpdates
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.platform.ReleasePackage
import com.brineza.desktop.platform.UpdateProgress
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AboutSettings(
    text: UiText,
    connected: Boolean,
    live: Boolean,
    mac: Boolean,
    updates: JsonObject,
    latest: JsonObject,
    available: Boolean,
    updater: AppUpdates?,
    release: ReleasePackage?,
    services: DesktopServices,
    invoke: (String, JsonObject, (JsonObject) -> Unit) -> Unit,
    report: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var reading by remember { mutableStateOf<Pair<String, String>?>(null) }
    // With no updater, progress stays null, so the `when` below always takes its `else` branch.
    val progress by updater?.state?.collectAsState() ?: remember { mutableStateOf<UpdateProgress?>(null) }

    // Runs one background task at a time and reports its failure.
    fun action(work: suspend () -> Unit) {
        // `busy` is set before launching, so the buttons disable on the next recomposition rather
        // than after the work starts.
        busy = true
        scope.launch {
            runCatching { work() }.onFailure { report(it.message ?: text.tr("操作失败", "Action failed")) }
            // `runCatching` lets this line run after both success and failure, so a thrown error
            // never leaves the buttons disabled.
            busy = false
        }
    }

    Column {
        SelectionContainer {
            WText(text(latest, "notes"), 13)
        }
        FlowRow {
            // Enabled only when connected, idle, and the update state is not "checking".
            Action(
                text.tr("检查更新", "Check for updates"), "updates-check",
                connected && !busy && text(updates, "state") != "checking", WStyle.Tonal, "refresh",
            ) {
                // The response callback is empty, so `busy` clears as soon as `invoke` returns,
                // not when a reply arrives.
                action { invoke("updates-check", JsonObject(emptyMap())) {} }
            }
            // In-app install needs an updater, a release package and the `available` flag all at
            // once.
            val installable = updater != null && release != null && available
            // Downloading shows an always-enabled cancel; Ready shows restart, blocked while
            // `live`; Preparing and Restarting show nothing; null, Failed or any other state
            // offers install when possible.
            when (val current = progress) {
                is UpdateProgress.Downloading -> Action(
                    text.tr("取消更新", "Cancel update"), "updates-cancel", true, WStyle.Tonal, "close",
                ) { updater?.cancel() }
                is UpdateProgress.Ready -> Action(
                    text.tr("重启并更新到 ${current.version}", "Restart into ${current.version}"), "updates-restart",
                    connected && !live, WStyle.Filled, "refresh",
                ) { updater?.restart() }
                is UpdateProgress.Preparing, is UpdateProgress.Restarting -> Unit
                else -> if (installable) {
                    // `start` is called directly rather than through `action`, so it never sets
                    // `busy`; later buttons follow `progress` instead.
                    Action(
                        text.tr("立即更新到 ${text(latest, "version")}", "Update to ${text(latest, "version")}"),
                        "updates-install", connected && !busy && !live, WStyle.Filled, "download",
                    ) { release?.let { updater?.start(it) } }
                }
            }
            // If installable and Failed, this text-styled link appears beside the install button;
            // if not installable, it is the filled main button.
            if (available && text(latest, "url").isNotEmpty() && (!installable || progress is UpdateProgress.Failed)) {
                Action(
                    text.tr("前往下载 ${text(latest, "version")}", "Open download ${text(latest, "version")}"),
                    "updates-download", !busy, if (installable) WStyle.Text else WStyle.Filled, "download",
                ) {
                    action { services.openExternal(text(latest, "url")) }
                }
            }
            Action(text.tr("更新日志", "Changelog"), "updates-changelog", !busy, WStyle.Text, "log") {
                action { services.openExternal(text(updates, "changelog")) }
            }
        }
    }
    Column {
        FlowRow {
            Action(text.tr("打开日志", "Open logs"), "about-logs", !busy, WStyle.Tonal, "log") {
                action { services.openLogs() }
            }
            // The legal buttons ignore `busy` and run no background work; each one stores a title
            // and body pair for the reader.
            Action(text.tr("隐私政策", "Privacy"), "about-privacy", true, WStyle.Text, "log") {
                reading = aboutText("privacy", text, mac)
            }
            Action(text.tr("服务条款", "Terms"), "about-terms", true, WStyle.Text, "log") {
                reading = aboutText("terms", text, mac)
            }
            Action(text.tr("数据存储", "Data storage"), "about-storage", true, WStyle.Text, "log") {
                reading = aboutText("storage", text, mac)
            }
        }
    }
    // Dismissing the reader clears `reading`, which removes the reader on the next recomposition.
    reading?.let { (title, body) ->
        AboutReader(title, body, text) { reading = null }
    }
}
