/*
 * The workspace shell: the sidebar's sectioned page order and widths, icon, glyph and hint per
 * page, the status badge built from the engine state JSON, the heading band, the status bar, the
 * error banner, the empty-page card and the sidebar itself. The badge reads the connections,
 * groups, desk authorizations, schedules and connectionAlerts rows of the state object, then picks
 * the first case that matches, in priority order. The composables read the skin, skin images and
 * theme from composition locals; the caller holds the current page, the collapsed flag and every
 * other value, and gets clicks back through callbacks.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.Skin
import com.brineza.desktop.protocol.EngineSnapshot
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text as protocolText
import kotlinx.serialization.json.JsonObject

private val ShellSections = listOf(
    Triple("准备", "SETUP", listOf(WorkspacePage.Connections, WorkspacePage.Accounts)),
    Triple("配置", "CONFIGURE", listOf(WorkspacePage.Groups)),
    Triple("运行", "RUN", listOf(WorkspacePage.Overview, WorkspacePage.Board, WorkspacePage.Manual)),
    Triple("扩展", "EXTRAS", listOf(WorkspacePage.Webhook, WorkspacePage.Pine, WorkspacePage.Activity, WorkspacePage.Settings)),
)

val ExpandedSidebar = 224.dp
val CollapsedSidebar = 72.dp

/**
 * Activity is the only page whose key differs from its lowercased enum name; for example, Groups
 * yields "groups".
 */
fun navIconKey(page: WorkspacePage): String = when (page) {
    WorkspacePage.Activity -> "log"
    else -> page.name.lowercase()
}

/**
 * Like navIconKey, but Manual and Pine are also remapped, so for those two pages the glyph key
 * differs from the nav icon key.
 */
fun pageGlyph(page: WorkspacePage): String = when (page) {
    WorkspacePage.Activity -> "log"
    WorkspacePage.Manual -> "trade"
    WorkspacePage.Pine -> "code"
    else -> page.name.lowercase()
}

/**
 * The when is exhaustive over WorkspacePage, so adding a page without a hint fails to compile.
 * Each branch passes text.tr a Chinese string followed by its English counterpart.
 */
fun pageHint(page: WorkspacePage, state: JsonObject, text: UiText): String = when (page) {
    WorkspacePage.Overview -> text.tr(
        "正在运行的入口、需要处理的提醒和最近活动，一眼看全。",
        "What is running, what needs attention and the latest activity, at a glance.",
    )
    WorkspacePage.Connections -> text.tr(
        "第一步：连接 Tradovate（独立浏览器登录）或 Rithmic（直接登录），账户与余额自动同步。",
        "Step one: connect Tradovate (isolated browser sign-in) or Rithmic (direct sign-in); accounts and balances synchronize.",
    )
    WorkspacePage.Groups -> text.tr(
        "每个跟单组的成员、规则、定时计划与新闻保护都在这里。",
        "Members, copy rules, schedules and news protection for each group.",
    )
    WorkspacePage.Board -> text.tr(
        "主单、跟随副本与持仓，放在一起核对。",
        "Leader orders, follower copies and positions, side by side.",
    )
    WorkspacePage.Activity -> text.tr(
        "追踪每次操作、跟单映射与处理结果。",
        "Trace operations, copy mappings and their outcomes.",
    )
    WorkspacePage.Accounts -> text.tr(
        "查看资金、持仓与同步状态，并为账户设置日盈亏上限。",
        "Review balances, positions and synchronization state, and set daily P&L limits per account.",
    )
    WorkspacePage.Webhook -> text.tr(
        "认证的信号入口，按账户手数比例扇出；独立授权，全部停止会撤销。",
        "Authenticated signal entry fanned out by per-account size ratio; authorized separately and revoked by Stop all.",
    )
    WorkspacePage.Manual -> text.tr(
        "按组授权后手动下单、改单、撤单，并查看平台订单与请求记录。",
        "Authorize per group, then place, modify or cancel orders and review platform orders and requests.",
    )
    WorkspacePage.Pine -> text.tr(
        "在程序内运行 Pine 策略，把模拟成交镜像到已选账户；每次启动从空仓开始。",
        "Run Pine strategies in-app and mirror simulated fills to selected accounts; every start begins flat.",
    )
    WorkspacePage.Settings -> text.tr(
        "外观、语言、交易上限与提醒偏好。",
        "Appearance, language, order limit and alert preferences.",
    )
}

