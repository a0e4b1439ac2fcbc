/*
 * Renders the About part of the settings page: a card on what updating keeps, an About card with
 * brand notice, description and action buttons, then an authorization warning and a status line.
 * Every button calls a DesktopServices action directly and passes the returned string to report,
 * which stores it in the remembered message shown at the bottom. The services.isMac flag picks the
 * wording, some button labels and whether the authorization-folder button appears.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.platform.DesktopServices
import kotlinx.serialization.json.JsonObject

/**
 * Of the JSON state, only authorization.state is read here, to decide whether the expiry warning
 * is shown.
 */
@Composable
private fun AboutSettings(
    state: JsonObject,
    text: UiText,
    connected: Boolean,
    invoke: suspend (String, JsonObject) -> JsonObject,
    services: DesktopServices,
) {
    val skin = LocalSkin.current
    val mac = services.isMac
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var reading by remember { mutableStateOf(false) }
    // Holds the latest action result; remember keeps it across recompositions, so it stays visible
    // until another button replaces it.
    var message by remember { mutableStateOf("") }
    // Shared by all buttons, so each result overwrites the previous one rather than accumulating.
    val report: (String) -> Unit = { message = it }

    // Explanatory paragraph inside the about cards.
    @Composable
    fun Note(value: String) {
        WText(value, 12)
    }

    WSettingsCard(title = text.tr("更新时保留数据", "Preserve data when updating"), meta = text.tr("桌面应用", "Desktop application"), statusText = text.tr("待读取", "Loading")) {
        // The macOS note names the fixed data path under Application Support, while the other note
        // warns that the data folder follows the program's location.
        Note(
            if (mac) {
                text.tr(
                    "「立即更新」只替换应用本身，不会迁移、覆盖或删除 ~/Library/Application Support/BrineZa-Tradovate/data。重启后跟单组处于停止状态，需要手动启动。手动更新时，关闭程序并备份该目录后用新版本替换应用。桌面外观与提醒偏好位于用户目录。",
                    "Updating replaces only the app itself and never migrates, replaces or deletes ~/Library/Application Support/BrineZa-Tradovate/data. Copy groups stay stopped after the restart until you start them. To update by hand, close the app, back up that folder and replace the app with the new version. Appearance and reminder preferences live in your user folder.",
                )
            } else {
                text.tr(
                    "「立即更新」只替换程序文件，不会迁移、覆盖或删除 data 目录。重启后跟单组处于停止状态，需要手动启动。手动更新时，关闭程序并备份 data 目录后，把压缩包解压到原来的位置。移动程序会改变默认数据位置。桌面外观与提醒偏好位于 Windows 用户目录。",
                    "Updating replaces only the program files and never migrates, replaces or deletes the data folder. Copy groups stay stopped after the restart until you start them. To update by hand, close the app, back up the data folder and extract the zip over the same place. Moving the program changes the default data location. Appearance and reminder preferences live in the Windows user profile.",
                )
            },
        )
    }
    WSettingsCard(title = text.tr("关于", "About")) {
        // The brand notice is chosen by language; if the chosen text is empty, the paragraph is
        // skipped entirely.
        val notice = text.tr(skin.brand.noticeZh, skin.brand.noticeEn)
        if (notice.isNotEmpty()) {
            WText(
                notice,
                13,
                secondary = true,
                modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
                lineHeight = 21.sp,
            )
        }
        Note(
            if (mac) {
                text.tr(
                    "macOS 原生桌面工作台。使用独立浏览器完成 Tradovate 登录，再通过平台接口同步账户及执行已授权操作。本应用不隶属于 Tradovate 或 TradingView。",
                    "A native macOS desktop workspace. Sign in to Tradovate in an isolated browser, then synchronize accounts and perform authorized operations through platform APIs. This application is not affiliated with Tradovate or TradingView.",
                )
            } else {
                text.tr(
                    "Windows 原生桌面工作台。使用独立浏览器完成 Tradovate 登录，再通过平台接口同步账户及执行已授权操作。本应用不隶属于 Tradovate 或 TradingView。",
                    "A Windows-native desktop workspace. Sign in to Tradovate in an isolated browser, then synchronize accounts and perform authorized operations through platform APIs. This application is not affiliated with Tradovate or TradingView.",
                )
            },
        )
        // Buttons have fixed widths, and FlowRow wraps them onto further rows with 8dp gaps when
        // the card is too narrow.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(text.tr("立即更新", "Update now"), { report(services.installUpdate()) }, modifier = Modifier.width(118.dp))
            Button(text.tr("复制标识", "Copy ID"), { report(services.copyToClipboard(deviceId(), "device id")) }, modifier = Modifier.width(92.dp))
            Button(text.tr("应用目录", "App folder"), { report(services.openAppDir()) }, modifier = Modifier.width(100.dp))
            // The authorization-folder button exists only on macOS.
            if (mac) {
                Button(text.tr("授权目录", "Authorization"), { report(services.openAuthDir()) }, modifier = Modifier.width(100.dp))
            }
            // Only the label differs by platform; both variants call copySafeDiagnostics.
            Button(
                if (mac) text.tr("复制诊断摘要", "Copy Diagnostics") else text.tr("诊断包", "Diagnostics"),
                { report(services.copySafeDiagnostics()) },
                modifier = Modifier.width(118.dp),
            )
            Button(
                if (mac) text.tr("导出诊断包", "Export Diagnostics") else text.tr("导出诊断", "Export Diagnostics"),
                { report(services.exportSafeDiagnostics()) },
                modifier = Modifier.width(126.dp),
            )
        }
    }
    // A missing or non-object authorization entry, or a missing state, yields an empty string,
    // which counts as not active and so shows the warning.
    val authState = (state["authorization"] as? JsonObject)?.string("state").orEmpty()
    // "active" always hides the warning; "license_not_required" hides it only when the brand's
    // productExperience is "sandbox", and any other brand still sees it.
    if (
        authState != "active" &&
        !(skin.brand.productExperience == "sandbox" && authState == "license_not_required")
    ) {
        WText(text.tr("授权到期后，远程及跟单能力将暂停，本地数据仍可导出。", "After authorization expires, remote and copy capabilities pause while local data remain exportable."), 12, warning)
    }
    // A blank message shows nothing; otherwise failure(message) picks the danger color, and every
    // other result uses the secondary color.
    if (message.isNotBlank()) WText(message, 12, if (failure(message)) danger else secondary)
}
