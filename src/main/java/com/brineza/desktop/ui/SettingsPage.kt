/*
 * Renders the settings screen: a two-entry tab strip picks either the general or the about body,
 * and both share one scroll container whose scrollbar appears only when content overflows. The
 * editor session's state flow is collected once here and the same snapshot feeds both the general
 * body and the status line under it. flushOnLeave saves pending edits whenever the tab changes
 * and when the page leaves composition. Engine calls, dialog opening and platform services pass
 * straight through to the child sections.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.model.SettingsEditState
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.model.Skin
import com.brineza.desktop.platform.AppUpdates
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.platform.ReleasePackage
import com.brineza.desktop.platform.UpdateProgress
import com.brineza.desktop.platform.releasePackage
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// Draws the tab switcher, the scrollable body that shows the general or about settings,
// and the status line for the general tab.
@Composable
fun ColumnScope.SettingsPage(
    state: JsonObject,
    text: UiText,
    connected: Boolean,
    editor: SettingsSession,
    preferences: DesktopPreferenceSession,
    services: DesktopServices,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    open: (SetupDialog) -> Unit,
    skinChoices: List<Skin> = emptyList(),
) {
    // Survives recomposition and starts on "general"; any other value shows the about body.
    val tab = remember { mutableStateOf("general") }
    // Collecting here recomposes the whole page on every editor emission, which keeps the body and
    // the status line in step.
    val edit = editor.state.collectAsState()
    // Keyed on editor, so if a different session is passed in, the old session's onDispose runs
    // and its pending edits are saved.
    DisposableEffect(editor) {
        onDispose {
            editor.flushOnLeave()
        }
    }
    val list = listOf(
        "general" to text.tr("\u901a\u7528", "General"),
        "about" to text.tr("\u5173\u4e8e\u4e0e\u66f4\u65b0", "About & updates"),
    )

    val selectedTab = tab.value
    WTabs(
        list,
        selectedTab,
        {
            // Runs before the tab changes, so edits made in the general body are saved as it
            // leaves the screen.
            editor.flushOnLeave()
            tab.value = it
        },
        tag = "settings-tab",
    )
    Spacer(modifier = Modifier.height(14.dp))

    // A fresh scroll position for each tab.
    val tabKey = tab.value
    val scroll = remember(tabKey) { ScrollState(0) }

    Box(
        modifier = Modifier.weight(1f).fillMaxWidth(),
    ) {
        // The end padding grows by the scrollbar width only while maxValue > 0, which keeps the
        // overlaid bar off the content. maxValue is known only after layout, so the padding may
        // change one frame later.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(top = 8.dp, end = if (scroll.maxValue > 0) 8.dp + ScrollBarWidth else 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content at 940 dp; the outer column's centre alignment then centres it in
            // wide windows.
            Column(
                modifier = Modifier.widthIn(max = 940.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (tab.value == "general") {
                    GeneralSettings(
                        state,
                        text,
                        connected,
                        editor,
                        edit.value,
                        preferences,
                        services,
                        invoke,
                        open,
                        skinChoices,
                    )
                } else {
                    AboutSettings(state, text, connected, invoke, services)
                }
            }
        }
        // Uses the same overflow test as the padding, so the bar and its reserved gap always
        // appear together.
        if (scroll.maxValue > 0) {
            PlatformVerticalScrollbar(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }

    if (tab.value == "general") {
        // Counts as failed only when an error is set and no save is running or queued. An error
        // while saves are pending shows the saving text instead.
        val failed = edit.value.error != null && !edit.value.busy && edit.value.queued.isEmpty()
        // The branch order sets the priority: invalid quantity, then saving, then failure, then
        // saved. For example, busy=true with invalidQuantity=true still shows the limit message.
        val status = if (edit.value.invalidQuantity) {
            text.tr("\u5355\u7b14\u4e0a\u9650\u987b\u4e3a 1 \u5230 1000 \u7684\u6574\u6570\uff1b\u5f53\u524d\u8f93\u5165\u672a\u5e94\u7528\u3002", "Order limit must be a whole number from 1 to 1000; this input is not applied.")
        } else if (edit.value.busy || edit.value.queued.isNotEmpty()) {
            text.tr("\u6b63\u5728\u81ea\u52a8\u4fdd\u5b58\u2026", "Saving automatically\u2026")
        } else if (failed) {
            // The code comes only from an EngineException and is empty for other errors. A null
            // message also becomes empty.
            text.tr("\u4fdd\u5b58\u672a\u786e\u8ba4\uff1a", "Save unconfirmed: ") + engineMessage((edit.value.error as? EngineException)?.code.orEmpty(), edit.value.error?.message.orEmpty(), text.language)
        } else if (edit.value.saved) {
            text.tr("\u5df2\u81ea\u52a8\u4fdd\u5b58", "Saved automatically")
        } else {
            text.tr("\u4fee\u6539\u5373\u81ea\u52a8\u4fdd\u5b58\uff0c\u65e0\u6548\u8f93\u5165\u4e0d\u4f1a\u5e94\u7528\u3002", "Changes save automatically; invalid inputs are not applied.")
        }
        // Uses the error colour for the invalid-quantity and failed states, matching the first and
        // third branches above.
        WText(
            text = status,
            size = 12,
            color = if (edit.value.invalidQuantity || failed) "Error" else "OnSurfaceVariant",
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp).testTag("settings-status"),
        )
    }
}

/*
 * Builds the general settings page as a fixed sequence of cards, each drawing its body through a
 * helper that receives the card's own scope as `this`. Local desktop preferences are collected
 * from `DesktopPreferenceSession` as Compose state, so any preference change recomposes the cards
 * that read them. Engine-backed cards share one enabled flag, which is true only while connected
 * and not frozen. `PushSettingsCard` keeps a typed key and a busy flag of its own and hands them,
 * with the engine's notify data, to `pushSettingsCardContent`.
 */

