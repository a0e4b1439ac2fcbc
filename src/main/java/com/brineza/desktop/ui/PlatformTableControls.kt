/*
 * Gives desktop tables themed scrollbars, a delayed tooltip and per-OS font and text-rendering
 * choices. All three scrollbars take their look from wpfScrollbarStyle, which reads the theme from
 * LocalWpf.current each time it recomposes, so a theme change restyles every bar. The horizontal
 * bar goes through FrozenScrollbarAdapter while the vertical bars use the stock adapters. The OS
 * checks read the `os.name` property on every call, but the Windows font family and text style
 * behind them are built lazily, once, on first use.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.FontHinting
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.PlatformParagraphStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Scrollbar style for the current theme: under MD3 a thin rounded `OnSurface` thumb, otherwise an
 * `Outline` thumb whose thickness is derived from [ScrollBarWidth].
 */
@Composable
private fun wpfScrollbarStyle(): ScrollbarStyle {
    // The md3 flag picks one of two fixed styles, and colour roles are looked up by name through
    // wpf.c.
    val wpf = LocalWpf.current
    if (wpf.md3) {
        return ScrollbarStyle(
            minimalHeight = 16.dp,
            thickness = 6.dp,
            shape = RoundedCornerShape(3.dp),
            hoverDurationMillis = 120,
            unhoverColor = wpf.c("OnSurface").copy(alpha = 0.24f),
            hoverColor = wpf.c("OnSurface").copy(alpha = 0.50f),
        )
    }
    // Thickness here tracks ScrollBarWidth minus 6 dp, which equals the 3 dp padding the scrollbar
    // functions add on each side; for example, a 16 dp width gives a 10 dp thumb.
    return ScrollbarStyle(
        minimalHeight = 16.dp,
        thickness = ScrollBarWidth - 6.dp,
        shape = RoundedCornerShape(4.dp),
        hoverDurationMillis = 120,
        unhoverColor = wpf.c("Outline").copy(alpha = 0.50f),
        hoverColor = wpf.c("Outline").copy(alpha = 0.90f),
    )
}

/**
 * 带冻结列的 ScrollState 包一层，让悬浮滚动条只管「滚动内容」（冻结列永不滚走，
 * 不该被算进滚动范围）。viewportSize = 视口 + 冻结列宽 → 游标/可拖动范围/滚到底
 * 都以滚动内容区为准。
 */
private class FrozenScrollbarAdapter(
    private val state: ScrollState,
    private val frozen: Double,
) : ScrollbarAdapter {
    override val scrollOffset: Double get() = state.value.toDouble()
    override val viewportSize: Double get() = state.viewportSize + frozen
    /**
     * For example, maxValue 300, viewportSize 500 and frozen 100 give a content size of 900 and a
     * viewport of 600, so the draggable range stays 300.
     */
    override val contentSize: Double get() = state.maxValue + state.viewportSize + frozen

    override suspend fun scrollTo(scrollOffset: Double) {
        // Truncates the offset to Int and clamps it, so dragging past either end stops at 0 or
        // maxValue.
        state.scrollTo(scrollOffset.toInt().coerceIn(0, state.maxValue))
    }
}

/** Horizontal scrollbar driven by a [FrozenScrollbarAdapter] offset by [leading]. */
@Composable
fun PlatformHorizontalScrollbar(state: ScrollState, modifier: Modifier, leading: Dp = 0.dp) {
    // The offset is converted to pixels with the current density, so the same dp value gives more
    // pixels on a denser screen.
    val leadingPx = with(LocalDensity.current) { leading.toPx() }
    // Keying remember on both state and leadingPx builds a new adapter when the scroll state, the
    // offset or the density changes; otherwise the same instance is kept across recompositions.
    val adapter = remember(state, leadingPx) { FrozenScrollbarAdapter(state, leadingPx.toDouble()) }
    HorizontalScrollbar(
        adapter = adapter,
        modifier = modifier.padding(3.dp),
        style = wpfScrollbarStyle(),
    )
}

/**
 * Vertical scrollbar for a plain ScrollState, with the same 3 dp inset and theme style as the
 * horizontal bar but no leading offset.
 */
