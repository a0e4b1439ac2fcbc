/*
 * Lays out a scrollable page whose content is measured against the visible height minus vertical
 * padding, never below a minimum derived from the width left beside the scrollbar gutter. The
 * scroll state decides both the gutter padding and whether the scrollbar is drawn, so both appear
 * only once content overflows.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Width kept clear at the right edge for the scrollbar; it is also subtracted from maxWidth before
 * floorFor computes a minimum height.
 */
private val ScrollBarWidth = 6.dp

/**
 * Body of the fit-to-viewport page: a vertically scrollable box whose single
 * [Layout] is measured against the available viewport height, never less than
 * the minimum given by [floorFor] (or [floor] when it is absent).
 */
@Composable
private fun BoxWithConstraintsScope.fitWorkspaceContent(
    scroll: ScrollState,
    padding: PaddingValues,
    floor: Dp,
    floorFor: ((Dp) -> Dp)?,
    content: @Composable FitColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    val topPad = padding.calculateTopPadding()
    val bottomPad = padding.calculateBottomPadding()
    val paddingPx = with(density) { (topPad + bottomPad).roundToPx() }
    // Example: maxHeight 800 px with 24 px top and bottom padding at density 1 gives 752;
    // coerceAtLeast keeps the result at 0 when the padding exceeds the height.
    val viewportPx = (constraints.maxHeight - paddingPx).coerceAtLeast(0)
    // The gutter is always excluded here, so the minimum does not depend on whether the scrollbar
    // is currently shown.
    val floorRefWidth = maxWidth - ScrollBarWidth
    val floorPx = with(density) { (if (floorFor != null) floorFor(floorRefWidth) else floor).roundToPx() }

    // Order matters: end padding outside verticalScroll keeps the gutter fixed, while the inner
    // padding scrolls with the content.
    Box(
        modifier = Modifier.fillMaxSize()
            .padding(end = if (scroll.maxValue > 0) ScrollBarWidth else 0.dp)
            .verticalScroll(scroll)
            .padding(padding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Reuse the policy until the viewport or minimum height changes.
        val policy = remember(viewportPx, floorPx) {
            FitWorkspaceMeasurePolicy(viewportPx, floorPx)
        }
        Layout(content = { FitColumnScope.content() }, measurePolicy = policy)
    }
    if (scroll.maxValue > 0) {
        // Scrollbar pinned to the right edge, full height.
        PlatformVerticalScrollbar(
            scrollState = scroll,
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}
