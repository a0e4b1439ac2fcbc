/*
 * Draws the inside of a sidebar navigation button: a page icon, plus the page name when not
 * collapsed, both tinted with the given color.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class NavigationButtonContent(private val collapsed: Boolean, private val picture: ImageBitmap?, private val item: WorkspacePage, private val wpf: WpfTheme, private val active: Boolean, private val name: String) {
    @Composable
    fun RowScope.Content(color: Color) { Row(Modifier.fillMaxWidth(), if (collapsed) Arrangement.Center else Arrangement.Start, Alignment.CenterVertically) {
        // Without md3 the role's own weight is used; with md3 it becomes Bold when active and
        // Medium otherwise.
        val role = wpf.role(13, if (active) FontWeight.SemiBold else FontWeight.Normal); val weight = if (!wpf.md3) role.weight else if (active) FontWeight.Bold else FontWeight.Medium
        WSkinIcon(picture, pageGlyph(item), 20.dp, null, color)
        // The name uses the role's size and tracking on a single line, 10 dp after the icon.
        if (!collapsed) Text(name, Modifier.padding(start = 10.dp), color, fontSize = role.size.sp, fontWeight = weight, letterSpacing = role.tracking, maxLines = 1)
    } }
}
