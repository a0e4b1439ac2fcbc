/*
 * Renders the About part of settings: the running version, a status line chosen from the "state"
 * and "error" fields of the updates object, progress text, the check time, scrollable release
 * notes, and the check and install buttons. A check sends "updates.check" through onInvoke. An
 * install first requests "updates.office" and picks an office. It then resolves the installable
 * package from the Ready release, and AppUpdates installs it under services.updateRoot and
 * restarts. The shared busy flag is set on click and cleared when the install coroutine ends. The
 * progress State gates the install button, the progress text and the blocked notice.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.Skin
import com.brineza.desktop.platform.AppUpdates
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.platform.ReleasePackage
import com.brineza.desktop.platform.UpdateProgress
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Shows the latest release's "notes" string. The caller puts it inside a selection container in a
 * height-limited scrolling box, so long notes scroll rather than grow the card.
 */
@Composable
private fun releaseNotes(latest: JsonObject) {
    WText(
        text(latest, "notes"),
        size = 12,
        color = "OnSurfaceVariant",
        modifier = Modifier.fillMaxWidth(),
        fontSize = 21.sp
    )
}

@Composable
private fun updateActions(uiText: UiText, connected: Boolean, updates: JsonObject, scope: CoroutineScope, onReport: (Any?) -> Unit, onInvoke: (Any?, Any?, Any?) -> Unit, updater: AppUpdates?, release: ReleasePackage, available: Boolean, live: Boolean, latest: JsonObject, services: DesktopServices, busy: MutableState<Boolean>, progress: State<UpdateProgress>, rowScope: FlowRowScope) {
    // Checking is disabled while disconnected or while the state is "checking", so a second
    // request can't start during a check. Here onReport is the second argument; in the office
    // request below, the third argument is the callback that receives the result.
    WButton(uiText.tr("检查更新", "Check updates"), enabled = connected && text(updates, "state") != "checking", style = "AccentButton", onClick = { scope.launch { onInvoke("updates.check", onReport, {}) } }, modifier = Modifier.testTag("updates-check"))
    // The install button exists only with an updater, a Ready release and an available update.
    if (updater != null && release is ReleasePackage.Ready && available) {
        // Enabled only when not busy, not live, and progress is Idle or Failed. A failed attempt can
        // be retried, but one in progress cannot be started again.
        WButton(
            uiText.tr("立即更新", "Update now"),
            enabled = !busy.value && !live && (currentProgress(progress) == UpdateProgress.Idle || currentProgress(progress) is UpdateProgress.Failed),
            style = "PrimaryButton",
            onClick = {
                busy.value = true
                scope.launch {
                    // The result is cast to JsonElement and its "offices" array is read.
                    onInvoke("updates.office", {}) { result: Any? ->
                        val offices = (result as JsonElement).jsonObject["offices"]?.jsonArray
                        // Prefers the office whose "isPrimary" primitive content is "true",
                        // otherwise the first one. For example, [A(false), B(true)] picks B, and
                        // [A, B] with no primary picks A. An empty or missing array gives null.
                        val office = offices?.firstOrNull { item -> item.jsonObject["isPrimary"]?.jsonPrimitive?.content == "true" }?.jsonObject ?: offices?.firstOrNull()?.jsonObject
                        // With no office, busy is cleared so the button re-enables, and a
                        // support-unavailable error is reported.
                        if (office == null) {
                            busy.value = false
                            onReport(UiException(UiText.SupportUnavailable))
                        } else {
                            // The package is resolved from the latest version string and the
                            // office's "asset" element; that element is null when the key is
                            // absent.
                            val package_ = release.value.installableUpdateOffice(text(latest, "version"), office["asset"])
                            val inventory = latest["inventory"]
                            // check throws IllegalStateException when either the package or the
                            // inventory is missing.
                            check(package_ != null && inventory != null)
                            // The install runs in its own coroutine in the same scope, so busy is
                            // reset only after installVerifiedPackage finishes.
                            scope.launch {
                                // On success, a restart from the same update root is required to
                                // return a successful Result. On failure, a local-runtime error is
                                // reported.
                                updater.installVerifiedPackage(services.updateRoot, package_, inventory)
                                    .onSuccess { check(updater.restart(services.updateRoot).isSuccess) }
                                    .onFailure { onReport(UiException(UiText.LocalRuntime)) }
                                // Reached after either the success or the failure branch, so the
                                // install button can become enabled again when no restart
                                // happened.
                                busy.value = false
                            }
                        }
                    }
                }
            },
            modifier = Modifier.testTag("updates-install")
        )
    }
}

