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
