/*
 * Builds parts of the desktop app's settings screen (DesktopTheme now stands in DesktopTheme.kt).
 * Bilingual strings go through UiText.tr, which is given a Chinese form and then an English form. SettingsPage keeps
 * the selected tab and flushes the SettingsSession's pending edits on every tab change and when
 * the page leaves composition. GeneralSettings writes skin choices back as preference patches.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.model.Skin
import com.brineza.desktop.platform.DesktopServices
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Notice shown after an update is installed. The version is inserted unchanged into both language
 * forms.
 */
fun updateInstalledText(version: String, text: UiText): String =
    text.tr(
        "已更新到 $version。跟单组处于停止状态，需要手动启动。",
        "Updated to $version. Copy groups stay stopped until you start them.",
    )

/**
 * Returns a (title, body) pair. "privacy" and "terms" pick their own notices, and any other kind,
 * including an empty or unknown one, falls back to the local-storage notice. The mac flag only
 * changes the wording about where tokens and preferences are kept.
 */
private fun aboutText(kind: String, text: UiText, mac: Boolean): Pair<String, String> = when (kind) {
    "privacy" -> text.tr("隐私说明", "Privacy") to text.tr(
        "账户标识、组配置、订单映射及日志保存在本地 data 目录；访问令牌使用 ${if (mac) "macOS 钥匙串" else "Windows"} 加密保管。交易请求发往所选 Tradovate 环境。\n\n" +
            "Webhook 只在显式启用后监听，使用独立密钥和账户白名单。检查更新只读取公开更新仓库的 updates.json，下载更新只请求 GitHub 上的发布文件，都不发送账户或资金数据。\n\n" +
            "诊断导出会做脱敏，分享前仍应检查内容。你自行配置的系统备份、网盘和代理不由本应用控制。",
        "Account identifiers, group configuration, order mappings and logs are stored in the local data folder; access tokens are protected using ${if (mac) "the macOS Keychain" else "Windows encryption"}. Trading requests go to the selected Tradovate environment.\n\n" +
            "Webhooks listen only when explicitly enabled and use a separate secret and account allowlist. Update checks read updates.json from the public update repository and updates download their release file from GitHub, neither sending account or funds data.\n\n" +
            "Diagnostic exports are redacted, but inspect them before sharing. System backups, cloud-sync folders and proxies configured by you are outside this app's control."
    )
    "terms" -> text.tr("使用与风险", "Usage & risk") to text.tr(
        "自动下单可能因网络、平台和软件异常而延迟、拒绝、部分成交或结果未知。核对每个账户的订单与持仓，不应把“已发送”视为“已成交”。\n\n" +
            "本项目不提供投资建议，也不保证盈利或订单执行。券商及账户提供方的规则仍适用。完整开源使用条件和免责声明见项目仓库中的 LICENSE 与 README；本界面不新增订阅或激活要求。",
        "Automated orders can be delayed, rejected, partially filled or uncertain because of network, platform or software faults. Reconcile every account; a sent request is not proof of execution.\n\n" +
            "This project provides no investment advice or guarantee of profit or execution. Broker and account-provider rules still apply. The repository LICENSE and README contain the full open-source terms and disclaimer; this interface adds no subscription or activation requirement."
    )
    else -> text.tr("本地存储与 Cookies", "Local storage & cookies") to text.tr(
        "主界面使用原生桌面控件，没有嵌入式网页。Tradovate 登录在独立临时浏览器资料目录中进行；临时资料按登录流程清理，失败会提示。本应用不读取登录表单字段。\n\n" +
            "令牌、账户配置和交易审计不等同于浏览器 Cookies。data 目录含交易数据，请按需要备份并限制文件访问。桌面主题、通知和启动提醒偏好单独保存在${if (mac) "用户目录" else " Windows 用户目录"}。",
        "The main interface uses native desktop controls, without an embedded web page. Tradovate sign-in uses a separate temporary browser profile; its cleanup follows the login workflow and failures are reported. The app does not read sign-in form fields.\n\n" +
            "Tokens, account configuration and trading audit records are distinct from browser cookies. The data folder contains trading information: back it up as needed and restrict file access. Theme, notification and startup-reminder preferences are stored separately in ${if (mac) "your user folder" else "the Windows user profile"}."
    )
}

@Composable
fun ColumnScope.SettingsPage(
    state: JsonObject,
    text: UiText,
    connected: Boolean,
    editor: SettingsSession,
    preferences: DesktopPreferenceSession,
    services: DesktopServices,
    invoke: (String, JsonObject, (JsonObject) -> Unit) -> Unit,
    open: (String) -> Unit,
    skinChoices: List<String> = emptyList(),
) {
    // A plain remember, so the tab goes back to "accounts" whenever the page re-enters
    // composition.
    var tab by remember { mutableStateOf("accounts") }
    val edit by editor.edit.collectAsState()
    // Keyed on editor. When the page is disposed, or a different editor is passed in, the old
    // editor's pending edits are flushed so they are not lost.
    DisposableEffect(editor) { onDispose { editor.flushOnLeave() } }
    // Switching tabs saves pending edits of the page being left.
    val onTab: (String) -> Unit = remember(editor) {
        { next: String ->
            tab = next
            // This runs inside the click callback rather than in composition, so it saves once per
            // tab change.
            editor.flushOnLeave()
        }
    }
}

/**
 * General preferences section. Choosing a skin goes straight to the preference session and is not
 * saved through the settings editor.
 */
@Composable
private fun GeneralSettings(preferences: DesktopPreferenceSession) {
    // The patch carries only the "skin" key, holding the chosen skin identifier.
    val selectSkin: (String) -> Unit = { preferences.update(buildJsonObject { put("skin", it) }) }
}
