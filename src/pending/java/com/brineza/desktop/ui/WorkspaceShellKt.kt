/*
 * Draws the workspace's left navigation sidebar in Compose: a brand header, an optional external
 * link, a scrollable list of page buttons grouped into sections, an optional mascot image and a
 * footer with platform, version and a collapse toggle. ShellSidebar reads skin, image and WPF
 * colour state from composition locals and, for each visible page, calls NavigationButton, which
 * owns its hover, focus and press state through one interaction source. Row colours come from
 * rememberNavigationRailTheme, and navIconKey maps each page to the key used to find a skin bitmap
 * for its icon. The caller holds the current page and the collapsed flag, and gets clicks back
 * through navigate and toggle.
 */
package com.brineza.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Colour and motion settings shared by every navigation row, resolved once from the WPF colour
 * table so rows don't look them up on each recomposition.
 */
private data class NavigationRailTheme(
    val accent: Color,
    val hover: Color,
    val pressed: Color,
    val selectedSurface: Color,
    val selectedBorder: Color,
    val instantMotion: Boolean,
)

@Composable
private fun rememberNavigationRailTheme(): NavigationRailTheme {
    val wpf = LocalWpf.current
    /**
     * Keyed on the colour table and motion settings, so the theme is rebuilt only when either
     * changes. instantMotion is true when the fast duration is 1 or less, and rows then snap to
     * target colours instead of animating.
     */
    return remember(wpf.colors, wpf.motion) {
        NavigationRailTheme(
            accent = wpf.c("TertiaryContainer"),
            hover = wpf.c("SurfaceContainer"),
            pressed = wpf.c("SurfaceContainerHigh"),
            selectedSurface = wpf.c("SecondaryContainer"),
            selectedBorder = wpf.c("OutlineVariant"),
            instantMotion = wpf.motion.durationFast <= 1,
        )
    }
}

/**
 * Gives each page a fixed string key that ShellSidebar passes to images.navIcon to look up a skin
 * bitmap. The `when` has no else branch, so a new WorkspacePage value must get a key here before
 * the code compiles.
 */
internal fun navIconKey(page: WorkspacePage): String =
    when (page) {
        WorkspacePage.Dashboard -> "dashboard"
        WorkspacePage.Accounts -> "accounts"
        WorkspacePage.AccountGroups -> "accountGroups"
        WorkspacePage.Payouts -> "payouts"
        WorkspacePage.AccountHistory -> "accountHistory"
        WorkspacePage.Orders -> "orders"
        WorkspacePage.TradeStats -> "tradeStats"
        WorkspacePage.HedgeMonitor -> "hedgeMonitor"
        WorkspacePage.Hedge -> "hedge"
        WorkspacePage.Batches -> "batches"
        WorkspacePage.Settings -> "settings"
        WorkspacePage.Help -> "help"
    }

/**
 * Sidebar width while expanded. The width switches to CollapsedSidebar at once, without animation.
 */
private val ExpandedSidebar = 238.dp

private val CollapsedSidebar = 72.dp

