/*
 * Renders the About area of the settings screen from the engine's JSON state. It reads the
 * "updates" object and its "latest" entry, then derives the release package, whether an update is
 * available and the live activity. These values, plus shared UI state for a busy flag and an open
 * reading dialog, go to the row builders of three cards. Update progress comes from the desktop
 * updater's state flow. updateProgressText turns each progress phase into a bilingual status line.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.platform.UpdateProgress
import com.brineza.desktop.platform.releasePackage
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// The About settings: version and update card, data preservation card, and the
// about / privacy / usage card, plus the reading dialog opened from the latter.
@Composable
private fun AboutSettings(
    state: JsonObject,
    text: UiText,
    connected: Boolean,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    services: DesktopServices,
) {
    // Everything about versions is read from this one object: "latest" describes the published
    // release, and "state" says whether an update is available.
    val updates = state.obj("updates")
    val latest = updates.obj("latest")
    val skin = LocalSkin.current
    val scope = rememberCoroutineScope()
    val report = LocalReport.current
    // The same busy state object goes to both the version rows and the about rows, so both read
    // and write one flag.
    val busy = remember { mutableStateOf(false) }
    // Holds a title and body pair while a text is open for reading. A non-null value shows the
    // TextDialog at the end of this function.
    val reading = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Compares the platform string with "macos"; the result is passed to both the preserve rows
    // and the about rows.
    val mac = desktopPlatform() == "macos"
    val updater = services.updates
    // Without an updater the progress stays idle.
    val flow = remember(updater) { updater?.progress ?: MutableStateFlow<UpdateProgress>(UpdateProgress.Idle) }
    // Collecting as Compose state makes the cards recompose each time the updater emits a new
    // phase.
    val progress = flow.collectAsState()
    // Keyed on latest, so releasePackage runs again only when a different "latest" object arrives.
    val release = remember(latest) { releasePackage(latest) }
    // True only when the state text is exactly "available".
    val available = updates.text("state") == "available"
    val live = liveActivity(state)
    WSettingsCard("refresh", text.tr("版本与更新", "Version & updates")) {
        // Receives the card's own scope as the last argument so the rows are placed inside this
        // card.
        versionRows(
            skin, updates, text, latest, services, updater, available, live, progress, connected, scope,
            report, invoke, release, busy, this,
        )
    }
    WSettingsCard("shield", text.tr("更新时保留数据", "Preserve data when updating")) {
        preserveRows(mac, text, this)
    }
    WSettingsCard("info", text.tr("关于、隐私与使用说明", "About, privacy & usage")) {
        aboutRows(text, skin, mac, scope, report, services, busy, reading, this)
    }
    // Dismissing the dialog sets reading back to null, which removes the dialog on the next
    // recomposition.
    reading.value?.let { (title, body) ->
        TextDialog(title, body, text, { reading.value = null })
    }
}

/**
 * Failed results get a fixed prefix plus a reason picked by error code. Any code not listed falls
 * to the else branch, which only says the current version is unchanged.
 */
private fun updateProgressText(progress: UpdateProgress, text: UiText): String = when (progress) {
    // Idle shows no status line at all.
    UpdateProgress.Idle -> ""
    is UpdateProgress.Downloading -> {
        // Integer percent; when total is zero or less, this gives 0 and avoids a division by zero.
        // For example, 52428800 of 104857600 bytes gives 50.
        val percent = if (progress.total > 0L) progress.received * 100 / progress.total else 0L
        // Divides bytes by 1048576 and truncates, so the same example shows "50 / 100 MB".
        val megabytes = "${progress.received / 1048576} / ${progress.total / 1048576} MB"
        text.tr(
            "正在下载 ${progress.version}：$percent%（$megabytes）",
            "Downloading ${progress.version}: $percent% ($megabytes)",
        )
    }
    is UpdateProgress.Preparing -> text.tr(
        "正在校验并解压 ${progress.version}…",
        "Verifying and unpacking ${progress.version}…",
    )
    is UpdateProgress.Ready -> text.tr(
        "${progress.version} 已准备好。请先停止运行中的交易，再点重启。",
        "${progress.version} is ready. Stop what is trading, then restart.",
    )
    is UpdateProgress.Restarting -> text.tr(
        "正在重启并更新到 ${progress.version}…",
        "Restarting into ${progress.version}…",
    )
    is UpdateProgress.Installed -> updateInstalledText(progress.version, text)
    is UpdateProgress.Failed -> text.tr(
        "更新到 ${progress.version} 未完成：",
        "The update to ${progress.version} did not finish: ",
    ) + when (progress.code) {
        "UPDATE_FILES_BUSY" -> text.tr(
            "程序文件被占用，已恢复当前版本。关闭占用的程序后重试。",
            "the program files were in use, so the current version was restored. Close what holds them, then retry.",
        )
        "UPDATE_STILL_RUNNING" -> text.tr(
            "旧版本没有及时退出，当前版本没有改动。",
            "the old version did not exit in time. The current version is unchanged.",
        )
        "UPDATE_DOWNLOAD" -> text.tr(
            "下载失败，请检查网络和磁盘空间后重试。",
            "the download failed. Check the network and disk space, then retry.",
        )
        "UPDATE_PACKAGE" -> text.tr(
            "新版本在本机校验未通过，当前版本没有改动。",
            "the new version failed its check on this computer. The current version is unchanged.",
        )
        "UPDATE_LOCATION" -> text.tr(
            "程序所在文件夹无法写入，或磁盘空间不足。macOS 请先把程序拖入「应用程序」。",
            "the program's folder cannot be written or the disk is full. On macOS, move the app to Applications first.",
        )
        "UPDATE_HANDOFF" -> text.tr(
            "更新程序没有启动，当前版本没有改动。",
            "the update helper did not start. The current version is unchanged.",
        )
        "UPDATE_CORRUPT" -> text.tr(
            "下载的文件大小或 SHA-256 与发布信息不符，已丢弃。",
            "the download did not match the published size or SHA-256 and was discarded.",
        )
        "UPDATE_TRADING_ACTIVE" -> text.tr(
            "有运行中的交易，请先停止。",
            "something is trading. Stop it first.",
        )
        else -> text.tr(
            "当前版本没有改动。",
            "the current version is unchanged.",
        )
    }
}