// Notification and secret-store wording for the current desktop platform.
private fun platformWords(): PlatformWords = if (desktopPlatform() == "macos") PlatformWords(
    "macOS 系统通知" to "macOS notifications",
    "点击通知回到对应页面。通知不显示账户名或资金数据；系统专注模式可能抑制提示。" to
        "Click to return to the relevant page. Notifications omit account names and funds; macOS Focus settings can suppress them.",
    "macOS 钥匙串" to "the macOS Keychain"
) else PlatformWords(
    "Windows 系统通知" to "Windows notifications",
    "点击通知回到对应页面。通知不显示账户名或资金数据；系统免打扰设置可能抑制提示。" to
        "Click to return to the relevant page. Notifications omit account names and funds; Windows quiet settings can suppress them.",
    "Windows" to "Windows"
)

/**
 * The appearance and alerts cards get no enabled flag, so they stay editable while disconnected;
 * the language, sign-in and wallet cards are gated by `enabled`.
 */
@Composable
private fun GeneralSettings(state: JsonObject, text: UiText, connected: Boolean, editor: SettingsSession, edit: SettingsEditState, preferences: DesktopPreferenceSession, services: DesktopServices, invoke: suspend (EngineCommand, JsonObject) -> JsonElement, open: (SetupDialog) -> Unit, skinChoices: List<Skin>) {
    val prefs = preferences.state.collectAsState()
    val skin = LocalSkin.current
    // Any platform value other than "macos" gets the Windows wording.
    val words = platformWords()
    // Engine-backed settings are editable only while connected and not frozen.
    val enabled = connected && !flag(state, "frozen")
    WSettingsCard("palette", text.tr("外观", "Appearance")) {
        generalSettingsAppearance(skinChoices, text, skin, preferences, prefs, this)
    }
    WSettingsCard("bell", text.tr("提醒", "Alerts")) {
        generalSettingsAlerts(text, words, preferences, prefs, this)
    }
    // The push card is passed `connected` rather than `enabled` because it derives its own
    // usability from the notify state.
    PushSettingsCard(state, text, connected, services, invoke, open, words)
    WSettingsCard("language", text.tr("语言与交易上限", "Language & order limit")) {
        generalSettingsLanguage(text, edit, editor, enabled, this)
    }
    WSettingsCard("shield", text.tr("登录浏览器", "Sign-in browser")) {
        generalSettingsSignIn(text, edit, editor, enabled, this)
    }
    WSettingsCard("wallet", text.tr("盈亏与数量显示", "P&L & sizing display")) {
        generalSettingsWallet(text, edit, editor, enabled, preferences, prefs, this)
    }
    val prefError = preferences.error.collectAsState()
    // When the error has no message, an empty string is appended, so only the prefix is shown.
    generalSettingsPrefError(prefError)?.let { error ->
        WText(text.tr("桌面偏好未能保存：", "Desktop preferences could not be saved: ") + (error.message ?: ""), 12, "Error", modifier = Modifier.padding(bottom = 8.dp))
    }
}

@Composable
private fun PushSettingsCard(state: JsonObject, text: UiText, connected: Boolean, services: DesktopServices, invoke: suspend (EngineCommand, JsonObject) -> JsonElement, open: (SetupDialog) -> Unit, words: PlatformWords) {
    val notify = obj(state, "notify")
    val status = obj(notify, "status")
    // `key` and `busy` survive recomposition through `remember`, but both reset to empty and false
    // whenever the card leaves composition.
    val key = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val report = LocalReport.current
    // Encryption counts as configured whenever the engine's "encryption" text is non-empty,
    // whatever its value.
    val encrypted = notify.text("encryption").isNotEmpty()
    val hasKey = flag(notify, "hasKey")
    // `usable` also turns false while `busy` is set, so the controls stay disabled until a pending
    // action clears it.
    val usable = flag(notify, "available") && connected && !flag(state, "frozen") && !busy.value
    // With `Unit` as its key, the effect runs once each time the card enters composition.
    // `PushSettingsKeyReset` clears the typed key when the card leaves composition.
    DisposableEffect(Unit) {
        PushSettingsKeyReset(key)
    }
    WSettingsCard("bell", text.tr("微信推送（Server酱）", "WeChat push (Server酱)")) {
        pushSettingsCardContent(text, status, words, notify, encrypted, hasKey, usable, report, scope, invoke, connected, state, open, key, busy, services)
    }
}

/** Platform-status copy for the notifications and encryption rows, as text pairs. */
internal data class PlatformWords(
    val notifications: Pair<String, String>,
    val notificationsHint: Pair<String, String>,
    val encryption: Pair<String, String>,
)

/*
 * Renders the About area of the settings screen from the engine's JSON state. It reads the
 * "updates" object and its "latest" entry, then derives the release package, whether an update is
 * available and the live activity. These values, plus shared UI state for a busy flag and an open
 * reading dialog, go to the row builders of three cards. Update progress comes from the desktop
 * updater's state flow. updateProgressText turns each progress phase into a bilingual status line.
 */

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

/*
 * Builds the general-settings controls, each pairing a widget with a change handler. Current
 * values are read through generalSettingsPrefs from the preferences state. Theme and density
 * changes send a one-key JSON object to DesktopPreferenceSession.update. Boolean switches pass a
 * key name to generalSettingsLocal. Language and quantity changes go to a SettingsSession editor
 * instead of the preference session.
 */

