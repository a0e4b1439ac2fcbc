/*
 * The control kit every page draws with: W-prefixed composables that take their colours, brushes,
 * corners, heights and text roles from the WpfTheme in LocalWpf, which DesktopTheme provides.
 * Colours are named by palette keys ("OnSurface", "Primary", "SuccessContainer", …), so a skin
 * restyles every control. Icons are named by string keys mapped onto Material icon vectors; an
 * unknown key draws nothing. Every control is driven from outside: the caller passes the value and
 * gets changes through a callback. A tag, where given, becomes the control's test tag.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.Webhook
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.Skin

/**
 * The current kit theme. Without a provider it is the default skin's dark theme, so a control
 * drawn outside DesktopTheme still finds every key it reads.
 */
val LocalWpf = staticCompositionLocalOf { wpfTheme(Skin(), true, false) }

/** The icon keys the pages name, each on a Material icon. */
private val WpfIcons: Map<String, ImageVector> by lazy {
    // The map is built on first lookup, not at startup. Keys are matched exactly, so "Arrow" or
    // "arrow " find nothing and draw an empty space. Two keys may share a vector: "activity" and
    // "log" both draw Article.
    mapOf(
        "accounts" to Icons.Outlined.AccountCircle,
        "activity" to Icons.AutoMirrored.Outlined.Article,
        "add" to Icons.Outlined.Add,
        "alert" to Icons.Outlined.WarningAmber,
        "alerts" to Icons.Outlined.NotificationsActive,
        "arrow" to Icons.AutoMirrored.Outlined.ArrowForward,
        "arrow-down" to Icons.Outlined.ArrowDownward,
        "arrow-up" to Icons.Outlined.ArrowUpward,
        "bell" to Icons.Outlined.Notifications,
        "board" to Icons.Outlined.TableChart,
        "calendar" to Icons.Outlined.CalendarMonth,
        "chevron-down" to Icons.Outlined.ExpandMore,
        "chevron-left" to Icons.Outlined.ChevronLeft,
        "chevron-right" to Icons.Outlined.ChevronRight,
        "chevron-up" to Icons.Outlined.ExpandLess,
        "close" to Icons.Outlined.Close,
        "code" to Icons.Outlined.Code,
        "connections" to Icons.Outlined.Link,
        "delete" to Icons.Outlined.Delete,
        "download" to Icons.Outlined.Download,
        "edit" to Icons.Outlined.Edit,
        "emergency" to Icons.Outlined.StopCircle,
        "external" to Icons.AutoMirrored.Outlined.OpenInNew,
        "eye" to Icons.Outlined.Visibility,
        "groups" to Icons.Outlined.Groups,
        "help" to Icons.AutoMirrored.Outlined.HelpOutline,
        "info" to Icons.Outlined.Info,
        "issues" to Icons.Outlined.ReportProblem,
        "language" to Icons.Outlined.Language,
        "lock" to Icons.Outlined.Lock,
        "log" to Icons.AutoMirrored.Outlined.Article,
        "login" to Icons.AutoMirrored.Outlined.Login,
        "logout" to Icons.AutoMirrored.Outlined.Logout,
        "moon" to Icons.Outlined.DarkMode,
        "overview" to Icons.Outlined.Dashboard,
        "palette" to Icons.Outlined.Palette,
        "play" to Icons.Outlined.PlayArrow,
        "refresh" to Icons.Outlined.Refresh,
        "running" to Icons.Outlined.PlayCircle,
        "search" to Icons.Outlined.Search,
        "settings" to Icons.Outlined.Settings,
        "shield" to Icons.Outlined.Shield,
        "stop" to Icons.Outlined.Stop,
        "sun" to Icons.Outlined.LightMode,
        "trade" to Icons.Outlined.SwapVert,
        "unlock" to Icons.Outlined.LockOpen,
        "wallet" to Icons.Outlined.AccountBalanceWallet,
        "webhook" to Icons.Outlined.Webhook,
    )
}

/** The vector for an icon key, or null for a key the kit does not know. */
fun wpfIcon(name: String): ImageVector? = WpfIcons[name]