/**
 * Returns the badge label paired with a style token: Error, Primary, Warning, Success or
 * Secondary.
 */
fun connectionBadge(
    state: JsonObject,
    snapshot: EngineSnapshot?,
    connected: Boolean,
    text: UiText,
): Pair<String, String> {
    // A lost connection outranks every other case, so the label marks the data as cached.
    if (!connected) return text.tr("已断开 · 缓存数据", "Disconnected · cached data") to "Error"
    val connections = state.rows("connections")
    val synced = connections.count { it.obj("status").flag("synced") }
    val groups = state.rows("groups")
    val liveGroups = groups.any { it.obj("armed").protocolText("mode") == "live" }
    val liveManual = state.obj("desk").rows("authorizations").any { it.protocolText("mode") == "live" }
    val liveSchedules = state.obj("schedules").rows("groups").any {
        it.obj("authorization").protocolText("mode") == "live"
    }
    // A live armed group, a live desk authorization or a live schedule authorization each counts
    // as real trading.
    val liveTrading = liveGroups || liveManual || liveSchedules
    // Cases are tested top to bottom, so simulation beats alerts and alerts beat live trading. For
    // example, a simulated snapshot with live groups still reads Simulation.
    return when {
        snapshot?.simulated == true -> text.tr("模拟 · 不发送真实订单", "Simulation · no real orders") to "Primary"
        state.rows("connectionAlerts").isNotEmpty() -> text.tr(
            "连接异常 · 受影响账户停止发送",
            "Connection lost · affected accounts paused",
        ) to "Warning"
        liveTrading -> text.tr("真实交易已启用", "Real trading enabled") to "Error"
        // With 2 of 3 connections synced this reads "Connections synced 2/3"; with zero synced it
        // falls through to the waiting label.
        synced > 0 -> text.tr("账户连接已同步 ${synced}/${connections.size}", "Connections synced $synced/${connections.size}") to "Success"
        else -> text.tr("等待账户连接", "Awaiting connection") to "Secondary"
    }
}

// Header band of the workspace shell: optional background image with a gradient overlay,
// the page icon, title, hint text and the refresh button.
@Composable
fun ShellHeading(
    page: WorkspacePage,
    state: JsonObject,
    text: UiText,
    connected: Boolean,
    minHeight: Dp,
    refresh: () -> Unit,
) {
    val skin = LocalSkin.current
    val images = LocalSkinImages.current
    val wpf = LocalWpf.current
    // Null when the skin has no "header" image; the image and overlay layers are then skipped and
    // only the row is drawn over the Box.
    val pageHeader = images.image("header")
    val surface = wpf.c("Surface")
    // Clipping the outer Box to this shape also trims the header image and overlay to the rounded
    // corners, because both fill the parent.
    val shellShape = RoundedCornerShape(wpf.cardRadius)
    // heightIn sets only a minimum, so the band grows taller when the text needs more room.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(shellShape)
            .testTag("shell-heading"),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (pageHeader != null) {
            // matchParentSize fits the canvas to the Box once the Row is measured, so the image
            // never changes the band's height.
            Canvas(Modifier.matchParentSize()) {
                drawShellHeader(pageHeader, skin)
            }
            // Surface-colored overlay that fades out from left to right over the header image.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.horizontalGradient(
                            0.0f to surface.copy(alpha = 0.9254902f),
                            0.42f to surface.copy(alpha = 0.74509805f),
                            1.0f to surface.copy(alpha = 0.15686275f),
                        )
                    ),
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 14.dp),
        ) {
            // The top padding nudges the 44dp tile down beside the title, and the end padding
            // keeps it off the text column.
            Box(
                Modifier
                    .padding(top = 2.dp, end = 14.dp)
                    .size(44.dp)
                    .clip(RoundedCornerShape(wpf.corner(14.dp)))
                    .background(wpf.c("PrimaryContainer")),
                contentAlignment = Alignment.Center,
            ) {
                WSkinIcon(
                    bitmap = images.navIcon(navIconKey(page)),
                    glyph = pageGlyph(page),
                    size = 24.dp,
                    tint = "OnPrimaryContainer",
                )
            }
            // weight(1f) gives this column all the width left after the icon and button, which
            // keeps the button at the right edge.
            Column(Modifier.weight(1f)) {
                WText(text.tr(page.zh, page.en), 26, bold = true, modifier = Modifier.testTag("shell-title"), maxLines = 1)
                WText(pageHint(page, state, text), 13, "OnSurfaceVariant", modifier = Modifier.padding(top = 4.dp))
            }
            // Pressing it calls refresh directly; the tooltip only displays F5, and this function
            // handles no key input.
            WButton(
                text.tr("刷新", "Refresh"),
                refresh,
                style = WStyle.Tonal,
                icon = "refresh",
                enabled = connected,
                tag = "shell-refresh",
                tooltip = "F5",
                modifier = Modifier.padding(start = 12.dp, top = 4.dp),
            )
        }
    }
}

