/*
 * Draws the heading band at the top of the desktop workspace shell. It reads the skin, skin images
 * and theme from composition locals and clips every layer to the theme's card radius. An optional
 * header image with a fading overlay sits beneath a row that holds the page icon, the translated
 * title and hint, and a refresh button. The caller supplies the page, its JSON state and the
 * refresh callback, and the button is enabled only while connected is true.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonObject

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
                drawHeader(pageHeader, skin, this)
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
                testTag = "shell-refresh",
                tooltip = "F5",
                modifier = Modifier.padding(start = 12.dp, top = 4.dp),
            )
        }
    }
}