/**
 * Text in the theme's role for [size]: the role gives the line height (unless [lineHeight] is
 * given) and the tracking, [bold] asks for the semi-bold weight, and [color] is a palette key.
 * Text cut by [maxLines] ends with an ellipsis.
 */
@Composable
fun WText(
    text: String,
    size: Int = 14,
    color: String = "OnSurface",
    bold: Boolean = false,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    softWrap: Boolean = true,
) {
    // The theme is read once per call, and every colour and type value below comes from it, so a
    // skin change restyles the text on recomposition.
    val wpf = LocalWpf.current
    // bold picks SemiBold, otherwise Normal. The role returned for that size and weight supplies
    // the size, weight, tracking and default line height used below.
    val role = wpf.role(size, if (bold) FontWeight.SemiBold else FontWeight.Normal)
    // An explicit lineHeight wins over the role's line. The ellipsis only appears when text is
    // actually cut, either by maxLines or by a single unwrapped line (softWrap false) running past
    // the width.
    Text(
        text,
        modifier,
        color = wpf.c(color),
        fontSize = role.size.sp,
        fontWeight = role.weight,
        letterSpacing = role.tracking,
        lineHeight = if (lineHeight.isSpecified) lineHeight else role.line.sp,
        textAlign = textAlign,
        maxLines = maxLines,
        softWrap = softWrap,
        overflow = TextOverflow.Ellipsis,
    )
}

/** The icon named [name] in the palette colour [color]; an unknown name leaves the space empty. */
@Composable
fun WIcon(name: String, size: Dp = 16.dp, color: String = "OnSurface", modifier: Modifier = Modifier) {
    // The palette key is resolved to a Color here, so the private drawer below only ever deals
    // with concrete colours.
    KitIcon(name, size, LocalWpf.current.c(color), modifier)
}

/**
 * The shared icon drawer behind WIcon, WSkinIcon and WButton. An unknown key draws a blank Box of
 * the same size, so rows keep their layout. Icons get no content description; a caller that needs
 * a spoken name sets it on the surrounding control, as WButton does.
 */
@Composable
private fun KitIcon(name: String, size: Dp, tint: Color, modifier: Modifier = Modifier) {
    val vector = wpfIcon(name)
    // The modifier is sized in both branches, so a missing icon still reserves size × size.
    if (vector == null) Box(modifier.size(size)) else Icon(vector, null, modifier.size(size), tint = tint)
}

/**
 * A skin's picture when it has one, drawn as it is; otherwise the icon [glyph] in [color], or in
 * the palette colour [tint] when no colour is given.
 */
@Composable
fun WSkinIcon(bitmap: ImageBitmap?, glyph: String, size: Dp, tint: String? = "OnSurface", color: Color? = null) {
    // The bitmap is drawn untinted at the given size. Without it, colour precedence is color, then
    // the palette key tint, then "OnSurface". For example, tint = null and color = null give an
    // OnSurface glyph.
    if (bitmap != null) Image(bitmap, null, Modifier.size(size))
    else KitIcon(glyph, size, color ?: LocalWpf.current.c(tint ?: "OnSurface"))
}

/**
 * A button in one of the kit's styles. [WStyle.Icon] shows only the icon and gives [text] as its
 * tooltip and description. [content], when given, replaces the icon and label and receives the
 * foreground colour. The colour overrides ([container], [contentColor], [outline]) and the size
 * overrides fall back to the style's own values.
 */
