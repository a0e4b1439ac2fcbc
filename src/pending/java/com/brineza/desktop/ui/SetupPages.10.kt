/*
 * Draws one drawdown-danger table cell: a horizontal bar filled in proportion to the danger value,
 * the value as a percentage in a matching tone colour, and, in tall enough rows, a line naming
 * where the balance figure came from. The cell's descendants merge into one accessibility node
 * described by drawdownSemantics.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

@Composable
private fun drawdownDangerContent(text: UiText, label: String, danger: Double?, wpf: WpfTheme, balance: JsonObject, connected: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp)
            .semantics(mergeDescendants = true) { drawdownDangerSemantics(text, label, this) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        if (danger == null) {
            // A null danger shows a dash, with no bar and no source line.
            WText("—", 13)
        } else {
            // The same tone key colours both the bar fill and the percentage text, so the two
            // always match.
            val tone = dangerTone(danger)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(wpf.c("OutlineVariant"))
                ) {
                    // Filled part of the bar, only drawn when there is some danger
                    if (danger > 0.0) {
                        // Danger is passed directly as the fraction of the track's width, so 0.4
                        // fills 40 percent of it.
                        Box(
                            Modifier
                                .fillMaxWidth(danger.toFloat())
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(4.dp))
                                .background(wpf.c(tone))
                        )
                    }
                }
                // The minimum width and end alignment keep percentages of different lengths lined
                // up across rows.
                WText(
                    dangerPercent(danger),
                    12,
                    tone,
                    bold = true,
                    modifier = Modifier.padding(start = 8.dp).widthIn(min = 34.dp),
                    maxLines = 1,
                    textAlign = TextAlign.End
                )
            }
            // The source line appears only when the theme's rows are at least 46 dp tall; shorter
            // rows show just the bar.
            if (wpf.tableRowHeight >= 46.dp) {
                WText(drawdownSource(balance, connected, text), 11, "OnSurfaceVariant", maxLines = 1)
            }
        }
    }
}
