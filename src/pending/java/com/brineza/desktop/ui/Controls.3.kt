/*
 * Shared Compose building blocks for dialogs and workspace pages: a read-only text dialog with its
 * own scrollbar, a shorthand for dialog text, and a page container that only scrolls when it is
 * too short. TextDialog passes a scrollable body to FormDialog with a single close button.
 * FitWorkspacePage measures the height it is given, then chooses between a plain column and a
 * scrolling column with a scrollbar laid over its end edge.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Added to the end padding of the scrolling column in FitWorkspacePage.
 */
val ScrollBarWidth = 12.dp

@Composable fun TextDialog(
    title: String,
    value: String,
    text: UiText,
    dismiss: () -> Unit
) {
    // confirm does nothing and showCancel is false, so the dialog's one button only closes it.
    FormDialog(
        title = title,
        text = text,
        subtitle = null,
        canConfirm = true,
        onDismiss = dismiss,
        confirm = {},
        confirmLabel = text.tr("关闭", "Close"),
        showCancel = false,
        tone = "info",
        maxWidth = 860.dp,
        contentMaxHeight = 560.dp
    ) {
        val scroll = rememberScrollState()
        // weight(1f, fill = false) caps the box at the dialog's remaining height but lets it
        // shrink to short text, so long text scrolls instead of overflowing.
        Box(Modifier.fillMaxWidth().weight(1f, fill = false)) {
            Text(
                value,
                Modifier.fillMaxWidth().verticalScroll(scroll),
                color = cs.onSurface,
                style = MaterialTheme.typography.bodySmall
            )
            // Shares the text's scroll state, so dragging the bar moves the text.
            VerticalScrollbar(
                rememberScrollbarAdapter(scroll),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                style = premiumScrollbarStyle()
            )
        }
    }
}

// A lineHeight of 0 leaves the line height unspecified.
@Composable fun DialogText(
    value: String,
    size: Int = 14,
    color: String = "OnSurface",
    lineHeight: Int = 0,
    modifier: Modifier = Modifier,
    bold: Boolean = false
) = WText(value, size, color, bold, modifier, lineHeight = if (lineHeight > 0) lineHeight.sp else TextUnit.Unspecified)

/**
 * Appends a FitFloor element wrapping the floor function to this modifier chain.
 */
fun Modifier.fitFloor(floor: (Dp) -> Dp): Modifier = this.then(FitFloor(floor))

@Composable fun FitWorkspacePage(
    modifier: Modifier = Modifier,
    floor: Dp = 240.dp,
    floorFor: ((Dp) -> Dp)? = null,
    pageKey: Any? = null,
    padding: PaddingValues? = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    // Remembered outside BoxWithConstraints, so the position survives a switch between the fit and
    // scroll branches; a new pageKey starts again at the top.
    val scroll = remember(pageKey) { ScrollState(0) }
    BoxWithConstraints(modifier.fillMaxSize()) {
        // floorFor, when given, replaces floor and receives the available height. With floor
        // 240dp, a 300dp height uses the plain column and a 200dp height scrolls.
        val resolvedFloor = floorFor?.invoke(maxHeight) ?: floor
        if (maxHeight >= resolvedFloor) Column(Modifier.fillMaxSize(), content = content)
        else Box(Modifier.fillMaxSize()) {
            // The column and the scrollbar both use this wrapped state so they stay in step.
            val scrollFromEnds = edgeAwareScrollState(scroll)
            val layoutDirection = LocalLayoutDirection.current
            // A null padding adds none; otherwise start and end are resolved for the layout
            // direction. The padding sits inside verticalScroll, so it scrolls with the content.
            Column(
                Modifier.fillMaxSize()
                    .verticalScroll(scrollFromEnds)
                    .then(
                        if (padding == null) Modifier
                        else Modifier.padding(
                            padding.calculateStartPadding(layoutDirection),
                            padding.calculateTopPadding(),
                            padding.calculateEndPadding(layoutDirection) + ScrollBarWidth,
                            padding.calculateBottomPadding()
                        )
                    ),
                content = content
            )
            // Drawn over the column at the end edge, taking no layout space.
            VerticalScrollbar(
                rememberScrollbarAdapter(scrollFromEnds),
                Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                style = premiumScrollbarStyle()
            )
        }
    }
}
