/*
 * Renders the manual order ticket as a card. The form reads its values from DeskState and
 * TicketDraft snapshots and never writes to them directly: every edit goes back through
 * ManualDesk, via editTicket, the field change helpers or run with a "submit" or "modify" key. The
 * form fields sit in a weighted, scrollable column, and the submit area stays fixed beneath it.
 * The caller decides canSubmit and canModify. Once an order is loaded, the protection controls are
 * disabled and a separate modify button appears.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.DeskState
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.TicketDraft
import com.brineza.desktop.protocol.displayText

// Card content of the order ticket: account, side, order type, quantity, prices, protection and submit.
@Composable
private fun ColumnScope.TicketPanelContent(
    text: UiText,
    desk: DeskState,
    ticket: TicketDraft,
    controller: ManualDesk,
    connected: Boolean,
    wpf: WpfTheme,
    canSubmit: Boolean,
    canModify: Boolean
) {
    WText(text.tr("交易面板", "Order ticket"), 14, bold = true, modifier = Modifier.padding(bottom = 8.dp))
    // weight(1f) makes this column take the card height left over after the title and the action
    // column, so the form scrolls while the buttons stay visible.
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        WLabel(text.tr("账户", "Account"), Modifier.fillMaxWidth()) { accountSection(ticket, desk, controller, connected, text) }
        // The first match wins. A verified continuous symbol shows as a mapping, such as
        // "<continuous> → <ticket.symbol>". An unverified continuous symbol gets the warning
        // suffix instead of a target. Without a continuous symbol, the plain ticket symbol or a
        // prompt is shown.
        val displaySymbol = when {
            desk.continuous.isNotEmpty() && desk.validTarget ->
                "${desk.continuous} → ${ticket.symbol}"
            desk.continuous.isNotEmpty() ->
                desk.continuous + text.tr(" · 主力合约未核实", " · main contract unverified")
            ticket.symbol.isNotEmpty() -> ticket.symbol
            else -> text.tr("从品种表选择合约", "Choose a watchlist contract")
        }
        WText(displaySymbol, 16, bold = true, modifier = Modifier.padding(top = 2.dp, bottom = 8.dp).testTag("manual-ticket-symbol"))
        if (desk.continuous.isNotEmpty()) MainContractCaption(desk, text)
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.Top) {
            val buyLabel = text.tr("买入", "Buy")
            val sellLabel = text.tr("卖出", "Sell")
            // Each triple holds the side key compared with ticket.side, the localized label and
            // the price shown on that button. Buy shows the offer and Sell shows the bid, which
            // matches the caption near the end of the form. If there is no quote, null is passed
            // through.
            listOf(Triple("Buy", buyLabel, desk.quote?.offer), Triple("Sell", sellLabel, desk.quote?.bid)).forEach { (side, label, quote) ->
                val chosen = ticket.side == side
                // The tone builds the theme colour keys. A chosen Buy uses "SuccessContainer",
                // "OnSuccessContainer" and "Success". A button that is not chosen always uses
                // SurfaceHigh, OnSurfaceVariant and OutlineVariant, whatever its side.
                val tone = if (side == "Buy") "Success" else "Error"
                WButton(
                    label, { controller.editTicket { withSide(side, it) } },
                    Modifier.weight(1f).padding(end = 6.dp).testTag("manual-side-$side").semantics { sideSemantics(chosen, this) },
                    style = WStyle.Tonal, container = SolidColor(wpf.c(if (chosen) "${tone}Container" else "SurfaceHigh")), content = wpf.c(if (chosen) "On${tone}Container" else "OnSurfaceVariant"), outline = wpf.c(if (chosen) tone else "OutlineVariant"),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    minHeight = 48.dp,
                    minWidth = 0.dp,
                    detail = ticketSideContent(wpf, label, quote, desk)
                )
            }
        }
            Row(Modifier.fillMaxWidth(), verticalAlignment =  Alignment.Top) {
                Box(Modifier.weight(1f).padding(end = 8.dp)) {
                    WLabel(text.tr("订单类型", "Order type"), Modifier.fillMaxWidth()) { orderTypeField(ticket, controller, text) }
                }
                Box(Modifier.weight(1f)) {
                    WLabel(text.tr("手数", "Quantity"), Modifier.fillMaxWidth()) { quantityField(text, controller, ticket) }
                }
            }
            // Each price input appears only when the draft's visibility flag asks for it. Typed
            // text goes through the controller helpers, and each field is capped at 24 characters.
            if (ticket.limitVisible) TextInput(text.tr("限价", "Limit price"), ticket.price, "manual-price", maxLength = 24, onValueChange = { priceChanged(controller, it) })
            if (ticket.stopVisible) TextInput(text.tr("触发价", "Stop price"), ticket.stopPrice, "manual-stop-price", maxLength = 24, onValueChange = { stopPriceChanged(controller, it) })
            if (ticket.trailVisible) TextInput(text.tr("追踪距离", "Trailing distance"), ticket.trail, "manual-trail", maxLength = 24, onValueChange = { trailChanged(controller, it) })
            // Take profit and stop loss can be edited only while no order is loaded. A non-empty
            // loadedOrder disables both checkboxes and passes the same flag to their price
            // tooltips.
            val protectionEnabled = ticket.loadedOrder.isEmpty()
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                // true renders take profit in the left half with end padding, and false renders
                // stop loss in the right half with start padding.
                listOf(true, false).forEach { target ->
                    Column(Modifier.weight(1f).padding(start = if (target) 0.dp else 4.dp, end = if (target) 4.dp else 0.dp)) {
                        val checked = if (target) ticket.takeProfitEnabled else ticket.stopLossEnabled
                        val label = if (target) text.tr("止盈", "Take profit") else text.tr("止损", "Stop loss")
                        // Both checkboxes call takeProfitChanged. The target flag tells that
                        // function which one changed: true for take profit, false for stop loss.
                        WCheckBox(
                            label, checked,
                            onCheckedChange = { takeProfitChanged(target, controller, it) },
                            modifier = Modifier.padding(bottom = 4.dp),
                            enabled = protectionEnabled,
                            tag = if (target) "manual-tp-enabled" else "manual-sl-enabled"
                        )
                        PlatformTooltip(text.tr("实际下单合约的绝对价格，可在图上拖动预览线调整。", "Absolute price of the execution contract. Drag its chart preview line to adjust it.")) {
                            protectionTooltip(target, ticket, controller, protectionEnabled, checked, text)
                        }
                    }
                }
            }
        // This maps the quote's mode string to a label. A null quote or any other string shows
        // "Data mode unconfirmed".
        val bidAskMode = when(desk.quote?.mode) { "Delayed" -> text.tr("延迟","Delayed"); "RealTime" -> text.tr("实时","Real-time"); "EndOfDay" -> text.tr("日终","End of day"); else -> text.tr("行情类型未确认","Data mode unconfirmed") }
        // The mode label appears only when quoteUsable is true. Otherwise the whole line reads
        // "Bid/ask not ready".
        WText(if (desk.quoteUsable) text.tr("买入侧为卖价，卖出侧为买价","Buy uses ask; sell uses bid") + " · " + bidAskMode else text.tr("买卖报价未就绪","Bid/ask not ready"), 11, color = "OnSurfaceVariant")
    }
    // This column sits outside the scrolling column, so the submit and modify buttons never scroll
    // away.
    Column(Modifier.padding(top = 8.dp)) {
        if (ticket.loadedOrder.isNotEmpty()) WText(text.tr("已载入订单 · 修改仅作用于该订单","Loaded order · changes apply to this order"), 11, color = "OnSurfaceVariant")
        val side = if (ticket.buy) text.tr("买入","Buy") else text.tr("卖出","Sell")
        // The symbol is appended only in the verified continuous case, giving a label such as
        // "Submit Buy <symbol> · 2". In every other case the label stays "Submit Buy · 2".
        val target = if (desk.continuous.isNotEmpty() && desk.validTarget) " ${displayText(ticket.symbol)}" else ""
        val tone = if (ticket.buy) "Success" else "Error"
        // The label switches to "Working…" while desk.busy contains "submit", the same key passed
        // to controller.run. Only canSubmit decides whether the button is enabled.
        WButton(
            if (desk.busy.contains("submit")) text.tr("处理中…","Working…") else text.tr("提交$side$target · ${ticket.quantity} 手","Submit $side$target · ${ticket.quantity}"),
            { controller.run("submit") { submitAction(controller) } }, Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 4.dp),
            style = WStyle.Filled, icon = "play", enabled = canSubmit, tag = "manual-submit", container = SolidColor(wpf.c("${tone}Container")), content = wpf.c("On${tone}Container")
        )
        // The modify button exists only for a loaded order. canModify gates it, and it runs
        // modifyAction under the "modify" key.
        if (ticket.loadedOrder.isNotEmpty()) {
            WButton(
                text.tr("提交订单修改", "Submit order changes"), { controller.run("modify") { modifyAction(controller) } },
                Modifier.fillMaxWidth(), WStyle.Tonal, icon = "edit", enabled = canModify, tag = "manual-modify"
            )
        }
    }
}
