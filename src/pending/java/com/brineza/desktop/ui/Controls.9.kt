/*
 * Draws one table cell, either as a tinted rounded pill when a tone is given or as plain text that
 * may span several lines. The tone picks a matching pair of background and text role names for the
 * theme, and plain cells take their alignment and colour rule from the column.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both styles take exactly width dp and fill the row height, so cells in a row line up whatever
 * their content.
 */
@Composable
private fun dataTableCell(
    tone: String?,
    width: Int,
    wpf: WpfTheme,
    column: TableColumn,
    value: String,
    alignment: Alignment,
    maxLines: Int,
    textSize: Int,
) {
    if (tone != null) {
        // Any tone not listed falls through to the Secondary pair, and "pending", "unknown" and
        // "warn" share the Warning pair.
        val backgroundRole = when (tone) {
            "followed" -> "SuccessContainer"
            "missing" -> "ErrorContainer"
            "pending", "unknown", "warn" -> "WarningContainer"
            "dry-run" -> "PrimaryContainer"
            else -> "SecondaryContainer"
        }
        // Must map each tone the same way as above, so the text role matches its container
        // background.
        val textRole = when (tone) {
            "followed" -> "OnSuccessContainer"
            "missing" -> "OnErrorContainer"
            "pending", "unknown", "warn" -> "OnWarningContainer"
            "dry-run" -> "OnPrimaryContainer"
            else -> "OnSecondaryContainer"
        }
        // The outer padding insets the pill within the cell, and the inner padding spaces the text
        // from the pill's edge.
        Box(
            modifier = Modifier
                .width(width.dp)
                .fillMaxHeight()
                .padding(horizontal = 6.dp, vertical = 5.dp)
                .clip(RoundedCornerShape(wpf.corner(7.dp)))
                .background(wpf.c(backgroundRole))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            WText(value, 12, textRole, lineHeight = 18.sp, italic = false, overflowEllipsis = true)
        }
        // Returning here stops the plain layout below from drawing as well.
        return
    }
    Box(
        modifier = Modifier
            .width(width.dp)
            .fillMaxHeight()
            .padding(horizontal = 12.dp),
        contentAlignment = alignment,
    ) {
        Column(horizontalAlignment = if (column.numeric) Alignment.End else Alignment.Start) {
            // Only the first maxLines lines are drawn, each cut to one line. For "a\nb\nc" with
            // maxLines 2, "c" is dropped.
            value.split('\n').take(maxLines).forEach { line ->
                WText(
                    text = line,
                    size = textSize,
                    color = when (column.color) {
                        // The colour is worked out from the whole value rather than the current
                        // line, so every line in the cell gets the same colour.
                        CellColor.Profit -> profitTone(value)
                        CellColor.Status -> statusTone(value)
                        CellColor.Plain -> "OnSurface"
                    },
                    maxLines = 1,
                    textAlign = if (column.numeric) TextAlign.End else null,
                    italic = false,
                )
            }
        }
    }
}
