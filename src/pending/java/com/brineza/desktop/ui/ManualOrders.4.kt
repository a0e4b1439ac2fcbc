/*
 * Renders the manual order desk's ticket panel, plus a caption that reports how a continuous
 * instrument was mapped to its tradable main contract. Both composables read a DeskState snapshot
 * and the raw JsonObject state, take colours from LocalWpf, and pick Chinese or English strings
 * through UiText.tr. The ManualDesk controller holds the mutable pieces (the selected order row
 * and the update draft) and every action a button fires. While the controller's update draft is
 * non-empty, the panel shows a confirmation dialog. That dialog closes through confirmUpdate or
 * dismissUpdateDraft.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.brineza.desktop.model.DeskState
import com.brineza.desktop.model.MainContracts
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.workingOrder
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject

/**
 * Shows the loaded order when the ticket holds one, otherwise the price and bracket editors,
 * followed by the submit, flatten and modify buttons. Any pointer press on the card dismisses an
 * open draft, and any key press asks the controller to resolve the main contract.
 */
@Composable
private fun TicketPanel(
    controller: ManualDesk,
    desk: DeskState,
    state: JsonObject,
    text: UiText,
    connected: Boolean,
    modifier: Modifier
) {
    val ticket = desk.ticket
    val wpf = LocalWpf.current
    // The frozen flag comes from the raw state rather than from DeskState, and it gates only
    // submit and modify.
    val frozen = state.flag("frozen")
    val selected = controller.selectedOrderRow
    // Whether the action named by key may run right now.
    fun enabled(key: String) = connected && !frozen && !desk.hasActivePendingSubmit
    // A ticket with an empty continuous symbol can submit without any target check; a continuous
    // ticket also needs validTarget to be true.
    val canSubmit = enabled("submit") && desk.authorized &&
            (desk.continuous.isEmpty() || desk.validTarget)
    // All five conditions must hold. For example, a ticket whose loaded order is A while the desk
    // has order B selected fails the last test, and the modify button disappears.
    val canModify = enabled("modify") && desk.authorized &&
            desk.continuous.isEmpty() &&
            workingOrder(selected) &&
            ticket.loadedOrder.isNotEmpty() &&
            ticket.loadedOrder == desk.selectedOrder
    WCard(
        modifier = modifier.fillMaxWidth().pointerInput(Unit) {
            // The Initial pass sees each press before the card's children do, and the loop never
            // consumes the event. Buttons and fields inside the card therefore still get their
            // clicks after the draft has been dismissed.
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    if (event.type == PointerEventType.Press && controller.updateDraft.isNotEmpty()) controller.dismissUpdateDraft()
                }
            }
        }.onPreviewKeyEvent {
            // The handler returns false so the key event continues on to focused text fields;
            // asking for the main contract is only a side effect of typing.
            if (it.type == KeyEventType.KeyDown) controller.requestMainContractOnUse()
            false
        },
        padding = PaddingValues(12.dp)
    ) { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A loaded ticket replaces the editors entirely, so the price and bracket inputs
            // cannot be edited until the ticket is unloaded.
            if (ticket.loaded) {
                LoadedOrder(ticket, text, wpf, canModify) {
                    controller.selectFromTicket()
                }
            } else {
                PriceControls(controller, desk, ticket, text, wpf)
                Spacer(Modifier.height(1.dp))
                BracketControls(controller, ticket, text, wpf)
            }
            // Clicking only calls submitCurrent; whether that leads to a confirmation draft is up
            // to the controller.
            Button(
                onClick = controller::submitCurrent,
                enabled = canSubmit,
                colors = ButtonDefaults.buttonColors(wpf.success, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth().height(36.dp)
            ) { Text(text.tr("提交净仓", "Net Trade"), fontWeight = FontWeight.Black) }
            // Unlike submit and modify, flatten ignores the frozen flag and needs no order
            // selection, so positions can still be closed while the desk is frozen.
            OutlinedButton(
                onClick = controller::prepareClose,
                enabled = connected && !desk.hasActivePendingSubmit && desk.authorized,
                border = BorderStroke(1.dp, wpf.warning),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text.tr("平所选 / 全部仓 / 全部挂单", "Flatten Selected / All Positions / All Orders"))
            }
            // When canModify is false this button is left out of the layout rather than shown
            // disabled.
            if (canModify) Button(
                onClick = controller::prepareModify,
                colors = ButtonDefaults.buttonColors(wpf.accent, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth().height(34.dp)
            ) { Text(text.tr("修改已加载挂单", "Modify Loaded Order"), fontWeight = FontWeight.Bold) }

            // The dialog stays composed for as long as the draft is non-empty. The Cancel button,
            // a click outside the dialog and any press on the card all clear it through
            // dismissUpdateDraft.
            val draft = controller.updateDraft
            if (draft.isNotEmpty()) {
                // The body shows the draft's preview summary, localized with text.zh, in monospace
                // and clipped at nine lines. A CLOSE intent tints the border and a 5.5 percent
                // alpha background with the danger colour; any other intent uses the accent
                // colour.
                AlertDialog(
                    onDismissRequest = controller::dismissUpdateDraft,
                    confirmButton = {
                        Button(
                            onClick = controller::confirmUpdate,
                            colors = ButtonDefaults.buttonColors(
                                if (draft.intent == SubmissionIntent.CLOSE) wpf.danger else wpf.accent,
                                contentColor = Color.White
                            )
                        ) {
                            Text(
                                when {
                                    // The label is chosen in order: a close draft gets Confirm
                                    // Close. Otherwise, if the controller's resubmit message
                                    // equals this exact text, the label is plain Confirm. Every
                                    // other case gets Confirm Submission.
                                    draft.intent == SubmissionIntent.CLOSE -> text.tr("确认平仓", "Confirm Close")
                                    ManualDesk.automaticResubmitMessage ==
                                            "调整后将自动重新提交一次，不会重复提交。" -> text.tr("确认", "Confirm")
                                    else -> text.tr("确认提交", "Confirm Submission")
                                }
                            )
                        }
                    },
                    dismissButton = {
                        OutlinedButton(onClick = controller::dismissUpdateDraft) {
                            Text(text.tr("取消", "Cancel"))
                        }
                    },
                    text = {
                        Text(
                            localizeServerMessage(draft.preview.summary, text.zh),
                            Modifier.fillMaxWidth().border(
                                1.dp,
                                if (draft.intent == SubmissionIntent.CLOSE) wpf.closeBorder else wpf.executionBorder,
                                WpfTheme.small
                            ).background(
                                (if (draft.intent == SubmissionIntent.CLOSE) wpf.danger else wpf.accent)
                                    .copy(alpha = .055f),
                                WpfTheme.small
                            ).border(
                                1.dp, if (draft.intent == SubmissionIntent.CLOSE) wpf.closeBorder else wpf.separator,
                                WpfTheme.small
                            ).widthIn(max = 780.dp).padding(
                                start = 14.dp, end = 12.dp, top = 12.dp, bottom = 18.dp
                            ),
                            color = wpf.text,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            softWrap = true,
                            maxLines = 9,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Clip
                        )
                    },
                    shape = WpfTheme.small,
                    properties = DialogProperties(usePlatformDefaultWidth = false),
                    modifier = Modifier.widthIn(min = 360.dp, max = 820.dp),
                    containerColor = wpf.card,
                    textContentColor = wpf.text
                )
            }
        }
    }
}
