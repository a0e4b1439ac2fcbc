/*
 * Sends a cancel request through the desk's shared submit call.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.ManualDesk

private suspend fun submitCancel(desk: ManualDesk) {
    desk.submit("cancel")
}