/**
 * The selected value is the skin's id, and each choice keeps a skin id with a label from text.tr,
 * given the Chinese name first and the English name second. Selection goes to
 * generalSettingsSkinChanged.
 */
@Composable
private fun generalSettingsSkin(
    skin: Skin,
    skinChoices: List<Skin>,
    preferences: DesktopPreferenceSession,
    text: UiText,
) = WCombo(skin.id, skinChoices.map { Choice(it.id, text.tr(it.nameZh, it.nameEn)) }, { generalSettingsSkinChanged(preferences, it) }, Modifier.fillMaxWidth(), tag = "settings-skin", label = text.tr("皮肤", "Skin"))

/**
 * The object holds only the theme key, so no other preference is sent. If the combo hands back
 * "dark", the update carries {"theme":"dark"}.
 */
private fun generalSettingsThemeChanged(preferences: DesktopPreferenceSession, it: String) { preferences.update(buildJsonObject { put("theme", it) }) }

/**
 * Offers three fixed ids: auto, light and dark. The current value comes from the theme field of
 * generalSettingsPrefs(prefs).
 */
@Composable
private fun generalSettingsTheme(text: UiText, preferences: DesktopPreferenceSession, prefs: State<DesktopPreferences>) = WCombo(generalSettingsPrefs(prefs).theme, listOf(Choice("auto", text.tr("跟随系统", "System")), Choice("light", text.tr("浅色", "Light")), Choice("dark", text.tr("深色", "Dark"))), { generalSettingsThemeChanged(preferences, it) }, Modifier.fillMaxWidth(), tag = "settings-theme", label = text.tr("明暗主题", "Color theme"))

/**
 * Follows the theme pattern with the density key. For example, "compact" becomes
 * {"density":"compact"}.
 */
private fun generalSettingsDensityChanged(preferences: DesktopPreferenceSession, it: String) { preferences.update(buildJsonObject { put("density", it) }) }

@Composable
private fun generalSettingsDensity(text: UiText, preferences: DesktopPreferenceSession, prefs: State<DesktopPreferences>) = WCombo(generalSettingsPrefs(prefs).density, listOf(Choice("auto", text.tr("跟随窗口", "Follow window")), Choice("comfortable", text.tr("舒适", "Comfortable")), Choice("compact", text.tr("紧凑", "Compact"))), { generalSettingsDensityChanged(preferences, it) }, Modifier.fillMaxWidth(), tag = "settings-density", label = text.tr("显示密度", "Display density"))

/**
 * Unlike theme and density, no JSON is built here; the key name and the new boolean go to
 * generalSettingsLocal.
 */
private fun generalSettingsSidebarChanged(preferences: DesktopPreferenceSession, it: Boolean) = generalSettingsLocal(preferences, "sidebarCollapsed", it)

@Composable
private fun generalSettingsSidebar(preferences: DesktopPreferenceSession, text: UiText, prefs: State<DesktopPreferences>) = WSwitch(generalSettingsPrefs(prefs).sidebarCollapsed, { generalSettingsSidebarChanged(preferences, it) }, tag = "settings-sidebar", label = text.tr("收起侧边栏", "Collapse sidebar"))

private fun generalSettingsSoundChanged(preferences: DesktopPreferenceSession, it: Boolean) = generalSettingsLocal(preferences, "soundAlerts", it)

@Composable
private fun generalSettingsSound(preferences: DesktopPreferenceSession, text: UiText, prefs: State<DesktopPreferences>) = WSwitch(generalSettingsPrefs(prefs).soundAlerts, { generalSettingsSoundChanged(preferences, it) }, tag = "settings-sound", label = text.tr("声音提醒", "Sound alerts"))

private fun generalSettingsSystemChanged(preferences: DesktopPreferenceSession, it: Boolean) = generalSettingsLocal(preferences, "systemAlerts", it)

/**
 * The label comes from the words.notifications pair, with first in the Chinese slot and second in
 * the English slot of text.tr.
 */
@Composable
private fun generalSettingsSystem(preferences: DesktopPreferenceSession, text: UiText, words: PlatformWords, prefs: State<DesktopPreferences>) = WSwitch(generalSettingsPrefs(prefs).systemAlerts, { generalSettingsSystemChanged(preferences, it) }, tag = "settings-system-alerts", label = text.tr(words.notifications.first, words.notifications.second))

/**
 * The language is not sent to the preference session; it is queued on the editor under "language"
 * as a JSON string primitive.
 */
private fun generalSettingsLanguageChanged(editor: SettingsSession, it: String) = editor.queue("language", JsonPrimitive(it))

// Quantity input is ignored once it grows past four characters.
private fun generalSettingsQuantityChanged(editor: SettingsSession, it: String) { if (it.length <= 4) editor.quantityChanged(it) }

/*
 * Builds the push-notification settings controls: a masked SendKey field with save, remove and
 * test buttons, plus one switch per push event. Each user action becomes an engine command with a
 * small JSON payload. That command is passed to pushSettingsCardSend along with the shared busy
 * state, invoke and report. The notify object supplies the current settings, and usable,
 * connected, hasKey and busy decide which controls are enabled. Removing the key goes through a
 * confirmation dialog rather than sending at once.
 */

