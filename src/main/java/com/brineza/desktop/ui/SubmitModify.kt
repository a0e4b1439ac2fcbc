/*
 * Sends a modify request through the desk's shared submit call and suspends until it returns.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.ManualDesk

private suspend fun submitModify(controller: ManualDesk) {
    controller.submit("modify")
}
