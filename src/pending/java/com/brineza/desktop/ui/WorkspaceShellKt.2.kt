/*
 * Renders the empty-state card shown on a workspace page, plus two canvas helpers for the shell
 * chrome: a cropped header image band and a thin right border. The card picks one main action from
 * the waiting, ready and setup flags. It may also add a text link to view connections. The draw
 * helpers are DrawScope extensions, so they run inside a canvas drawing block.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.Skin
import com.brineza.desktop.protocol.rows
import kotlinx.serialization.json.JsonObject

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
            WButton(text.tr("继续连接", "Continue connection"), viewConnections, style = WStyle.Filled, icon = "arrow", testTag = "empty-continue")
        } else if (ready && !setup && page != WorkspacePage.Accounts) {
            WButton(text.tr("创建跟单组", "Create copy group"), newGroup, style = WStyle.Filled, icon = "add", testTag = "empty-create-group")
        } else {
            // The click lambda is remembered with open and state as keys, so it is rebuilt only
            // when one of them changes. It reads the "brokers" rows from that state.
            WButton(
                text.tr("添加连接", "Add connection"),
                remember(open, state) { { open(SetupDialog.ConnectionSource(rows(state, "brokers"))) } },
                style = WStyle.Filled,
                icon = "add",
                testTag = "empty-add-connection",
            )
        }
        // The link is hidden while waiting, because the main button already opens the connections
        // view then.
        if (!setup && !waiting) {
            WButton(text.tr("查看连接", "View connections"), viewConnections, style = WStyle.Text, icon = "arrow", testTag = "empty-view-connections")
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