@Composable
fun WButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: WStyle = WStyle.Default,
    icon: String? = null,
    enabled: Boolean = true,
    tag: String? = null,
    tooltip: String? = null,
    fontSize: Int? = null,
    contentPadding: PaddingValues? = null,
    height: Dp? = null,
    minWidth: Dp? = null,
    minHeight: Dp? = null,
    iconSize: Dp? = null,
    container: Brush? = null,
    contentColor: Color? = null,
    outline: Color? = null,
    content: (@Composable RowScope.(Color) -> Unit)? = null,
) {
    val wpf = LocalWpf.current
    // One remembered interaction source is shared by hoverable and clickable, so the hover state
    // survives recomposition. Recreating it would drop hover on every redraw.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Text, Icon and Navigation styles use this transparent brush, so only their hover wash and
    // text show.
    val none = SolidColor(Color.Transparent)
    // Fill, foreground and border per style, each from its palette key.
    val (fill, foreground, border) = when (style) {
        // Default has its own background and border keys but draws its label in Primary rather
        // than a button-specific foreground.
        WStyle.Default -> Triple(wpf.b("ButtonDefaultBackground"), wpf.c("Primary"), wpf.c("ButtonDefaultBorder"))
        WStyle.Filled -> Triple(wpf.b("ButtonPrimaryBackground"), wpf.c("ButtonPrimaryForeground"), wpf.c("ButtonPrimaryBorder"))
        WStyle.Accent -> Triple(wpf.b("ButtonAccentBackground"), wpf.c("ButtonAccentForeground"), wpf.c("ButtonAccentBorder"))
        WStyle.Tonal -> Triple(wpf.b("ButtonTonalBackground"), wpf.c("ButtonTonalForeground"), wpf.c("ButtonTonalBorder"))
        WStyle.Danger -> Triple(wpf.b("ButtonDangerBackground"), wpf.c("ButtonDangerForeground"), wpf.c("ButtonDangerBorder"))
        // Chip is the one bordered-looking style with no border; it also takes chipRadius instead
        // of buttonRadius.
        WStyle.Chip -> Triple(wpf.b("SecondaryContainer"), wpf.c("OnSecondaryContainer"), Color.Transparent)
        WStyle.Text -> Triple(none, wpf.c("Primary"), Color.Transparent)
        // Icon and Navigation share colours; they differ only in min width, padding and
        // arrangement below.
        WStyle.Icon, WStyle.Navigation -> Triple(none, wpf.c("OnSurfaceVariant"), Color.Transparent)
    }
    // When disabled, contentColor is ignored and everything uses disabledContent. The resulting
    // tint colours the label, the icon, the hover wash and the value passed to content.
    val tint = if (enabled) contentColor ?: foreground else wpf.disabledContent
    val shape = RoundedCornerShape(wpf.corner(if (style == WStyle.Chip) wpf.chipRadius else wpf.buttonRadius))
    // Used as the fixed height and, for Icon style, as the minimum width, which makes an icon
    // button square at controlHeight.
    val tall = height ?: wpf.controlHeight
    // iconOnly needs all three conditions. An Icon-style button with no icon still shows its text
    // label, and one with custom content gets no automatic tooltip or description.
    val iconOnly = style == WStyle.Icon && content == null && icon != null
    // Labels default to the 14 sp role in Medium weight; fontSize only changes which role is
    // picked.
    val role = wpf.role(fontSize ?: 14, FontWeight.Medium)
    // The row is built as a lambda so it can be handed to PlatformTooltip or called directly. In
    // the modifier chain, a minHeight replaces the fixed height with a floor. The default min
    // width is tall for Icon, 0 for Text and 64 dp otherwise. clip comes before both backgrounds
    // so the fill and the hover wash follow the rounded shape. A disabled fill is drawn at
    // Md3.DisabledContainer alpha and loses its border. The wash is the tint at 8% alpha only
    // while hovered and enabled, and indication is null, so this wash is the only press or hover
    // feedback. Padding comes last, so it insets the content inside the drawn box.
    val body: @Composable () -> Unit = {
        Row(
            modifier
                .then(if (minHeight != null) Modifier.heightIn(min = minHeight) else Modifier.height(tall))
                .defaultMinSize(minWidth = minWidth ?: if (style == WStyle.Icon) tall else if (style == WStyle.Text) 0.dp else 64.dp)
                .clip(shape)
                .background(container ?: fill, alpha = if (enabled) 1f else Md3.DisabledContainer)
                .border(1.dp, if (enabled) outline ?: border else Color.Transparent, shape)
                .background(tint.copy(alpha = if (hovered && enabled) 0.08f else 0f))
                .hoverable(interaction, enabled)
                .clickable(interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
                .semantics { if (iconOnly) contentDescription = text }
                .then(if (tag != null) Modifier.testTag(tag) else Modifier)
                .padding(contentPadding ?: if (style == WStyle.Icon) PaddingValues(6.dp) else PaddingValues(horizontal = 16.dp)),
            horizontalArrangement = if (style == WStyle.Navigation) Arrangement.Start else Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Custom content replaces both icon and label and receives the resolved tint, so it
            // can match the disabled colour.
            if (content != null) content(tint)
            else {
                // Default icon sizes are 20 dp for Icon style and 18 dp otherwise; iconSize
                // overrides both.
                if (icon != null) KitIcon(icon, iconSize ?: if (style == WStyle.Icon) 20.dp else 18.dp, tint)
                if (!iconOnly) {
                    // The 8 dp gap is added only when an icon precedes the label.
                    if (icon != null) Spacer(Modifier.width(8.dp))
                    // The label is forced to one line and ellipsized, so a long text never grows
                    // the button's height.
                    Text(text, color = tint, fontSize = role.size.sp, fontWeight = role.weight, letterSpacing = role.tracking, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
    // An explicit tooltip wins. Icon-only buttons fall back to text, so they always have one, for
    // example icon = "delete", text = "Remove" shows "Remove".
    if (tooltip != null || iconOnly) PlatformTooltip(tooltip ?: text, body) else body()
}

/** A card on the theme's card brush and border; [surface] false leaves only the layout. */
@Composable
fun WCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    surface: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val wpf = LocalWpf.current
    // The card corner comes from the theme's cardRadius, converted through wpf.corner like every
    // other control's radius.
    val shape = RoundedCornerShape(wpf.corner(wpf.cardRadius))
    // Clip, background and border are applied before the padding, so the padding lies inside the
    // border. With surface false only the caller's modifier and padding remain.
    Column(
        modifier
            .then(
                if (surface) Modifier.clip(shape).background(wpf.b("CardBackground")).border(1.dp, wpf.c("CardBorder"), shape)
                else Modifier
            )
            .padding(contentPadding),
        content = content,
    )
}

/** A caption above its control. */
@Composable
fun WLabel(label: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The 12 dp bottom padding spaces stacked fields without the caller adding spacers.
    Column(modifier.padding(bottom = 12.dp)) {
        // An empty label skips the caption and its 6 dp gap, leaving just the control and bottom
        // spacing.
        if (label.isNotEmpty()) WText(label, 12, "OnSurfaceVariant", modifier = Modifier.padding(bottom = 6.dp))
        content()
    }
}

/** A settings field: its caption above its control, like [WLabel]. */
@Composable
fun WFormField(label: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Identical to WLabel; it exists so settings pages can use their own name for the same layout.
    WLabel(label, modifier, content)
}

/**
 * A one-line (or, with [singleLine] false, wrapping) text box. [label] is its accessible name,
 * [placeholder] shows while it is empty, [secret] hides what is typed, and [trailing] sits at its
 * end edge.
 */
@Composable
fun WTextBox(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tag: String? = null,
    label: String? = null,
    placeholder: String? = null,
    tooltip: String? = null,
    textAlign: TextAlign? = null,
    contentPadding: PaddingValues? = null,
    secret: Boolean = false,
    singleLine: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The public box never has a leading slot; only WSearch supplies one through the private
    // function.
    KitTextBox(value, onValueChange, modifier, enabled, tag, label, placeholder, tooltip, textAlign, contentPadding, secret, singleLine, null, trailing)
}

/**
 * The shared implementation for WTextBox and WSearch, taking every option positionally.
 */
@Composable
private fun KitTextBox(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    tag: String?,
    label: String?,
    placeholder: String?,
    tooltip: String?,
    textAlign: TextAlign?,
    contentPadding: PaddingValues?,
    secret: Boolean,
    singleLine: Boolean,
    leading: (@Composable () -> Unit)?,
    trailing: (@Composable () -> Unit)?,
) {
    val wpf = LocalWpf.current
    val interaction = remember { MutableInteractionSource() }
    // Focus is collected from the same source handed to BasicTextField, so the border reacts as
    // soon as the field gains or loses focus.
    val focused by interaction.collectIsFocusedAsState()
    // Text boxes, combos and text areas all use inputRadius, so they share a corner shape.
    val shape = RoundedCornerShape(wpf.corner(wpf.inputRadius))
    // A single-line box has exactly controlHeight; a wrapping box starts there and grows with its
    // lines. Border colour precedence is disabled, then focused Primary, then FieldBorder, and the
    // width goes from 1 dp to 2 dp when focused. The label becomes the content description. Text
    // is a fixed 14 sp rather than a theme role, and a secret value is masked only on screen;
    // onValueChange still receives the real text.
    val field: @Composable () -> Unit = {
        BasicTextField(
            value,
            onValueChange,
            modifier
                .then(if (singleLine) Modifier.height(wpf.controlHeight) else Modifier.heightIn(min = wpf.controlHeight))
                .background(wpf.c("FieldBackground"), shape)
                .border(if (focused) 2.dp else 1.dp, if (!enabled) wpf.disabledContent else if (focused) wpf.c("Primary") else wpf.c("FieldBorder"), shape)
                .semantics { if (label != null) contentDescription = label }
                .then(if (tag != null) Modifier.testTag(tag) else Modifier),
            enabled = enabled,
            textStyle = TextStyle(if (enabled) wpf.c("OnSurface") else wpf.disabledContent, 14.sp, textAlign = textAlign ?: TextAlign.Unspecified),
            singleLine = singleLine,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            interactionSource = interaction,
            cursorBrush = SolidColor(wpf.c("Primary")),
            decorationBox = { inner ->
                Row(
                    Modifier.padding(contentPadding ?: PaddingValues(horizontal = 12.dp, vertical = 8.dp)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The leading slot is followed by an 8 dp gap only when it exists.
                    if (leading != null) {
                        leading()
                        Spacer(Modifier.width(8.dp))
                    }
                    // The weighted Box takes all width left over by leading and trailing, so the
                    // trailing slot sits at the end edge.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn before inner(), underneath the editable text,
                        // and only while value is empty. It is removed on the first keystroke
                        // because the caller passes back the new value.
                        if (value.isEmpty() && placeholder != null) WText(placeholder, 14, "OnSurfaceVariant", maxLines = 1, modifier = Modifier.fillMaxWidth(), textAlign = textAlign)
                        inner()
                    }
                    // Nothing is drawn when there is no trailing slot.
                    trailing?.invoke()
                }
            },
        )
    }
    // The tooltip wraps the whole field, decoration included.
    if (tooltip != null) PlatformTooltip(tooltip, field) else field()
}

/** Read-only text in a bordered, scrolling and selectable area at least [rows] lines tall. */
@Composable
fun WTextArea(
    value: String,
    modifier: Modifier = Modifier,
    rows: Int = 0,
    contentPadding: PaddingValues = PaddingValues(12.dp),
    tag: String? = null,
) {
    val wpf = LocalWpf.current
    val shape = RoundedCornerShape(wpf.corner(wpf.inputRadius))
    // The scroll state is shared by the scrolling column and the scrollbar, so the bar tracks the
    // content.
    val scroll = rememberScrollState()
    // The minimum height is rows times the line height of the 13-size role, in dp. With rows = 4
    // the floor is 4 × wpfLineHeight(13) dp. The default of 0 sets no floor.
    Box(
        modifier
            .heightIn(min = (rows * wpfLineHeight(13)).dp)
            .background(wpf.c("FieldBackground"), shape)
            .border(1.dp, wpf.c("FieldBorder"), shape),
    ) {
        // The extra end padding of ScrollBarWidth keeps text from running under the scrollbar.
        // SelectionContainer lets the text be selected and copied, not edited.
        SelectionContainer(Modifier.verticalScroll(scroll).padding(contentPadding).padding(end = ScrollBarWidth)) {
            // The tag sits on the text itself, not on the bordered box, so a test finds the shown
            // value.
            WText(value, 13, modifier = Modifier.fillMaxWidth().then(if (tag != null) Modifier.testTag(tag) else Modifier))
        }
        // The scrollbar is aligned to the end edge over the full height, on top of the scrolling
        // content.
        PlatformVerticalScrollbar(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/** A search box: a magnifier before the query and [placeholder] while it is empty. */
@Composable
fun WSearch(placeholder: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // The placeholder doubles as the accessible label. The box is always enabled, single-line and
    // unmasked, with no tag, tooltip or trailing slot, and at least 200 dp wide.
    KitTextBox(
        value, onValueChange, modifier.widthIn(min = 200.dp), true, null, placeholder, placeholder, null, null, null, false, true,
        leading = { WIcon("search", 16.dp, "OnSurfaceVariant") },
        trailing = null,
    )
}

/** A check box with its label; the whole row toggles. */
@Composable
fun WCheckBox(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tag: String? = null,
) {
    val wpf = LocalWpf.current
    // The whole row is toggleable, so clicking the label flips the value too. The label is the
    // row's spoken name.
    Row(
        modifier
            .toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
            .semantics { contentDescription = label }
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null, so the checkbox only draws and the row handles every click.
        // Handing it the callback as well would give the box its own click handling alongside the
        // row's.
        Checkbox(
            checked,
            null,
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = wpf.c("Primary"),
                uncheckedColor = wpf.c("Outline"),
                checkmarkColor = wpf.c("OnPrimary"),
                disabledCheckedColor = wpf.disabledContent,
                disabledUncheckedColor = wpf.disabledContent,
            ),
        )
        // A disabled label dims to OnSurfaceVariant; an empty label draws no text or padding.
        if (label.isNotEmpty()) WText(label, 14, if (enabled) "OnSurface" else "OnSurfaceVariant", modifier = Modifier.padding(start = 4.dp))
    }
}

/** A switch; [label] is its accessible name, since the row beside it shows the visible one. */
@Composable
fun WSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tag: String? = null,
    label: String? = null,
) {
    val wpf = LocalWpf.current
    // Only enabled colours are themed here; the disabled look is left to SwitchDefaults.
    Switch(
        checked,
        onCheckedChange,
        modifier
            .semantics { if (label != null) contentDescription = label }
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = wpf.c("OnPrimary"),
            checkedTrackColor = wpf.c("Primary"),
            uncheckedThumbColor = wpf.c("Outline"),
            uncheckedTrackColor = wpf.c("SurfaceHighest"),
            uncheckedBorderColor = wpf.c("Outline"),
        ),
    )
}

/** A label with a switch at its end. */
@Composable
fun WSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tag: String? = null,
) {
    // The label's weight of 1 pushes the switch to the end edge, and the 12 dp end padding keeps
    // long labels off it.
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        WText(label, 14, if (enabled) "OnSurface" else "OnSurfaceVariant", modifier = Modifier.weight(1f).padding(end = 12.dp))
        // The visible label is also passed as the switch's accessible name.
        WSwitch(checked, onCheckedChange, enabled = enabled, tag = tag, label = label)
    }
}

/**
 * A drop-down choice: the box shows the chosen label and opens a menu of [choices]. Each menu row
 * is tagged "tag:key". A [minWidth] of 0 leaves the width to the modifier.
 */
@Composable
fun WCombo(
    value: String,
    choices: List<Choice>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tag: String? = null,
    label: String? = null,
    minWidth: Dp = 0.dp,
) {
    val wpf = LocalWpf.current
    // The open flag is local. It becomes true on click and false on dismiss or on picking a row.
    var open by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(wpf.corner(wpf.inputRadius))
    // minWidth is a floor on top of the caller's modifier; the inner row fills whatever width
    // results.
    Box(modifier.widthIn(min = minWidth)) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(wpf.controlHeight)
                .clip(shape)
                .background(wpf.c("FieldBackground"))
                .border(1.dp, if (enabled) wpf.c("FieldBorder") else wpf.disabledContent, shape)
                .clickable(enabled = enabled, role = Role.DropdownList) { open = true }
                .semantics { if (label != null) contentDescription = label }
                .then(if (tag != null) Modifier.testTag(tag) else Modifier)
                .padding(start = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The shown text is the label of the first choice whose key matches. A value not in
            // choices shows the raw value, for example value "eu" with no "eu" key shows "eu".
            // With duplicate keys, the first one's label wins.
            val chosen = choices.firstOrNull { it.key == value }?.label ?: value
            // The label takes the free width and is cut with an ellipsis, leaving the chevron
            // visible.
            WText(chosen, 14, if (enabled) "OnSurface" else "OnSurfaceVariant", maxLines = 1, modifier = Modifier.weight(1f))
            WIcon("chevron-down", 18.dp, if (enabled) "OnSurfaceVariant" else "Outline")
        }
        // The menu is a child of the Box, so it opens from the combo's position and closes on
        // outside click.
        DropdownMenu(open, { open = false }, containerColor = wpf.c("MenuBackground")) {
            choices.forEach { choice ->
                val selected = choice.key == value
                // The menu closes before onSelect runs, so a callback that changes value sees the
                // menu already shut. Picking the current choice still calls onSelect.
                DropdownMenuItem(
                    text = { WText(choice.label, 14, if (selected) "MenuSelectedForeground" else "OnSurface") },
                    onClick = {
                        open = false
                        onSelect(choice.key)
                    },
                    modifier = Modifier
                        .background(if (selected) wpf.c("MenuSelected") else Color.Transparent)
                        .then(if (tag != null) Modifier.testTag("$tag:${choice.key}") else Modifier),
                )
            }
        }
    }
}

/** A row of segments, one per choice, the chosen one filled. */
@Composable
fun WSegmentedControl(
    value: String,
    choices: List<Choice>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp? = null,
) {
    val wpf = LocalWpf.current
    val shape = RoundedCornerShape(wpf.corner(wpf.buttonRadius))
    // The outline and clip wrap all segments, so only the outer corners are rounded.
    Row(
        modifier
            .height(height ?: wpf.controlHeight)
            .clip(shape)
            .border(1.dp, if (enabled) wpf.c("Outline") else wpf.disabledContent, shape),
    ) {
        // Every segment after the first gets a 0.5 dp border on all its sides, which draws the
        // dividers; the first relies on the row's outline.
        choices.forEachIndexed { index, choice ->
            val selected = choice.key == value
            // Clicking a segment calls onSelect even when it is already selected; the fill changes
            // only once the caller passes the new value back.
            Box(
                Modifier
                    .fillMaxHeight()
                    .background(if (selected) wpf.c("SecondaryContainer") else Color.Transparent)
                    .then(if (index > 0) Modifier.border(0.5.dp, wpf.c("Outline")) else Modifier)
                    .selectable(selected, enabled = enabled, role = Role.RadioButton) { onSelect(choice.key) }
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A disabled control dims every label to Outline, whether selected or not;
                // otherwise the selected label is bold on SecondaryContainer.
                WText(choice.label, 13, if (!enabled) "Outline" else if (selected) "OnSecondaryContainer" else "OnSurface", bold = selected, maxLines = 1)
            }
        }
    }
}

/** Tabs from (key, label) pairs, the chosen one underlined; each tab is tagged "tag:key". */
@Composable
fun WTabs(tabs: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit, tag: String? = null) {
    val wpf = LocalWpf.current
    // A bottom rule in OutlineVariant runs under the whole tab row; the chosen tab's bar sits
    // above it.
    Row(
        Modifier.fillMaxWidth().bottomRule(wpf.c("OutlineVariant")).then(if (tag != null) Modifier.testTag(tag) else Modifier),
    ) {
        tabs.forEach { (key, label) ->
            val chosen = key == selected
            // Max intrinsic width makes each tab as wide as its padded label, so the indicator
            // below fills exactly that width. Tabs are always enabled.
            Column(
                Modifier
                    .width(IntrinsicSize.Max)
                    .selectable(chosen, role = Role.Tab) { onSelect(key) }
                    .then(if (tag != null) Modifier.testTag("$tag:$key") else Modifier)
                    .padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                WText(label, 14, if (chosen) "Primary" else "OnSurfaceVariant", bold = chosen, maxLines = 1, modifier = Modifier.padding(horizontal = 16.dp))
                // The 3 dp bar is drawn on every tab but is transparent unless chosen, so all tabs
                // keep the same height. It is at least 24 dp wide for very short labels.
                Box(Modifier.padding(top = 8.dp).height(3.dp).widthIn(min = 24.dp).fillMaxWidth().background(if (chosen) wpf.c("Primary") else Color.Transparent))
            }
        }
    }
}

/** A settings card: the icon and title, then its rows. */
@Composable
fun WSettingsCard(icon: String, title: String, content: @Composable ColumnScope.() -> Unit) {
    // Full width with 16 dp below, so consecutive settings cards stack evenly.
    WCard(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Row(Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon is always Primary at 20 dp; an unknown key leaves a blank 20 dp space
            // before the title.
            WIcon(icon, 20.dp, "Primary", Modifier.padding(end = 10.dp))
            WText(title, 16, bold = true)
        }
        content()
    }
}

/** A settings row: the title and its hint at the start, the control at the end. */
@Composable
fun WSettingRow(title: String, hint: String = "", content: @Composable () -> Unit) {
    // The text column takes all free width, so the control sits at the end edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 16.dp)) {
            WText(title, 14)
            // An empty hint draws nothing, leaving a one-line row.
            if (hint.isNotEmpty()) WText(hint, 12, "OnSurfaceVariant", modifier = Modifier.padding(top = 2.dp))
        }
        content()
    }
}