// SendKey input and the save / remove / test actions of the push settings card.
@Composable
private fun FlowRowScope.PushSettingsCardActions(
    usable: Boolean,
    controlsEnabled: Boolean,
    text: UiText,
    report: (String) -> Unit,
    scope: CoroutineScope,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    connected: Boolean,
    state: JsonObject,
    hasKey: Boolean,
    openDialog: (SetupDialog) -> Unit,
    sendKey: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // The field is masked through secret = true and is editable only when both usable and
    // controlsEnabled hold.
    WTextBox(
        value = pushSettingsCardKey(sendKey),
        onValueChange = remember { { pushSettingsCardKeyChanged(sendKey, it) } },
        modifier = Modifier.padding(end = 10.dp, bottom = 8.dp).width(300.dp),
        enabled = usable && controlsEnabled,
        tag = "push-key",
        label = "Server酱 SendKey",
        secret = true,
    )
    Action(text.tr("保存 SendKey", "Save SendKey"), "push-save-key", usable && controlsEnabled, WStyle.Tonal, "lock", remember(report, text, scope, invoke) {
        {
            // The input is cleared right away so the key does not stay on screen.
            val key = pushSettingsCardKey(sendKey)
            // The field is cleared even when the pasted value is blank, so a whitespace-only entry
            // also disappears before the prompt is reported.
            setPushSettingsCardKey(sendKey, "")
            if (key.isBlank()) report(text.tr("请先粘贴 SendKey。", "Paste the SendKey first.")) else {
                // Only a non-blank key reaches the engine, wrapped as {"key": key} under
                // NotifyKey.
                scope.pushSettingsCardSend(busy, invoke, report, text, EngineCommand.NotifyKey, buildJsonObject { put("key", key) })
            }
        }
    })
    // The button is disabled while a send is in flight, when the state carries the "frozen" flag, or
    // when no key is stored.
    Action(text.tr("删除", "Remove"), "push-remove-key", connected && !flag(state, "frozen") && hasKey && !pushSettingsCardBusy(busy), WStyle.Text, "delete", remember(openDialog) {
        {
            // Nothing is sent here. The dialog carries the command, and removal is expressed as
            // NotifyKey with an empty key, {"key": ""}, the same command that saving uses.
            openDialog(
                SetupDialog.Confirm(
                    zh = "删除 SendKey",
                    en = "Remove SendKey",
                    messageZh = "删除后推送会关闭，需要重新保存 SendKey 才能再推送。继续？",
                    messageEn = "Pushes turn off and need a SendKey saved again. Continue?",
                    method = EngineCommand.NotifyKey,
                    payload = buildJsonObject { put("key", "") },
                ),
            )
        }
    })
    // The test needs only usable and a stored key. Unlike remove, it does not check connected,
    // frozen or busy itself.
    Action(text.tr("发送测试", "Send test"), "push-test", usable && hasKey, WStyle.Text, "bell", remember(scope, invoke, report, text) {
        { scope.pushSettingsCardSend(busy, invoke, report, text, EngineCommand.NotifyTest, emptyPayload) }
    })
}

private fun CoroutineScope.pushEnabledChanged(
    busy: MutableState<Boolean>,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    report: (String) -> Unit,
    text: UiText,
    value: Boolean,
) {
    // Only the changed field is sent: switching push on yields NotifyConfigure with {"enabled":
    // true}.
    pushSettingsCardSend(busy, invoke, report, text, EngineCommand.NotifyConfigure, buildJsonObject { put("enabled", value) })
}

private fun CoroutineScope.pushScopeChanged(
    busy: MutableState<Boolean>,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    report: (String) -> Unit,
    text: UiText,
    value: String,
) {
    // The chosen scope string is sent alone, as {"scope": value}, leaving other settings out of
    // the payload.
    pushSettingsCardSend(busy, invoke, report, text, EngineCommand.NotifyConfigure, buildJsonObject { put("scope", value) })
}

private fun CoroutineScope.pushEventChanged(
    busy: MutableState<Boolean>,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    report: (String) -> Unit,
    text: UiText,
    event: String,
    value: Boolean,
) {
    // The event flag is nested one level deep. Turning event E off sends {"events": {E: false}},
    // naming just that one event.
    pushSettingsCardSend(busy, invoke, report, text, EngineCommand.NotifyConfigure, buildJsonObject { put("events", buildJsonObject { put(event, value) }) })
}

@Composable
private fun PushEventSwitch(
    notify: JsonObject,
    event: String,
    label: String,
    usable: Boolean,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    report: (String) -> Unit,
    text: UiText,
) {
    // The switch state is read from notify's "events" object. Because event is a remember key, a
    // switch reused for another event gets a fresh handler.
    WSwitch(
        checked = flag(obj(notify, "events"), event),
        onCheckedChange = remember(scope, invoke, report, text, event) { { scope.pushEventChanged(busy, invoke, report, text, event, it) } },
        enabled = usable,
        tag = "push-event-$event",
        label = label,
    )
}

/*
 * Draws the push-notification section of the settings page from two JSON objects: `notify` holds
 * availability, the key hint and the push switches, and `status` holds send history. The SendKey
 * controls, the enable switch, the account scope and the four event switches are each built by a
 * helper composable. Every helper receives the same `scope`, `invoke` and `report`, plus the shared
 * `busyDelegate` state, so they all read and write one busy value. The card ends with a status
 * block assembled from `status`, whose colour depends on whether a last error exists.
 */

