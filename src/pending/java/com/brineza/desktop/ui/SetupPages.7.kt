/*
 * The drawdown-danger label of the account table as SetupPages.7 drew it, against theme fields
 * (wpf.textMuted, danger, warning, amber, success) and a tabularNumbers font that exist nowhere
 * else, with SetupPages.9's cell wrapper around it. The rest of both pieces stands in SetupPages.kt,
 * where the danger cell is SetupPages.10's bar with drawdownDetail as its tooltip.
 */
package com.brineza.desktop.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brineza.desktop.protocol.obj
import kotlinx.serialization.json.JsonObject

@Composable private fun DrawdownDanger(balance: JsonObject, connected: Boolean, text: UiText) {
    val wpf = LocalWpf.current
    // A missing danger value gives the muted color; otherwise the bands run 95 and up, 75 up to
    // 95, 50 up to 75, then below 50, so 80 shows the warning color.
    val danger = number(balance.obj("drawdown"), "danger")
    val label = drawdownDangerLabel(balance, connected, text)
    PlatformTooltip(drawdownDetail(balance, text)) {
        Text(label, color = when {
            danger == null -> wpf.textMuted
            danger >= 95 -> wpf.danger; danger >= 75 -> wpf.warning; danger >= 50 -> wpf.amber; else -> wpf.success },
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = tabularNumbers, softWrap = false, maxLines = 1)
    }
}

@Composable private fun drawdownDangerContent(text: UiText, connected: Boolean, row: JsonObject) {
    DrawdownDanger(row.obj("balance"), connected, text)
}