/** An empty state: the skin's picture or the [glyph], the heading, the description and actions. */
@Composable
fun WEmpty(glyph: String, heading: String, description: String, picture: ImageBitmap?, actions: @Composable RowScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A skin picture is drawn at 160 dp; without one the glyph is drawn at 40 dp in Primary.
        WSkinIcon(picture, glyph, if (picture != null) 160.dp else 40.dp, "Primary")
        WText(heading, 18, bold = true, modifier = Modifier.padding(top = 16.dp, bottom = 6.dp), textAlign = TextAlign.Center)
        // The description is capped at 460 dp and centred, so long text wraps into a narrow block
        // instead of spanning the page.
        WText(description, 13, "OnSurfaceVariant", modifier = Modifier.widthIn(max = 460.dp).padding(bottom = 16.dp), textAlign = TextAlign.Center)
        // Actions are laid out with 8 dp between them; an empty lambda leaves an empty row.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

/** A status line: a dot and the text, both in the palette colour [tone]. */
@Composable
fun WStateLine(text: String, tone: String, size: Int = 12, spacing: Dp = 8.dp) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The same palette key colours both the dot and the text, so one tone name drives both.
        Box(Modifier.size(8.dp).clip(CircleShape).background(LocalWpf.current.c(tone)))
        Spacer(Modifier.width(spacing))
        // The text stays on one line, cut with an ellipsis.
        WText(text, size, tone, maxLines = 1)
    }
}

/** A pill on the container colour of [tone] ("Success", "Error", …), with a leading dot if [dot]. */
@Composable
fun WBadge(
    label: String,
    tone: String,
    modifier: Modifier = Modifier,
    fontSize: Int = 12,
    dot: Boolean = false,
    minHeight: Dp = 28.dp,
) {
    val wpf = LocalWpf.current
    Row(
        modifier
            .heightIn(min = minHeight)
            .clip(RoundedCornerShape(wpf.corner(wpf.chipRadius)))
            .background(wpf.c("${tone}Container"))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot uses the plain tone key, "Success" for example, which stands out against its
        // container colour.
        if (dot) Box(Modifier.padding(end = 8.dp).size(8.dp).clip(CircleShape).background(wpf.c(tone)))
        // The label colour key is built the same way, so "Success" reads "OnSuccessContainer";
        // text is bold on one line.
        WText(label, fontSize, "On${tone}Container", bold = true, maxLines = 1)
    }
}
