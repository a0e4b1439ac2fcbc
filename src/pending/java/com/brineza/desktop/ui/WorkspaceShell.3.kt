package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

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
                    owner = "shell-copyright",
                    path = skin.brand.linkUrl,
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
