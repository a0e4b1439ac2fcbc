/*
 * Draws the inside of a run button within a Row: a small 9dp glyph, then a single-line label, both
 * tinted with the colour passed to invoke.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 运行按钮内容：busy 阶段只显示状态文字；其他阶段左侧先画三角播放/方形停止图形，再显示单行文字。
internal class RunButtonContent(private val runKind: String, private val stop: Boolean, private val wpf: WpfTheme, private val runLabel: String) {
    @Composable
    fun RowScope.invoke(color: Color) {
        // Only the exact value "busy" hides the glyph; every other runKind draws it.
        if (runKind != "busy") {
            Canvas(Modifier.padding(end = 6.dp).size(9.dp)) {
                val p = Path()
                // The stop square fills the whole box. The play triangle starts at 10% of the
                // width, so in the 9dp box its points are (0.9, 0), (9, 4.5) and (0.9, 9).
                if (stop) p.addRect(Rect(0f, 0f, size.width, size.height)) else { p.moveTo(size.width * 0.10f, 0f); p.lineTo(size.width, size.height / 2); p.lineTo(size.width * 0.10f, size.height); p.close() }
                drawPath(p, color)
            }
        }
        // Size, weight and tracking all come from the theme role for 12 SemiBold; maxLines = 1
        // keeps a long label from wrapping.
        val runRole = wpf.role(12, FontWeight.SemiBold)
        Text(runLabel, color = color, fontSize = runRole.size.sp, fontWeight = runRole.weight, letterSpacing = runRole.tracking, maxLines = 1)
    }
}
