/*
 * Sends a place request through the desk's shared submit call and suspends until it returns.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.ManualDesk

private suspend fun submitPlace(controller: ManualDesk) {
    controller.submit("place")
}