// Bottom status bar of the workspace shell: brand copyright, status line,
// data update time and keyboard hints, laid out in a single row.
@Composable
fun ShellStatusBar(
    status: Pair<String, String>?,
    updatedAt: String,
    wide: Boolean,
    compact: Boolean,
    text: UiText,
    openLink: (String) -> Unit,
) {
    val skin = LocalSkin.current
    // compact shrinks the vertical padding from 10/12 dp to 4/6 dp, while the horizontal padding
    // stays at 24 dp.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = if (compact) 4.dp else 10.dp, end = 24.dp, bottom = if (compact) 6.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (skin.brand.copyright.isNotEmpty()) {
            if (skin.brand.linkUrl.isNotEmpty()) {
                // The -6 dp x offset cancels the 6 dp horizontal content padding, so the button
                // text starts flush with the row's start edge.
                WButton(
                    skin.brand.copyright,
                    { openLink(skin.brand.linkUrl) },
                    modifier = Modifier.offset(x = (-6).dp).padding(end = 6.dp),
                    style = WStyle.Text,
                    tag = "shell-copyright",
                    tooltip = skin.brand.linkUrl,
                    fontSize = 11,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                    height = 24.dp,
                    minWidth = 0.dp,
                )
            } else {
                WText(skin.brand.copyright, size = 11, color = "OnSurfaceVariant", modifier = Modifier.padding(end = 18.dp), maxLines = 1)
            }
        }
        // weight(1f) gives the status line all leftover width, pushing the update time and hints
        // to the row's end.
        Box(Modifier.weight(1f).testTag("shell-status")) {
            WStateLine(
                status?.first.orEmpty(),
                when (status?.second) { "success" -> "Success"; "error" -> "Error"; "warning" -> "Warning"; else -> "OnSurfaceVariant" },
                size = 12,
                spacing = 8.dp,
            )
        }
        // An empty updatedAt hides the label; otherwise the translated label, a space and
        // updatedAt are shown verbatim.
        if (updatedAt.isNotEmpty()) {
            WText(
                text.tr("\u6570\u636e\u66f4\u65b0", "Data updated") + " " + updatedAt,
                size = 11,
                color = "OnSurfaceVariant",
                modifier = Modifier.padding(start = 18.dp).testTag("shell-updated"),
                maxLines = 1,
            )
        }
        // Hints show only when wide is true and compact is false; for example, wide=true with
        // compact=true hides them.
        if (wide && !compact) {
            WText(
                text.tr("F5 \u5237\u65b0  \u00b7  Ctrl+N \u65b0\u5efa\u8ddf\u5355\u7ec4  \u00b7  Ctrl+Shift+X \u5168\u90e8\u505c\u6b62", "F5 refresh  \u00b7  Ctrl+N new group  \u00b7  Ctrl+Shift+X stop all"),
                size = 10,
                color = "OnSurfaceVariant",
                modifier = Modifier.padding(start = 12.dp),
                maxLines = 1,
            )
        }
    }
}

@Composable
fun ShellBadge(label: String, tone: String) {
    val wpf = LocalWpf.current
    WBadge(
        label,
        tone,
        modifier = Modifier.padding(end = 2.dp).testTag("shell-connection"),
        fontSize = 12,
        true,
        minHeight = if (wpf.md3) 32.dp else 30.dp,
    )
}

