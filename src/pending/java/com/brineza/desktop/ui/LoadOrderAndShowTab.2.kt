/*
 * Loads the desk's order, then switches the side panel to tab index 1.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import com.brineza.desktop.model.ManualDesk

private fun loadOrderAndShowTab(desk: ManualDesk, sideTab: MutableState<Int>) {
    desk.loadOrder()
    sideTab.value = 1
}