// Content of the push settings card: the SendKey field, the push switches and the status lines.
@Composable
private fun ColumnScope.pushSettingsCardContent(
    text: UiText,
    status: JsonObject,
    words: PlatformWords,
    notify: JsonObject,
    encrypted: Boolean,
    hasKey: Boolean,
    usable: Boolean,
    report: (String) -> Unit,
    scope: CoroutineScope,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    connected: Boolean,
    state: JsonObject,
    open: (SetupDialog) -> Unit,
    keyDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    services: DesktopServices
) {
    Column(Modifier.padding(vertical = 14.dp)) {
        WText("SendKey", 14, bold = true)
        // `words.encryption` is a pair: the first element is used in the Chinese text and the
        // second in the English text.
        WText(text.tr(
            "在 sct.ftqq.com 登录后复制 SendKey（SCT 或 sctp 开头）。用 ${words.encryption.first} 加密保存，之后只显示前后几位。",
            "Sign in at sct.ftqq.com and copy the SendKey (starting with SCT or sctp). It is saved with ${words.encryption.second} encryption and only its first and last characters are shown.",
        ), 12, "OnSurfaceVariant", modifier = Modifier.padding(top = 5.dp, bottom = 10.dp), lineHeight = 19.sp)
        FlowRow(verticalArrangement = Arrangement.Center) {
            // The helper places its items in this row as the FlowRow scope's extension. It also
            // receives the `keyDelegate` text state and the shared busy state; `state` goes in for
            // its "frozen" flag.
            PushSettingsCardActions(usable, encrypted, text, report, scope, invoke, connected, state, hasKey, open, keyDelegate, busyDelegate)
        }
        // The checks run in order, and the first match wins. When `notify` is not available the
        // result is an empty string, so nothing is shown. The encryption check comes before
        // `hasKey`, so a system without encryption shows the warning even if a key exists. For
        // example, available=true, encrypted=true and hasKey=false gives "No SendKey saved."
        val keyState = if (flag(notify, "available").not()) "" else if (encrypted.not()) text.tr("此系统无法加密保存 SendKey，不能启用推送。", "This system cannot encrypt the SendKey; pushes cannot be enabled.") else if (hasKey) text.tr("已保存 ${text(notify, "keyHint")}（${text(notify, "encryption")} 加密）。", "Saved ${text(notify, "keyHint")} (${text(notify, "encryption")} encrypted).") else text.tr("尚未保存 SendKey。", "No SendKey saved.")
        if (keyState.isNotEmpty()) WText(keyState, 12, "OnSurfaceVariant", modifier = Modifier.padding(top = 6.dp))
    }
    WSettingRow(text.tr("启用推送", "Enable pushes"), text.tr("推送内容包含账户名、合约、方向、数量和价格，消息保存在 Server酱 的服务器上。同一笔交易在各账户的事件合并成一条，异常提醒立即发送。", "Pushes include account names, contracts, sides, quantities and prices, and are stored on Server酱's servers. One trade's events across accounts make one message; alerts go out at once.")) {
        // This is the only row whose helper also receives `hasKey`. The other rows receive
        // `usable` and `busyDelegate`.
        PushEnabledSwitch(notify, scope, invoke, report, text, usable, hasKey, busyDelegate)
    }
    WSettingRow(text.tr("推送账户", "Accounts to push"), text.tr("异常与安全提醒不受此范围限制。", "Alerts and safety notices are not limited by this choice.")) {
        PushScopeCombo(notify, text, scope, invoke, report, usable, busyDelegate)
    }
    // Each Triple holds an event key, a title and a hint. The key and the title are passed to the
    // shared helper, so adding an event kind only needs a new Triple here.
    listOf(
        Triple("fills", text.tr("成交", "Fills"), text.tr("开仓、加仓、减仓、平仓、止盈、止损，按成交订单的类型和持仓变化判断。", "Opens, adds, reductions, closes, targets and stops, judged from the filled order's type and the position change.")),
        Triple("orders", text.tr("下单、撤单、改单", "Orders, cancels and changes"), text.tr("挂出（含未激活的止盈止损）、撤销、改价或改量、被拒。市价单只推成交。", "Resting orders placed (including inactive targets and stops), cancelled, repriced or resized, or rejected. Market orders are pushed as fills.")),
        Triple("alerts", text.tr("异常与安全提醒", "Alerts and safety notices"), text.tr("日志中的警告和错误，例如连接中断、跟单差异、下单被拒或未发送、触及日盈亏上限。", "Warnings and errors from the log, such as lost connections, copy differences, refused or unsent orders and daily limits.")),
        Triple("groups", text.tr("跟单组启停", "Group starts and stops"), text.tr("包括断线等原因的自动停止。", "Including automatic stops, for example after a disconnect.")),
    ).forEach { (event, title, hint) -> WSettingRow(title, hint) { PushEventSwitch(notify, event, title, usable, busyDelegate, scope, invoke, report, text) } }

    // The `as?` cast yields null when `lastError` is missing or is not an object. A null error
    // adds no error line and keeps the normal colour.
    val error = status["lastError"] as? JsonObject
    // Lines are added in a fixed order: the unavailable notice, the last error, the pause, the
    // last send and then the dropped count. The dropped count is shown only when it reads as a
    // long greater than zero.
    val lines = buildList {
        if (flag(notify, "available").not()) add(text.tr("模拟、截图或测试模式不发送推送。", "Simulation, capture and test modes send no pushes."))
        // The failure line joins the localized time of `at`, the reason text for `code`, a " · "
        // separator and the raw `message`.
        if (error != null) add(text.tr("最近一次推送失败（${services.localTime(text(error, "at"))}）：", "Last push failed (${services.localTime(text(error, "at"))}): ") + reasonText(text(error, "code"), text) + " · " + text(error, "message"))
        if (text(status, "pausedUntil").isNotEmpty()) add(
            text.tr("推送已暂停到 ${services.localTime(text(status, "pausedUntil"))}；保存设置、重新保存 SendKey 或发送测试可立即恢复。", "Pushes are paused until ${services.localTime(text(status, "pausedUntil"))}; saving settings, saving the SendKey again or a test resumes them now.")
        )
        // This line is always added, so `lines` is never empty and the joined status text is never
        // blank.
        add(if (text(status, "lastSentAt").isNotEmpty()) text.tr("最近推送 ${services.localTime(text(status, "lastSentAt"))} · 今天 ${text(status, "sentToday")} 条", "Last push ${services.localTime(text(status, "lastSentAt"))} · ${text(status, "sentToday")} today") else text.tr("尚未推送。", "Nothing pushed yet."))
        (status["dropped"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 }?.let { add(text.tr("有 $it 条因暂停或数量上限未发送。", "$it not sent while paused or over the limit.")) }
    }
    // All lines are joined with newlines into one text. The Error colour applies to the whole
    // block whenever `lastError` is present. The `push-status` tag lets tests find this text.
    WText(lines.joinToString("\n"), 12, if (error != null) "Error" else "OnSurfaceVariant", modifier = Modifier.padding(top = 6.dp, bottom = 4.dp).testTag("push-status"), lineHeight = 19.sp)
}


/*
 * Rows of the general settings cards. Engine settings go through the SettingsSession editor and
 * are disabled by `enabled`; desktop preferences go to the DesktopPreferenceSession and stay
 * usable while disconnected.
 */

/** The preferences as last collected. */
private fun generalSettingsPrefs(prefs: State<DesktopPreferences>): DesktopPreferences = prefs.value

/** The last preference write's failure, or null. */
private fun generalSettingsPrefError(prefError: State<Exception?>): Exception? = prefError.value

/**
 * Desktop-only flags are written to the local preference store instead of the engine settings.
 * Sends a single-key object, for example `{"hideSizing": true}`, rather than the whole preference
 * set.
 */
private fun generalSettingsLocal(preferences: DesktopPreferenceSession, key: String, value: Boolean) {
    preferences.update(buildJsonObject { put(key, value) })
}

/** The patch carries only the "skin" key, holding the chosen skin identifier. */
private fun generalSettingsSkinChanged(preferences: DesktopPreferenceSession, it: String) {
    preferences.update(buildJsonObject { put("skin", it) })
}

// Skin (only when the deployment offers skins), colour theme, density and the collapsed sidebar.
@Composable
private fun generalSettingsAppearance(skinChoices: List<Skin>, text: UiText, skin: Skin, preferences: DesktopPreferenceSession, prefs: State<DesktopPreferences>, column: ColumnScope) {
    if (skinChoices.isNotEmpty()) WFormField(text.tr("皮肤", "Skin")) { generalSettingsSkin(skin, skinChoices, preferences, text) }
    WFormField(text.tr("明暗主题", "Color theme")) { generalSettingsTheme(text, preferences, prefs) }
    WFormField(text.tr("显示密度", "Display density")) { generalSettingsDensity(text, preferences, prefs) }
    WSettingRow(text.tr("收起侧边栏", "Collapse sidebar")) { generalSettingsSidebar(preferences, text, prefs) }
}

// Sound and system notifications; the system row's wording follows the platform.
@Composable
private fun generalSettingsAlerts(text: UiText, words: PlatformWords, preferences: DesktopPreferenceSession, prefs: State<DesktopPreferences>, column: ColumnScope) {
    WSettingRow(text.tr("声音提醒", "Sound alerts")) { generalSettingsSound(preferences, text, prefs) }
    WSettingRow(text.tr(words.notifications.first, words.notifications.second), text.tr(words.notificationsHint.first, words.notificationsHint.second)) {
        generalSettingsSystem(preferences, text, words, prefs)
    }
}

@Composable
private fun generalSettingsLanguage(text: UiText, edit: SettingsEditState, editor: SettingsSession, enabled: Boolean, column: ColumnScope) {
    WFormField(text.tr("界面语言", "Display language")) {
        // Language reads `edit.choice` directly, while the other engine controls read values
        // out of `edit.effective`. The pick is queued under "language", the key the session saves.
        WCombo(
            value = edit.choice,
            choices = listOf(Choice("auto", text.tr("跟随系统", "System")), Choice("zh", "简体中文"), Choice("en", "English")),
            onSelect = remember(editor) { { generalSettingsLanguageChanged(editor, it) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            tag = "settings-language",
            label = text.tr("界面语言", "Display language"),
        )
    }
    WFormField(text.tr("每单最多合约数", "Maximum contracts per order")) {
        // Raw text goes through `quantityChanged` rather than a generic `queue` call, so the
        // session decides how to handle non-numeric input.
        WTextBox(edit.quantity, remember(editor) { { generalSettingsQuantityChanged(editor, it) } }, Modifier.fillMaxWidth(), enabled, tag = "settings-quantity", placeholder = text.tr("每单最多合约数", "Maximum contracts per order"))
    }
}

@Composable
private fun generalSettingsSignIn(text: UiText, edit: SettingsEditState, editor: SettingsSession, enabled: Boolean, column: ColumnScope) {
    WFormField(text.tr("登录窗口使用的浏览器", "Browser for sign-in windows")) {
        WCombo(
            value = text(edit.effective, "browser").ifEmpty { "auto" },
            choices = listOf(Choice("auto", text.tr("自动", "Automatic")), Choice("edge", "Microsoft Edge"), Choice("chrome", "Google Chrome")),
            onSelect = remember(editor) { { editor.queue("browser", JsonPrimitive(it)) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            tag = "settings-browser",
            label = text.tr("登录窗口使用的浏览器", "Browser for sign-in windows"),
        )
    }
}

// Day and total P&L are engine settings; hiding the default sizing is a desktop preference.
@Composable
private fun generalSettingsWallet(text: UiText, edit: SettingsEditState, editor: SettingsSession, enabled: Boolean, preferences: DesktopPreferenceSession, prefs: State<DesktopPreferences>, column: ColumnScope) {
    WSettingRow(text.tr("今日盈亏", "Day P&L")) {
        WSwitch(
            checked = flag(edit.effective, "dayPnl"),
            onCheckedChange = remember(editor) { { editor.queue("dayPnl", JsonPrimitive(it)) } },
            enabled = enabled,
            tag = "settings-day-pnl",
            label = text.tr("今日盈亏", "Day P&L"),
        )
    }
    WSettingRow(text.tr("总盈亏", "Total P&L")) {
        WSwitch(
            checked = flag(edit.effective, "totalPnl"),
            onCheckedChange = remember(editor) { { editor.queue("totalPnl", JsonPrimitive(it)) } },
            enabled = enabled,
            tag = "settings-total-pnl",
            label = text.tr("总盈亏", "Total P&L"),
        )
    }
    WSettingRow(text.tr("隐藏默认倍数和上限", "Hide default sizing")) {
        WSwitch(
            checked = generalSettingsPrefs(prefs).hideSizing,
            onCheckedChange = remember(preferences) { { generalSettingsLocal(preferences, "hideSizing", it) } },
            tag = "settings-hide-sizing",
            label = text.tr("隐藏默认倍数和上限", "Hide default sizing"),
        )
    }
}

/*
 * The push card's key field and the sender its actions share: one command at a time, then a fresh
 * snapshot; failures become localized messages passed to report.
 */

private fun pushSettingsCardKey(sendKey: MutableState<String>): String = sendKey.value

private fun setPushSettingsCardKey(sendKey: MutableState<String>, value: String) {
    sendKey.value = value
}

private fun pushSettingsCardKeyChanged(sendKey: MutableState<String>, value: String) = setPushSettingsCardKey(sendKey, value)

private fun pushSettingsCardBusy(busy: MutableState<Boolean>): Boolean = busy.value

// Runs one command and then refreshes the snapshot; ignored while a request is running.
private fun CoroutineScope.pushSettingsCardSend(
    busy: MutableState<Boolean>,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    report: (String) -> Unit,
    text: UiText,
    method: EngineCommand,
    payload: JsonObject,
) {
    if (busy.value) return
    busy.value = true
    launch {
        try {
            invoke(method, payload)
            invoke(EngineCommand.Snapshot, emptyPayload)
        } catch (error: CancellationException) {
            // Rethrown so that cancellation of the scope, such as when the card leaves
            // composition, ends the coroutine instead of being reported as an error.
            throw error
        } catch (error: Exception) {
            // Errors that are not EngineException get an empty code, so only their message
            // reaches engineMessage.
            val code = (error as? EngineException)?.code ?: ""
            report(engineMessage(code, error.message.orEmpty(), text.language))
        } finally {
            busy.value = false
        }
    }
}

@Composable
private fun PushEnabledSwitch(
    notify: JsonObject,
    scope: CoroutineScope,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    report: (String) -> Unit,
    text: UiText,
    usable: Boolean,
    hasKey: Boolean,
    busy: MutableState<Boolean>,
) {
    // Turning pushes on needs a key, but while they are already on the switch stays usable without
    // one so they can still be turned off.
    WSwitch(
        checked = notify.flag("enabled"),
        onCheckedChange = { value -> scope.pushEnabledChanged(busy, invoke, report, text, value) },
        enabled = usable && (hasKey || notify.flag("enabled")),
        tag = "push-enabled",
        label = text.tr("启用推送", "Enable pushes"),
    )
}

@Composable
private fun PushScopeCombo(
    notify: JsonObject,
    text: UiText,
    scope: CoroutineScope,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    report: (String) -> Unit,
    usable: Boolean,
    busy: MutableState<Boolean>,
) {
    // An empty or missing scope is shown as groups.
    WCombo(
        value = notify.text("scope").ifEmpty { "groups" },
        choices = listOf(
            Choice("groups", text.tr("主账户和跟随账户", "Leaders and followers")),
            Choice("leaders", text.tr("只推主账户", "Leaders only")),
            Choice("all", text.tr("所有已连接账户", "All connected accounts")),
        ),
        onSelect = { value -> scope.pushScopeChanged(busy, invoke, report, text, value) },
        enabled = usable,
        tag = "push-scope",
        label = text.tr("推送账户", "Accounts to push"),
        modifier = Modifier.width(240.dp),
    )
}

/*
 * Rows of the About cards: the version and update rows, what updating keeps, and the about,
 * privacy and usage texts. Background work goes through aboutAction, which shares one busy flag
 * between the cards.
 */

// Runs one background task at a time; failures are reported as localized engine messages.
private fun aboutAction(scope: CoroutineScope, busy: MutableState<Boolean>, report: (String) -> Unit, text: UiText, work: suspend () -> Unit) {
    // Drops a second tap that lands before recomposition has disabled the button.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            work()
        } catch (cancelled: CancellationException) {
            // Rethrows cancellation, so a cancelled task, such as one whose scope left the
            // composition, ends quietly and is not reported as an error.
            throw cancelled
        } catch (failure: Exception) {
            // If the failure is not an EngineException, the code is empty, and a null message
            // becomes empty, so engineMessage always gets strings.
            report(engineMessage((failure as? EngineException)?.code ?: "", failure.message ?: "", text.language))
        } finally {
            // Clears busy after success, failure or cancellation, which enables the button
            // again.
            busy.value = false
        }
    }
}

// Explanatory paragraph inside the about cards.
@Composable
private fun aboutSettingsNote(value: String) {
    WText(
        value, 13, "OnSurfaceVariant",
        modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
        lineHeight = 21.sp,
    )
}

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
        lineHeight = 21.sp
    )
}

@Composable
private fun updateActions(uiText: UiText, connected: Boolean, updates: JsonObject, scope: CoroutineScope, onReport: (String) -> Unit, onInvoke: suspend (EngineCommand, JsonObject) -> JsonElement, updater: AppUpdates?, release: ReleasePackage?, available: Boolean, live: Boolean, latest: JsonObject, services: DesktopServices, busy: MutableState<Boolean>, progress: State<UpdateProgress>, rowScope: FlowRowScope) {
    // Checking is disabled while disconnected, while another task runs or while the state is
    // "checking", so a second request can't start during a check.
    WButton(uiText.tr("检查更新", "Check updates"), enabled = connected && !busy.value && text(updates, "state") != "checking", style = WStyle.Accent, onClick = { aboutAction(scope, busy, onReport, uiText) { checkUpdatesAndSnapshot(onInvoke) } }, tag = "updates-check")
    // In-app install needs an updater, a release package and the `available` flag all at once.
    val installable = updater != null && release != null && available
    // Downloading shows an always-enabled cancel; Ready shows restart, blocked while `live`;
    // Preparing and Restarting show nothing; Idle, Installed or Failed offer install when possible.
    when (val current = currentProgress(progress)) {
        is UpdateProgress.Downloading -> WButton(uiText.tr("取消更新", "Cancel update"), { updater?.cancel() }, style = WStyle.Tonal, icon = "close", tag = "updates-cancel")
        is UpdateProgress.Ready -> WButton(
            uiText.tr("重启并更新到 ${current.version}", "Restart into ${current.version}"), { updater?.restart() },
            style = WStyle.Filled, icon = "refresh", enabled = connected && !live, tag = "updates-restart",
        )
        is UpdateProgress.Preparing, is UpdateProgress.Restarting -> Unit
        else -> if (installable) {
            // Enabled only when not busy, nothing is trading, and progress is Idle or Failed. A
            // failed attempt can be retried, but one in progress cannot be started again.
            WButton(
                uiText.tr("立即更新", "Update now"),
                enabled = !busy.value && !live && (currentProgress(progress) == UpdateProgress.Idle || currentProgress(progress) is UpdateProgress.Failed),
                style = WStyle.Filled,
                onClick = { updater.start(release) },
                tag = "updates-install"
            )
        }
    }
    // If installable and Failed, this text-styled link appears beside the install button; if not
    // installable, it is the filled main button.
    if (available && text(latest, "url").isNotEmpty() && (!installable || currentProgress(progress) is UpdateProgress.Failed)) {
        WButton(
            uiText.tr("前往下载 ${text(latest, "version")}", "Open download ${text(latest, "version")}"),
            { aboutAction(scope, busy, onReport, uiText) { openLatestUrl(services, latest) } },
            style = if (installable) WStyle.Text else WStyle.Filled, icon = "download", enabled = !busy.value, tag = "updates-download",
        )
    }
    WButton(uiText.tr("更新日志", "Changelog"), { aboutAction(scope, busy, onReport, uiText) { openChangelog(services, updates) } }, style = WStyle.Text, icon = "log", enabled = !busy.value, tag = "updates-changelog")
}

/**
 * Reading value during composition subscribes the caller, so the buttons and texts recompose
 * whenever progress changes.
 */
private fun currentProgress(progress: State<UpdateProgress>): UpdateProgress = progress.value

// Content of the About settings card: version, update status, release notes and update actions.
@Composable
private fun versionRows(skin: Skin, updates: JsonObject, uiText: UiText, latest: JsonObject, services: DesktopServices, updater: AppUpdates?, available: Boolean, live: Boolean, progress: State<UpdateProgress>, connected: Boolean, scope: CoroutineScope, onReport: (String) -> Unit, onInvoke: suspend (EngineCommand, JsonObject) -> JsonElement, release: ReleasePackage?, busy: MutableState<Boolean>, columnScope: ColumnScope) {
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
            lineHeight = 21.sp,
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
    // Shown while something is trading and an update could otherwise be installed.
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


// What updating keeps: the macOS note names the fixed data path under Application Support, while
// the other note warns that the data folder follows the program's location.
@Composable
private fun preserveRows(mac: Boolean, text: UiText, column: ColumnScope) {
    aboutSettingsNote(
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

// The brand notice, what the app is, and the author and document buttons. The document buttons
// store a title and body pair in `reading` and run no background work.
@Composable
private fun aboutRows(text: UiText, skin: Skin, mac: Boolean, scope: CoroutineScope, report: (String) -> Unit, services: DesktopServices, busy: MutableState<Boolean>, reading: MutableState<Pair<String, String>?>, column: ColumnScope) {
    // The brand notice is chosen by language; if the chosen text is empty, the paragraph is
    // skipped entirely.
    val notice = text.tr(skin.brand.noticeZh, skin.brand.noticeEn)
    if (notice.isNotEmpty()) {
        WText(
            notice,
            13,
            "OnSurfaceVariant",
            modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
            lineHeight = 21.sp,
        )
    }
    aboutSettingsNote(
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
    FlowRow {
        Action("Author / Contributor \u00b7 Example Studio", "about-author", !busy.value, WStyle.Tonal, "external") {
            aboutAction(scope, busy, report, text) { openAuthorProfile(services) }
        }
        // This and the next buttons run synchronously on click, so they need no busy guard.
        Action(text.tr("隐私", "Privacy"), "about-privacy", true, WStyle.Text, "shield") {
            reading.value = aboutText("privacy", text, mac)
        }
        Action(text.tr("使用与风险", "Usage & risk"), "about-terms", true, WStyle.Text, "alert") {
            reading.value = aboutText("terms", text, mac)
        }
        Action(text.tr("本地存储与 Cookies", "Local storage & cookies"), "about-storage", true, WStyle.Text, "settings") {
            reading.value = aboutText("storage", text, mac)
        }
    }
}