@Composable
fun PlatformVerticalScrollbar(state: ScrollState, modifier: Modifier) {
    // The stock adapter maps the ScrollState value and maximum straight to thumb position, with no
    // offset applied.
    val adapter = rememberScrollbarAdapter(state)
    VerticalScrollbar(
        adapter = adapter,
        modifier = modifier.padding(3.dp),
        style = wpfScrollbarStyle(),
    )
}

/**
 * Same as PlatformVerticalScrollbar but for a LazyListState, where the adapter works from the
 * items laid out rather than a pixel scroll value.
 */
@Composable
fun PlatformLazyVerticalScrollbar(state: LazyListState, modifier: Modifier) {
    val adapter = rememberScrollbarAdapter(state)
    VerticalScrollbar(
        adapter = adapter,
        modifier = modifier.padding(3.dp),
        style = wpfScrollbarStyle(),
    )
}

/**
 * Tooltip shown after 500 ms in a themed, bordered box. The text is capped at 460 dp wide and
 * 320 dp tall and scrolls vertically beyond that.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PlatformTooltip(text: String, content: @Composable () -> Unit) {
    // The tooltip lambda runs only when the tooltip is shown, so theme values are read at that
    // moment rather than when the wrapped content is composed.
    TooltipArea(
        tooltip = {
            val wpf = LocalWpf.current
            val shape = RoundedCornerShape(wpf.tooltipRadius)
            val role = wpf.role(12)
            Box(
                modifier = Modifier
                    .clip(shape)
                    .background(wpf.c("TooltipBackground"))
                    .border(1.dp, wpf.c("TooltipBorder"), shape)
                    // MD3 uses tighter padding than the default theme.
                    .padding(
                        horizontal = if (wpf.md3) 8.dp else 10.dp,
                        vertical = if (wpf.md3) 4.dp else 7.dp,
                    ),
            ) {
                // Because verticalScroll sits after heightIn, long text is clipped at 320 dp and
                // can be scrolled inside the tooltip rather than making it taller.
                Text(
                    text = text,
                    modifier = Modifier
                        .widthIn(max = 460.dp)
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                    color = wpf.c("TooltipForeground"),
                    fontSize = role.size.sp,
                    letterSpacing = role.tracking,
                )
            }
        },
        delayMillis = 500,
        content = content,
    )
}

/** "windows", "macos", or "other", from the `os.name` system property. */
fun desktopPlatform(): String {
    // A missing property becomes an empty string and falls through to "other"; lowercasing lets
    // the prefix checks ignore case.
    val os = (System.getProperty("os.name") ?: "").lowercase()
    return when {
        // Only prefixes are tested, so for example "Mac OS X" becomes "mac os x" and maps to
        // "macos".
        os.startsWith("windows") -> "windows"
        os.startsWith("mac") -> "macos"
        else -> "other"
    }
}

/** The Windows UI font: "Segoe UI Variable Text" registered for normal, medium, semi-bold and bold. */
@OptIn(ExperimentalTextApi::class)
private val windowsUiFont: FontFamily by lazy {
    // Each weight maps to the same system face, so text asking for normal, medium, semi-bold or
    // bold weight resolves to that face by name.
    FontFamily(
        listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold)
            .map { weight -> SystemFont("Segoe UI Variable Text", weight) },
    )
}

/** The Windows UI font on Windows; null (the default font) elsewhere. */
fun platformUiFontFamily(): FontFamily? =
    if ((System.getProperty("os.name") ?: "").startsWith("Windows")) windowsUiFont else null

/**
 * Platform-default smoothing with full hinting, no subpixel positioning and no forced
 * auto-hinting.
 */
@OptIn(ExperimentalTextApi::class)
private val displayTextStyle: PlatformTextStyle by lazy {
    // Only smoothing is taken from the platform default; the other rasterization settings are
    // fixed here.
    val base = FontRasterizationSettings.PlatformDefault
    // With a null span style, only paragraph-level rasterization is changed.
    PlatformTextStyle(
        spanStyle = null,
        paragraphStyle = PlatformParagraphStyle(
            FontRasterizationSettings(
                smoothing = base.smoothing,
                hinting = FontHinting.Full,
                subpixelPositioning = false,
                autoHintingForced = false,
            ),
        ),
    )
}

/** The display text style on Windows; null elsewhere. */
fun platformTextStyle(): PlatformTextStyle? =
    if ((System.getProperty("os.name") ?: "").startsWith("Windows")) displayTextStyle else null
