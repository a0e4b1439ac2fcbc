/*
 * Builds the manual order ticket's type select and quantity row in Compose and routes every edit
 * to a ManualDesk controller. The UI never changes a TicketDraft itself: it hands
 * controller.editTicket a function that takes the current draft and returns a changed copy, and
 * the step buttons call controller.stepQuantity with -1 or 1. Callbacks are remembered per
 * controller, so recomposition reuses the same lambdas until the controller changes. priceText
 * formats a quote price, or a dash when there is none.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.DeskState
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.TicketDraft
import com.brineza.desktop.model.plainDecimal
import com.brineza.desktop.model.ticketTypes

/** Makes the given account the active one in the desk. */
private fun selectAccount(controller: ManualDesk, accountId: String) {
    controller.selectAccount(accountId)
}

/** Sets the ticket side. */
private fun copyWithSide(side: String, draft: TicketDraft): TicketDraft =
    draft.copy(side = side)

/** Marks a side button as selected for accessibility. */
private fun selectedSemantics(chosen: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.selected = chosen
}

/** The price as plain decimal text, or a dash when there is no usable quote. */
fun priceText(desk: DeskState, value: Double?): String =
    if (!desk.quoteUsable || value == null) "—" else plainDecimal(value)

/** Picks an entry type from the ticket panel's select. */
private fun copyWithType(value: String, draft: TicketDraft): TicketDraft {
    return draft.copy(type = value)
}

/**
 * Passes a lambda rather than a finished draft, so the new type is applied to whatever draft the
 * controller holds when editTicket runs, not to the ticket this screen last drew.
 */
private fun editType(controller: ManualDesk, value: String) {
    controller.editTicket { draft -> copyWithType(value, draft) }
}

/**
 * Sets the quantity. Input longer than five characters is ignored.
 */
private fun copyWithQuantity(value: String, draft: TicketDraft): TicketDraft {
    return draft.copy(quantity = value)
}

private fun editQuantity(controller: ManualDesk, value: String) {
    // Text longer than five characters never reaches the controller, so the field keeps its
    // previous value; typing a sixth digit into "12345" leaves "12345". Nothing is parsed here, so
    // non-numeric text of five characters or fewer still goes into the draft.
    if (value.length <= 5) {
        controller.editTicket { draft -> copyWithQuantity(value, draft) }
    }
}

/** The ticket panel's order type select. */
@Composable
private fun OrderTypeField(
    ticket: TicketDraft,
    controller: ManualDesk,
    text: UiText,
) {
    val type = ticket.type
    // Each choice keeps the raw type string as its value and gets its label from orderType with
    // the current UiText, so switching language changes only the label.
    val choices = ticketTypes.map { Choice(it, orderType(it, text)) }
    // Keyed on controller, so WCombo gets the same callback across recompositions.
    val onTypeChange = remember(controller) { { value: String -> editType(controller, value) } }
    WCombo(
        type,
        choices,
        onTypeChange,
        Modifier.fillMaxWidth(),
        testTag = "manual-type",
        describedBy = text.tr("订单类型", "Order type"),
        labelWidth = 0.dp,
    )
}

@Composable
private fun QuantityRow(text: UiText, controller: ManualDesk, ticket: TicketDraft) {
    // The row is a fixed 48.dp high; the text box fills that height and both buttons are 28.dp
    // wide.
    Row(Modifier.height(48.dp)) {
        // Steps through stepQuantity instead of editing the text, so this path skips the length
        // check in editQuantity.
        WButton(
            text.tr("减少一手", "Decrease quantity"),
            remember(controller) { { controller.stepQuantity(-1) } },
            Modifier.padding(end = 8.dp, bottom = 8.dp).width(28.dp),
            style = WStyle.Text,
            testTag = "manual-quantity-down",
            paddingValues = PaddingValues(3.dp),
            iconSize = 28.dp,
            icon = {
                Text("−", fontFamily = FontFamily.Monospace)
            },
        )
        // weight(1f) gives the text box all width the two buttons leave, and each keystroke goes
        // through editQuantity.
        WTextBox(
            ticket.quantity,
            remember(controller) { { value: String -> editQuantity(controller, value) } },
            Modifier.weight(1f).fillMaxHeight(),
            testTag = "manual-quantity",
            describedBy = text.tr("手数", "Quantity"),
            align = TextAlign.Center,
        )
        WButton(
            text.tr("增加一手", "Increase quantity"),
            remember(controller) { { controller.stepQuantity(1) } },
            Modifier.padding(end = 8.dp, bottom = 8.dp).width(28.dp),
            style = WStyle.Text,
            testTag = "manual-quantity-up",
            paddingValues = PaddingValues(3.dp),
            iconSize = 28.dp,
            icon = {
                Text("+", fontFamily = FontFamily.Monospace)
            },
        )
    }
}