// Content of the About settings card: version, update status, release notes and update actions.
@Composable
private fun aboutSettingsContent(uiText: UiText, skin: Skin, updates: JsonObject, latest: JsonObject, connected: Boolean, scope: CoroutineScope, onReport: (Any?) -> Unit, onInvoke: (Any?, Any?, Any?) -> Unit, updater: AppUpdates?, release: ReleasePackage, available: Boolean, live: Boolean, services: DesktopServices, busy: MutableState<Boolean>, progress: State<UpdateProgress>, columnScope: ColumnScope) {
    // The header is the brand title, two spaces, then currentVersion.
    WText(skin.brand.title + "  " + text(updates, "currentVersion"), size = 19, bold = true)
    // An unknown or empty state falls to the not-checked message. The "error" state is further
    // split by its error code, and unknown codes get a generic message.
    val summary = when (text(updates, "state")) {
        "checking" -> uiText.tr("正在检查…", "Checking…")
        "current" -> uiText.tr("没有更高的正式版本号（忽略构建标签）", "No higher stable version number (build labels ignored)")
        "ahead" -> uiText.tr("当前构建版本高于可读取的正式发布", "This build is newer than the readable stable release")
        "available" -> uiText.tr(
            "发现正式版本 " + text(latest, "version"),
            "Stable release available: " + text(latest, "version")
        )

        "error" -> when (text(updates, "error")) {
            "UPDATE_NOT_PUBLIC" -> uiText.tr(
                "未找到可公开读取的正式发布；不代表已是最新版。",
                "No publicly readable stable release was found; this does not establish that the app is up to date."
            )

            "UPDATE_INVALID" -> uiText.tr(
                "更新资料无法核实，未使用返回的链接。",
                "Update data could not be verified; returned links were not used."
            )

            "UPDATE_RATE_LIMITED" -> uiText.tr(
                "更新源暂时限流，请稍后再检查。",
                "Update source is rate-limited; check again later."
            )

            else -> uiText.tr(
                "暂时无法检查更新；不代表已是最新版。",
                "Unable to check for updates; this does not establish that the app is up to date."
            )
        }

        else -> uiText.tr("尚未检查更新", "Updates have not been checked")
    }
    WText(summary, size = 15, bold = true, modifier = Modifier.testTag("updates-summary"))
    // Progress text appears for any state other than Idle, including Failed.
    if (currentProgress(progress) != UpdateProgress.Idle) {
        WText(
            updateProgressText(currentProgress(progress), uiText),
            size = 13,
            bold = true,
            fontSize = 21.sp,
            modifier = Modifier.testTag("updates-progress")
        )
    }
    // The time line appears only once checkedAt is non-empty and is formatted by
    // services.localTime. The error state adds a note that no retry runs in the background.
    if (text(updates, "checkedAt").isNotEmpty()) {
        WText(
            uiText.tr("检查时间：", "Checked: ") + services.localTime(text(updates, "checkedAt")) +
                    if (text(updates, "state") == "error") uiText.tr(
                        " · 无后台重试",
                        " · No background retry"
                    ) else "",
            size = 12,
            color = "OnSurfaceVariant"
        )
    }
    // The notes box appears only for non-empty notes. It stays between 80 and 190 dp tall and
    // scrolls beyond that, and its colours come from the LocalWpf theme.
    if (text(latest, "notes").isNotEmpty()) {
        val wpf = LocalWpf.current
        val shape = RoundedCornerShape(wpf.inputRadius)
        Box(
            Modifier.padding(top = 12.dp, bottom = 8.dp).fillMaxWidth().heightIn(min = 80.dp, max = 190.dp).clip(shape)
                .background(wpf.c("FieldBackground")).border(1.dp, wpf.c("FieldBorder"), shape)
                .verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 9.dp)
        ) {
            // Lets the user select and copy the notes text.
            SelectionContainer {
                releaseNotes(latest)
            }
        }
    }
    // The buttons wrap onto new lines when the row is narrow. this is passed as the row scope.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        updateActions(uiText, connected, updates, scope, onReport, onInvoke, updater, release, available, live, latest, services, busy, progress, this)
    }
    // Uses the install button's enabled conditions, apart from busy, but with live negated.
    if (updater != null && available && live && (currentProgress(progress) == UpdateProgress.Idle || currentProgress(progress) is UpdateProgress.Failed)) {
        WText(
            uiText.tr(
                "跟单组运行、实盘授权或全平任务进行中不能更新，请先停止。",
                "Updating is unavailable while a copy group, a live authorization or a flatten task is active. Stop them first."
            ),
            size = 13,
            color = "OnSurfaceVariant",
            modifier = Modifier.testTag("updates-blocked")
        )
    }
    // Fixed text describing when and how update data is read and installed.
    aboutSettingsNote(
        uiText.tr(
            "仅在点击时读取公开更新仓库 sample-org/release-feed 的 updates.json，不携带交易凭据。点「立即更新」后下载对应安装包，核对大小和 SHA-256，替换程序文件并重启；不会在后台检查或下载。",
            "Only reads updates.json from the public update repository sample-org/release-feed when requested, without trading credentials. Updating downloads the matching package, checks its size and SHA-256, replaces the program files and restarts; nothing checks or downloads in the background."
        )
    )
}

/**
 * Reading value during composition subscribes the caller, so the buttons and texts recompose
 * whenever progress changes.
 */
private fun currentProgress(progress: State<UpdateProgress>): UpdateProgress = progress.value
