/*
 * Builds the manual order ticket's input fields and sends every edit through
 * ManualDesk.editTicket, passing a function that returns a changed copy of the current
 * TicketDraft. Both price fields share one composable, and a Boolean picks the side: true means
 * take-profit and false means stop-loss. Change callbacks are kept with remember, keyed on the
 * controller (and on the side), so recomposition reuses the same lambda until those keys change.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.DeskState
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.TicketDraft

/**
 * Price field of the ticket: take-profit when [target] is true, stop-loss otherwise.
 */
@Composable
private fun priceField(
    target: Boolean,
    ticket: TicketDraft,
    controller: ManualDesk,
    protection: Boolean,
    checked: Boolean,
    text: UiText,
) {
    val s = if (target) ticket.takeProfit else ticket.stopLoss
    // The callback is rebuilt only when the controller or the side changes, so the take-profit and
    // stop-loss fields each keep their own lambda.
    val function = remember(controller, target) { { value: String -> setPrice(controller, target, value) } }
    // The box can be edited only when protection for this side is on and checked is true.
    WTextBox(
        s,
        function,
        Modifier.fillMaxWidth(),
        protection && checked,
        testTag = if (target) "manual-tp" else "manual-sl",
        placeholder = if (target) text.tr("止盈价格", "Take-profit price") else text.tr("止损价格", "Stop-loss price"),
    )
}

private fun ticketWithPrice(target: Boolean, value: String, ticket: TicketDraft): TicketDraft = if (target) ticket.copy(takeProfit = value) else ticket.copy(stopLoss = value)

// Input longer than 24 characters is ignored.
private fun setPrice(controller: ManualDesk, target: Boolean, value: String) {
    // A value of exactly 24 characters is accepted, but a 25-character paste leaves the ticket
    // unchanged, so the box keeps showing the old value it reads from the ticket.
    if (value.length <= 24) controller.editTicket { ticket -> ticketWithPrice(target, value, ticket) }
}

/**
 * Only the flag for the chosen side is passed to setProtection, as a named argument.
 */
private fun applyProtection(target: Boolean, controller: ManualDesk, value: Boolean) {
    if (target) {
        controller.setProtection(takeProfit = value)
    } else {
        controller.setProtection(stopLoss = value)
    }
}

private fun setTag(controller: ManualDesk, value: String) {
    controller.editTicket { ticket -> ticketWithTag(value, ticket) }
}

private fun ticketWithTag(value: String, ticket: TicketDraft): TicketDraft = ticket.copy(tag = value)

private fun setLabel(controller: ManualDesk, value: String) {
    controller.editTicket { ticket -> ticketWithLabel(value, ticket) }
}

private fun ticketWithLabel(value: String, ticket: TicketDraft): TicketDraft = ticket.copy(label = value)

private fun setComment(controller: ManualDesk, value: String) {
    controller.editTicket { ticket -> ticketWithComment(value, ticket) }
}

private fun ticketWithComment(value: String, ticket: TicketDraft): TicketDraft = ticket.copy(comment = value)

@Composable
private fun accountField(
    ticket: TicketDraft,
    desk: DeskState,
    controller: ManualDesk,
    connected: Boolean,
    text: UiText,
) {
    val account = ticket.account
    // Each account number is paired with its display name from the controller, and the list is
    // rebuilt on every recomposition.
    val function = desk.accounts.map { number ->
        Choice(number, controller.accountName(number))
    }
    val function2 = remember(controller) { { value: String -> selectAccount(controller, value) } }
    WCombo(
        account,
        function,
        function2,
        Modifier.fillMaxWidth(),
        connected,
        "manual-account",
        text.tr("账户", "Account"),
        0.dp,
    )
}

/**
 * A busy entry for key disables the ticket even while connected and not frozen.
 */
private fun isTicketEnabled(connected: Boolean, frozen: Boolean, desk: DeskState, key: String): Boolean =
    connected && !frozen && !desk.busy.contains(key)
