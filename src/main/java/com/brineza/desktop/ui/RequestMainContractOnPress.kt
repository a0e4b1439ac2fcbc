/*
 * Listens to pointer events for as long as the enclosing coroutine runs, and asks the desk for its
 * main contract on every press.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import com.brineza.desktop.model.ManualDesk

internal suspend fun AwaitPointerEventScope.requestMainContractOnPress(controller: ManualDesk) {
    while (true) {
        // The Initial pass sees events before child elements, and nothing here consumes them, so
        // children still receive every press.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) {
            controller.requestMainContractOnUse()
        }
    }
}