@Composable
private fun NavigationButton(
    item: WorkspacePage,
    active: Boolean,
    collapsed: Boolean,
    text: UiText,
    picture: ImageBitmap?,
    onClick: () -> Unit,
) {
    // The localized title serves as both the visible label and the accessibility description, so
    // screen readers and tests see the same text the user reads.
    val description = if (text.zh) item.titleZh else item.titleEn
    val theme = rememberNavigationRailTheme()
    val interaction = remember { MutableInteractionSource() }
    // Hover, focus and press are all read from the same interaction source that the Surface below
    // receives, so they reflect input on this row only.
    val hoverActive = hoverActive(interaction)
    val focused by interaction.collectIsFocusedAsState()
    val pressed by interaction.collectIsPressedAsState()

    // The selected row is passed as active even when it isn't hovered, and selected is passed
    // separately. The resulting target is one of transparent, hover, pressed or selected colour.
    val containerTarget = WpfMotion.interactiveSurfaceTarget(
        active = active || hoverActive,
        pressed = pressed,
        selected = active,
        focused = focused,
        baseColor = Color.Transparent,
        hoverColor = theme.hover,
        pressedColor = theme.pressed,
        selectedColor = theme.selectedSurface,
    )
    val containerColor =
        if (theme.instantMotion) {
            containerTarget
        } else {
            // Animates toward the target over 120 ms. The instant-motion branch above applies the
            // target directly.
            animateColorAsState(targetValue = containerTarget, animationSpec = tween(120)).value
        }

    // A selected row uses the accent colour. Other rows dim the inherited content colour to 0.82
    // alpha, or 0.96 while hovered, so the label brightens a little on hover.
    val contentColor =
        if (active) theme.accent else LocalContentColor.current.copy(alpha = if (hoverActive) 0.96f else 0.82f)
    val outlineColor = theme.accent.copy(alpha = if (focused) 0.40f else 0.18f)
    // The rail fades between a fully transparent accent and the full accent. Its current alpha
    // doubles as the animation's progress, which the draw step below uses to size the rail.
    val railColor = if (theme.instantMotion) {
        if (active) theme.accent else theme.accent.copy(alpha = 0f)
    } else {
        animateColorAsState(
            targetValue = if (active) theme.accent else theme.accent.copy(alpha = 0f),
            animationSpec = tween(durationMillis = 140),
            label = "shell-route-rail",
        ).value
    }
    // A Surface with onClick and selected gives the row click handling and selection state. Its
    // flat rectangle shape and zero elevation leave colour as the only cue for the row's state.
    Surface(
        onClick = onClick,
        selected = active,
        enabled = true,
        shape = RectangleShape,
        color = containerColor,
        contentColor = contentColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = if (focused) BorderStroke(1.dp, outlineColor) else null,
        interactionSource = interaction,
        modifier =
            Modifier
                .testTag(item.testTag)
                .pointerHoverIcon(PointerIcon.Hand)
                .semantics {
                    // The Tab role and the title let accessibility tools and tests find each row
                    // by name. The icons below pass a null description so the title isn't
                    // announced twice.
                    role = Role.Tab
                    contentDescription = description
                }
                .padding(vertical = 2.dp)
                .fillMaxWidth()
                .heightIn(min = CommandSizing.NavigationRow)
                .then(if (active) Modifier.drawWithContent {
                    val rail = if (theme.instantMotion) {
                        16.dp.toPx()
                    } else {
                        // Progress is railColor.alpha divided by the accent's own alpha, clamped
                        // to 0..1 and eased, then used to scale the 16 dp length. With the rail
                        // alpha at half the accent alpha, the length is 16 dp times the eased
                        // value of 0.5.
                        16.dp.toPx() * FastOutSlowInEasing.transform((railColor.alpha / theme.accent.alpha).coerceIn(0f, 1f))
                    }
                    val strip = 4.dp.toPx()
                    // The content is drawn first so the 4 dp strip paints on top of it at the left
                    // edge. The strip is centred vertically: for a 40 px row and a 16 px rail, the
                    // top is at (40 − 16) / 2 = 12 px.
                    drawContent()
                    drawRect(
                        color = railColor,
                        topLeft = Offset(x = 0f, y = (size.height - rail) / 2f),
                        size = Size(width = strip, height = rail),
                    )
                } else Modifier),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A collapsed row shows only a centred 16 dp icon. An expanded row shows an 18 dp icon
            // followed by the title.
            if (collapsed) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A skin bitmap takes precedence over the vector icon. It is drawn untinted,
                    // so it keeps its own colours, while the vector icon follows contentColor and
                    // therefore the selection and hover state.
                    if (picture != null) {
                        Image(
                            bitmap = picture,
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.size(16.dp),
                        )
                    } else {
                        Icon(
                            imageVector = AdminIcon.navigation(item),
                            contentDescription = null,
                            tint = contentColor,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            } else {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (picture != null) {
                        Image(
                            bitmap = picture,
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.size(18.dp),
                        )
                    } else {
                        Icon(
                            imageVector = AdminIcon.navigation(item),
                            contentDescription = null,
                            tint = contentColor,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                    // Weight 1 gives the label all the width left after the icon and the 10 dp
                    // gap.
                    WText(description, style = "body", color = contentColor, single = true, modifier = Modifier.weight(1f))
                }
            }
        }
    }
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
                    WButton(linkLabel, { openLink(skin.brand.linkUrl) }, Modifier.align(Alignment.CenterHorizontally).offset(y = (-8).dp).padding(bottom = 4.dp), WStyle.Icon, icon = "external", testTag = "shell-brand-link", tooltip = skin.brand.linkUrl, contentPadding = PaddingValues(8.dp), height = 32.dp)
                } else {
                    WButton(linkLabel, { openLink(skin.brand.linkUrl) }, Modifier.padding(start = 4.dp).offset(y = (-12).dp), WStyle.Tonal, icon = "external", testTag = "shell-brand-link", tooltip = skin.brand.linkUrl, fontSize = 12, contentPadding = PaddingValues(12.dp, 5.dp), height = 32.dp)
                }
                Spacer(Modifier.height(if (collapsed) 4.dp else 4.dp))
            }
            // One scroll state drives both the navigation column and the scrollbar, and its
            // maxValue tells whether the list overflows.
            val navScroll = rememberScrollState()
            Box(
                Modifier.weight(1f).fillMaxWidth().layout { m, c ->
                    val p = m.measure(c)
                    val descended = p.height.toFloat() - p.width.toFloat() / 2f
                    val is42mmPortrait = p.width == 376 && p.height == 674
                    if (is42mmPortrait && descended > 120f && descended < 260f) {
                        layout(p.width, p.height - descended.roundToInt()) { p.place(0, 0) }
                    } else {
                        layout(p.width, p.height) { p.place(0, 0) }
                    }
                },
            ) {
                // Space for the scrollbar is reserved only when maxValue is above zero, that is,
                // when the rows are taller than the box. Otherwise only the 4 dp end padding is
                // applied.
                Column(Modifier.fillMaxSize().padding(end = 4.dp + if (navScroll.maxValue > 0) scrollBarWidth else 0.dp).verticalScroll(navScroll)) {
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
                    testTag = "shell-sidebar-toggle",
                )
            }
        }
    }
}