@Composable
fun ShellErrorBanner(
    message: String,
    persistent: Boolean,
    text: UiText,
    warning: Boolean = false,
    dismiss: () -> Unit,
) {
    val wpf = LocalWpf.current
    // warning 用 Warning 容器色，区别于 Error。
    val tone = if (warning) "Warning" else "Error"
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(wpf.c("${tone}Container"))
            .padding(start = 14.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tint is fixed to "OnErrorContainer" for both tones. Top alignment keeps it
        // beside the first line when the message wraps.
        WIcon(
            "alert",
            size = 20.dp,
            color = "OnErrorContainer",
            modifier = Modifier.padding(end = 12.dp).align(Alignment.Top),
        )
        // weight(1f) gives the message the width left by the icon and button. Past 100.dp of
        // height the text scrolls instead of growing the banner.
        Box(
            modifier = Modifier.weight(1f)
                .heightIn(max = 100.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            WText(
                message,
                13,
                "On${tone}Container",
                modifier = Modifier.testTag("shell-banner"),
                lineHeight = 21.sp,
            )
        }
        // Persistent banners get no button, so dismiss is never called from here for them. The
        // label comes from text.tr with Chinese and English strings.
        if (!persistent) {
            WButton(text.tr("关闭提示", "Dismiss message"), dismiss, modifier = Modifier.padding(start = 4.dp), style = WStyle.Icon, icon = "close", tag = "shell-banner-dismiss")
        }
    }
}

/* Draws a vertical rule along the right edge of the element. */
fun Modifier.rightRule(
    color: Color,
): Modifier = drawBehind { drawRightRule(color) }

/**
 * Each page is tied to the list it needs: Overview and Connections need connections, Accounts
 * needs accounts, and Manual, Groups and Board need groups. Any other page never counts as empty.
 */
fun emptyPage(page: WorkspacePage, state: JsonObject): Boolean = when (page) {
    WorkspacePage.Overview, WorkspacePage.Connections -> rows(state, "connections").isEmpty()
    WorkspacePage.Accounts -> rows(state, "accounts").isEmpty()
    WorkspacePage.Manual, WorkspacePage.Groups, WorkspacePage.Board -> rows(state, "groups").isEmpty()
    else -> false
}

@Composable
fun EmptyWorkspace(
    page: WorkspacePage,
    state: JsonObject,
    text: UiText,
    open: (SetupDialog) -> Unit,
    newGroup: () -> Unit,
    viewConnections: () -> Unit,
) {
    // Only accounts with the online flag count, so three listed accounts with two online still
    // make ready true, while one online account keeps it false.
    val onlineAccounts = rows(state, "accounts").count { flag(it, "online") }
    val ready = onlineAccounts >= 2
    val linked = rows(state, "connections").isNotEmpty()
    val onConnections = page == WorkspacePage.Connections || page == WorkspacePage.Overview
    // Connections exist but fewer than two accounts are online, and the user is not on Overview or
    // Connections. For example, on Groups with one connection and one online account, the card
    // shows the waiting title and the primary button opens connections.
    val needsAuthentication = !ready && linked && !onConnections
    // needsAuthentication is tested first so it overrides every page-specific title; Accounts and
    // any unlisted page fall to the final sign-in title.
    val title = when {
        needsAuthentication -> text.tr("等待账户完成连接", "Waiting for your accounts")
        page == WorkspacePage.Groups -> text.tr("建立第一个跟单组", "Create your first copy group")
        page == WorkspacePage.Board -> text.tr("订单对照从跟单组开始", "Your order board starts with a group")
        page == WorkspacePage.Manual -> text.tr("手动下单从跟单组开始", "Manual orders start with a group")
        onConnections -> text.tr("连接你的交易账户", "Connect your trading accounts")
        else -> text.tr("账户将在登录后出现", "Your accounts will appear after sign-in")
    }
    // The body ignores the page and depends only on needsAuthentication and ready, checked in the
    // same order as the title.
    val body = when {
        needsAuthentication -> text.tr(
            "完成网页登录后，账户会自动同步。然后选择主账户和跟随账户即可。",
            "Complete browser sign-in. Once accounts synchronize, choose your leader and followers.",
        )
        ready -> text.tr(
            "选择主账户和跟随账户，设置跟单方式，先用小手数实盘核对。",
            "Choose a leader and followers, configure the copy rules, then verify live with a small size.",
        )
        else -> text.tr(
            "添加 Tradovate 或 Rithmic 的 Demo / Live 连接并完成登录，账户和余额会自动同步到这里。",
            "Add a Tradovate or Rithmic Demo / Live connection and sign in. Accounts and balances will synchronize here.",
        )
    }

    WCard(
        Modifier
            .fillMaxWidth()
            .testTag("empty-workspace"),
    ) {
        // Connections and Overview are where connections are set up, so there the card offers no
        // link back to them.
        EmptyWorkspaceCard(page, state, text, title, body, needsAuthentication, ready, onConnections, open, newGroup, viewConnections)
    }
}

@Composable
private fun ColumnScope.EmptyWorkspaceCard(
    page: WorkspacePage,
    state: JsonObject,
    text: UiText,
    heading: String,
    description: String,
    waiting: Boolean,
    ready: Boolean,
    setup: Boolean,
    open: (SetupDialog.ConnectionSource) -> Unit,
    newGroup: () -> Unit,
    viewConnections: () -> Unit,
) {
    WEmpty(
        if (waiting) "connections" else pageGlyph(page),
        heading,
        description,
        LocalSkinImages.current.image("empty"),
    ) {
        // Main action order: waiting always shows "continue". Otherwise "create copy group"
        // appears when ready, not in setup and not on Accounts. Any other case shows "add
        // connection".
        if (waiting) {
            WButton(text.tr("继续连接", "Continue connection"), viewConnections, style = WStyle.Filled, icon = "arrow", tag = "empty-continue")
        } else if (ready && !setup && page != WorkspacePage.Accounts) {
            WButton(text.tr("创建跟单组", "Create copy group"), newGroup, style = WStyle.Filled, icon = "add", tag = "empty-create-group")
        } else {
            // The click lambda is remembered with open and state as keys, so it is rebuilt only
            // when one of them changes. It reads the "brokers" rows from that state.
            WButton(
                text.tr("添加连接", "Add connection"),
                remember(open, state) { { open(SetupDialog.ConnectionSource(rows(state, "brokers"))) } },
                style = WStyle.Filled,
                icon = "add",
                tag = "empty-add-connection",
            )
        }
        // The link is hidden while waiting, because the main button already opens the connections
        // view then.
        if (!setup && !waiting) {
            WButton(text.tr("查看连接", "View connections"), viewConnections, style = WStyle.Text, icon = "arrow", tag = "empty-view-connections")
        }
    }
}

// Crops the skin's header band, anchored to the image's right edge, and scales it to fill the canvas.
private fun DrawScope.drawShellHeader(
    image: ImageBitmap,
    skin: Skin,
) {
    val top = (image.height * skin.headerBandTop).toInt()
    // Coercing to at least 1 keeps the scale division below from dividing by zero when the band
    // rounds down to nothing.
    val height = (image.height * skin.headerBandHeight).toInt().coerceAtLeast(1)
    // The larger ratio makes the band cover the canvas, cropping instead of leaving gaps. For
    // example, an 800x100 canvas with a 1000-wide image and a 50-tall band gives scale max(0.8, 2)
    // = 2. That takes a 400x50 source region starting at x=600.
    val scale = maxOf(size.width / image.width, size.height / height)
    val sourceWidth = (size.width / scale).toInt().coerceAtMost(image.width)
    val sourceHeight = (size.height / scale).toInt().coerceAtMost(height)
    drawImage(
        image,
        srcOffset = IntOffset(image.width - sourceWidth, top),
        srcSize = IntSize(sourceWidth, sourceHeight),
        dstOffset = IntOffset.Zero,
        dstSize = IntSize(size.width.toInt(), size.height.toInt()),
    )
}

private fun DrawScope.drawRightRule(color: Color) {
    // The half-pixel inset centres the stroke just inside the right edge, so the line is not
    // clipped off the canvas.
    val x = size.width - 0.5f
    drawLine(color, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
}

/**
 * Lays out the whole sidebar. pages decides which navigation rows exist, page marks the selected
 * one, and clicks are reported through navigate, toggle and openLink without changing any state
 * here.
 */
@Composable
fun ShellSidebar(
    pages: List<WorkspacePage>,
    page: WorkspacePage,
    collapsed: Boolean,
    version: String,
    text: UiText,
    navigate: (WorkspacePage) -> Unit,
    toggle: () -> Unit,
    openLink: (String) -> Unit,
) {
    val skin = LocalSkin.current
    val images = LocalSkinImages.current
    val wpf = LocalWpf.current
    Box(
        modifier = Modifier
            .width(if (collapsed) CollapsedSidebar else ExpandedSidebar)
            .fillMaxHeight()
            .background(wpf.b("SidebarBackground"))
            .rightRule(wpf.c("OutlineVariant"))
            .testTag("shell-sidebar"),
    ) {
        Column(
            Modifier.fillMaxSize().padding(start = if (collapsed) 8.dp else 14.dp, top = if (collapsed) 16.dp else 18.dp, end = (if (collapsed) 8.dp else 14.dp) + 1.dp, bottom = 12.dp),
        ) {
            Row(Modifier.padding(start = if (collapsed) 6.dp else 4.dp, bottom = if (collapsed) 18.dp else 24.dp), verticalAlignment = Alignment.CenterVertically) {
                // Without a skin logo, a 32 dp rounded block in PrimaryContainer stands in so the
                // header keeps its height and alignment.
                val logo = images.image("logo")
                if (logo != null) {
                    Image(logo, null, Modifier.size(36.dp), contentScale = ContentScale.Fit)
                } else {
                    Box(Modifier.size(32.dp).clip(RoundedCornerShape(wpf.corner(10.dp))).background(wpf.c("PrimaryContainer")))
                }
                // Brand title and subtitle appear only when expanded, because the collapsed width
                // leaves room for the logo alone.
                if (!collapsed) {
                    Column(Modifier.padding(start = 10.dp).weight(1f)) {
                        WText(skin.brand.title, 16, lineHeight = 21.sp, bold = true, modifier = Modifier.testTag("shell-brand"), maxLines = 2)
                        WText(text.tr(skin.brand.subtitleZh, skin.brand.subtitleEn), 10, "OnSurfaceVariant", maxLines = 1)
                    }
                }
            }
            // The link button appears only when the brand has a URL. Its tooltip always shows the
            // full URL, even when the label is shortened to the host.
            if (skin.brand.linkUrl.isNotEmpty()) {
                // Without a configured label, show the link's host.
                val linkLabel = skin.brand.linkLabel.ifEmpty { skin.brand.linkUrl.removePrefix("https://").substringBefore('/') }
                if (collapsed) {
                    // Collapsed, the link is an icon-only button centred under the logo. The
                    // negative y offset pulls it up into the header's bottom padding.
                    WButton(linkLabel, { openLink(skin.brand.linkUrl) }, Modifier.align(Alignment.CenterHorizontally).offset(y = (-8).dp).padding(bottom = 4.dp), WStyle.Icon, icon = "external", tag = "shell-brand-link", tooltip = skin.brand.linkUrl, contentPadding = PaddingValues(8.dp), height = 32.dp)
                } else {
                    WButton(linkLabel, { openLink(skin.brand.linkUrl) }, Modifier.padding(start = 4.dp).offset(y = (-12).dp), WStyle.Tonal, icon = "external", tag = "shell-brand-link", tooltip = skin.brand.linkUrl, fontSize = 12, contentPadding = PaddingValues(12.dp, 5.dp), height = 32.dp)
                }
                Spacer(Modifier.height(if (collapsed) 4.dp else 4.dp))
            }
            // One scroll state drives both the navigation column and the scrollbar, and its
            // maxValue tells whether the list overflows.
            val navScroll = rememberScrollState()
            Box(
                Modifier.weight(1f).fillMaxWidth(),
            ) {
                // Space for the scrollbar is reserved only when maxValue is above zero, that is,
                // when the rows are taller than the box. Otherwise only the 4 dp end padding is
                // applied.
                Column(Modifier.fillMaxSize().padding(end = 4.dp + if (navScroll.maxValue > 0) ScrollBarWidth else 0.dp).verticalScroll(navScroll)) {
                    // firstSection turns false only after a section with a visible page is drawn.
                    // If the first entry of ShellSections has no page in pages, the next shown
                    // section is treated as first: it gets no divider when collapsed and no top
                    // padding when expanded.
                    var firstSection = true
                    for ((zh, en, members) in ShellSections) {
                        // Rows follow the order of ShellSections, not of pages, and a page in
                        // pages that belongs to no section is never shown.
                        val visible = members.filter { it in pages }
                        if (visible.isEmpty()) continue
                        if (collapsed) {
                            // Collapsed mode has no room for section headings, so a 1 dp rule
                            // separates sections instead.
                            if (!firstSection) Box(Modifier.padding(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 8.dp).fillMaxWidth().height(1.dp).background(wpf.c("OutlineVariant")))
                        } else {
                            WText(text.tr(zh, en), 10, "OnSurfaceVariant", true, Modifier.padding(start = 12.dp, top = if (firstSection) 0.dp else 14.dp, bottom = 6.dp))
                        }
                        firstSection = false
                        for (item in visible) {
                            // The row is active when it equals the current page. A null from
                            // navIcon makes NavigationButton fall back to its vector icon.
                            NavigationButton(item, item == page, collapsed, text, images.navIcon(navIconKey(item))) { navigate(item) }
                        }
                    }
                }
                // The scrollbar overlays the right side of the box and uses the padding reserved
                // above for the column.
                PlatformVerticalScrollbar(navScroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
            // The mascot appears only in expanded mode. It sits below the navigation box, which
            // takes all the remaining height through its weight, so the mascot and footer stay
            // pinned at the bottom.
            if (!collapsed) {
                val mascot = images.image("mascot")
                if (mascot != null) {
                    Image(
                        mascot,
                        null,
                        Modifier.width(150.dp).align(Alignment.CenterHorizontally).padding(top = 10.dp, bottom = 6.dp).alpha(0.96f),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Row(Modifier.fillMaxWidth().padding(start = if (collapsed) 0.dp else 4.dp, top = 8.dp), horizontalArrangement = if (collapsed) Arrangement.Center else Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                if (!collapsed) {
                    Column(Modifier.weight(1f)) {
                        // The footer label depends on the string returned by desktopPlatform().
                        // Any value other than "windows" or "macos" gets the generic label.
                        val flavour = when (desktopPlatform()) {
                            "windows" -> text.tr("Windows 原生桌面", "Windows native desktop")
                            "macos" -> text.tr("macOS 原生桌面", "macOS native desktop")
                            else -> text.tr("原生桌面", "Native desktop")
                        }
                        WText(flavour, 11, "OnSurfaceVariant", maxLines = 1)
                        WText("v$version", 11, "OnSurfaceVariant", maxLines = 1)
                    }
                }
                // The button's text names the action it will perform, and the chevron points the
                // same way: right to expand, left to collapse.
                WButton(
                    if (collapsed) text.tr("展开侧边栏", "Expand sidebar") else text.tr("收起侧边栏", "Collapse sidebar"),
                    toggle,
                    Modifier.padding(end = 8.dp, bottom = 8.dp),
                    WStyle.Icon,
                    icon = if (collapsed) "chevron-right" else "chevron-left",
                    tag = "shell-sidebar-toggle",
                )
            }
        }
    }
}

@Composable
private fun NavigationButton(
    item: WorkspacePage,
    active: Boolean,
    collapsed: Boolean,
    text: UiText,
    picture: ImageBitmap?,
    onClick: () -> Unit,
) {
    val wpf = LocalWpf.current
    val name = text.tr(item.zh, item.en)

    // The button is kept in a composable lambda so the same content can be shown bare or inside
    // the tooltip without repeating it. Active items take the theme's NavActiveBackground and
    // NavActiveForeground values; inactive ones pass null for both colours.
    val body: @Composable () -> Unit = {
        WButton(
            name,
            onClick,
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
                .testTag("page-${item.name}")
                .semantics {
                    // Setting selected and contentDescription, together with the page-<enum name>
                    // test tag, lets UI tests and accessibility services find the current page by
                    // name.
                    selected = active
                    contentDescription = name
                },
            WStyle.Navigation,
            container = if (active) wpf.b("NavActiveBackground") else null,
            contentColor = if (active) wpf.c("NavActiveForeground") else null,
            contentPadding = if (collapsed) PaddingValues(vertical = 9.dp) else null,
            content = { color -> Row(Modifier.fillMaxWidth(), if (collapsed) Arrangement.Center else Arrangement.Start, Alignment.CenterVertically) {
                // Without md3 the role's own weight is used; with md3 it becomes Bold when active and
                // Medium otherwise.
                val role = wpf.role(13, if (active) FontWeight.SemiBold else FontWeight.Normal); val weight = if (!wpf.md3) role.weight else if (active) FontWeight.Bold else FontWeight.Medium
                WSkinIcon(picture, pageGlyph(item), 20.dp, null, color)
                // The name uses the role's size and tracking on a single line, 10 dp after the icon.
                if (!collapsed) Text(name, Modifier.padding(start = 10.dp), color, fontSize = role.size.sp, fontWeight = weight, letterSpacing = role.tracking, maxLines = 1)
            } },
        )
    }

    // The tooltip carries the page name only when the sidebar is collapsed, since the label is
    // hidden then.
    if (collapsed) {
        PlatformTooltip(name, body)
    } else {
        body()
    }
}
