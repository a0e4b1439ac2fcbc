/*
 * Supplies the desktop workspace shell's sidebar navigation and its empty-state card, plus a
 * right-edge rule modifier. emptyPage and EmptyWorkspace read the same JSON state through rows and
 * flag: the first decides whether a page has no data yet, the second picks a title, body text and
 * buttons from how many accounts are online and whether any connection exists. ShellSidebar walks
 * the page list and renders one NavigationButton per page, marking the current one active and
 * loading its icon. NavigationButton builds its button once and shows it either bare or, when the
 * sidebar is collapsed, wrapped in a tooltip that carries the page name.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.rows
import kotlinx.serialization.json.JsonObject

/* Draws a vertical rule along the right edge of the element. */
fun Modifier.rightRule(
    color: Color,
): Modifier = drawBehind {
    val x = size.width - 0.5.dp.toPx()
    drawLine(color, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
}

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
    val liveAccounts = rows(state, "accounts").count { flag(it, "online") }
    val ready = liveAccounts >= 2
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
        // The label and action below use the same conditions in the same order, so each label
        // stays paired with its action.
        val primaryLabel = when {
            needsAuthentication -> text.tr("查看连接", "View connections")
            ready -> text.tr("新建跟单组", "New copy group")
            else -> text.tr("添加连接", "Add connection")
        }
        // The last branch must produce a lambda, so its outer braces form the branch and the inner
        // braces are the action that opens the broker setup dialog.
        val primaryAction = when {
            needsAuthentication -> viewConnections
            ready -> newGroup
            else -> { { open(SetupDialog.Broker) } }
        }
        val showConnection = onConnections && !needsAuthentication && ready
        val showGroup = (page == WorkspacePage.Manual || page == WorkspacePage.Groups || page == WorkspacePage.Board) && ready

        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Eyebrow(text.workspace)
                Text(title, fontSize = 23.sp, fontWeight = FontWeight.W700, color = WpfTheme.colors.textPrimary)
                Text(body, fontSize = 13.sp, lineHeight = 21.sp, color = WpfTheme.colors.textSecondary)
            }
            // Group pages show the Workspace product preview, connection and account pages the
            // Overview one, and any other page passes null.
            WProductMini(
                when (page) {
                    WorkspacePage.Manual, WorkspacePage.Groups, WorkspacePage.Board -> WProduct.Workspace
                    WorkspacePage.Overview, WorkspacePage.Connections, WorkspacePage.Accounts -> WProduct.Overview
                    else -> null
                },
                text,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                WPrimaryButton(primaryLabel, primaryAction, Modifier.widthIn(min = 140.dp))
                if (showConnection) {
                    WGhostButton(text.tr("添加连接", "Add connection"), { open(SetupDialog.Broker) }, Modifier.widthIn(min = 120.dp))
                }
                if (showGroup) {
                    WGhostButton(text.tr("新建跟单组", "New copy group"), newGroup, Modifier.widthIn(min = 120.dp))
                }
            }
        }
    }
}

@Composable
private fun ShellSidebar(
    pages: List<WorkspacePage>,
    page: WorkspacePage,
    collapsed: Boolean,
    version: String,
    text: UiText,
    navigate: (WorkspacePage) -> Unit,
    toggle: () -> Unit,
    openLink: (String) -> Unit,
) {
    // Because the wider content is placed at 0,0, the extra 4dp spills past the right edge. At
    // density 1 with 240px available, children are measured at 244px while the column reports
    // 240px.
    Column(
        Modifier.layout { measurable, constraints ->
            /* Measure the content 4dp wider than the available width while
               reporting only the available width to the parent. */
            val width = constraints.maxWidth + 4.dp.roundToPx()
            val placeable = measurable.measure(constraints.copy(minWidth = width, maxWidth = width))
            layout(constraints.maxWidth, placeable.height) {
                placeable.place(0, 0)
            }
        },
    ) {
        // A page is active only when it equals the current page, and its icon is loaded with that
        // active state so the bitmap can differ between the two.
        pages.forEach { item ->
            val active = page == item
            NavigationButton(item, active, collapsed, text, loadNavIcon(item, active), { navigate(item) })
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NavigationButton(
    item: WorkspacePage,
    active: Boolean,
    collapsed: Boolean,
    text: UiText,
    picture: ImageBitmap?,
    onClick: () -> Unit,
) {
    val wpf = WpfTheme.current
    val name = item.navLabel(text)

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
            containerColor = if (active) wpf.b("NavActiveBackground") else null,
            contentColor = if (active) wpf.c("NavActiveForeground") else null,
            contentPadding = if (collapsed) PaddingValues(vertical = 9.dp) else null,
            content = {
                if (collapsed) {
                    // In the collapsed form, the icon is centred across the full button width and
                    // no text is placed in the content slot.
                    Box(Modifier.fillMaxWidth()) {
                        if (picture != null) {
                            Image(
                                picture,
                                contentDescription = null,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .size(WIcon.Nav),
                            )
                        } else {
                            // With no bitmap, navGlyph is drawn inside a clipped box of icon size.
                            // It uses accentBright when active and the secondary text colour
                            // otherwise, so the glyph cannot draw past that box.
                            Box(
                                Modifier
                                    .align(Alignment.Center)
                                    .size(WIcon.Nav)
                                    .clipToBounds(),
                            ) {
                                Box(Modifier.fillMaxSize()) { navGlyph(item, if (active) WpfColors.accentBright else WpfTheme.colors.textSecondary) }
                            }
                        }
                    }
                } else {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // In the expanded form the icon sits in a fixed-size box at the start of
                        // the row, and navGlyph fills that box when there is no bitmap.
                        Box(Modifier.size(WIcon.Nav)) {
                            if (picture != null) {
                                Image(
                                    picture,
                                    contentDescription = null,
                                    modifier = Modifier.size(WIcon.Nav),
                                )
                            } else {
                                Box(Modifier.fillMaxSize()) { navGlyph(item, if (active) WpfColors.accentBright else WpfTheme.colors.textSecondary) }
                            }
                        }
                        Text(name, modifier = Modifier.padding(start = 10.dp))
                    }
                }
            },
        )
    }

    // The tooltip appears only when the sidebar is collapsed and sits below the button with a 10dp
    // gap.
    if (collapsed) {
        TooltipBox(
            positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below, 10.dp),
            tooltip = { PlainTooltip { Text(name, fontSize = 12.sp) } },
            state = rememberTooltipState(),
        ) { body() }
    } else {
        body()
    }
}

/**
 * A page's title is always the same string as its navigation label.
 */
fun WorkspacePage.pageTitle(text: UiText): String = navLabel(text)
