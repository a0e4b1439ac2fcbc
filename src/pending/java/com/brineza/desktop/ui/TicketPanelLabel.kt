/*
 * Draws a one-line ticket label: the given text, two spaces, then the quote formatted by
 * ticketPrice against the desk state.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.brineza.desktop.model.DeskState

@Composable
private fun RowScope.TicketPanelLabel(wpf: WpfTheme, label: String, quote: Double?, desk: DeskState, color: Color) {
    // The theme's 13/SemiBold role supplies the font size in sp, the weight and the letter
    // spacing.
    val sideRole = wpf.role(13, FontWeight.SemiBold)
    // maxLines = 1 keeps a long price from wrapping onto a second line in the row.
    Text(
        "$label  ${ticketPrice(desk, quote)}",
        color = color,
        fontSize = sideRole.size.sp,
        fontWeight = sideRole.weight,
        letterSpacing = sideRole.tracking,
        maxLines = 1,
    )
}
