/*
 * Loads the desk's order, then selects side tab 1 once loading returns.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState

import com.brineza.desktop.model.ManualDesk

internal suspend fun loadOrderAndShowTab(desk: ManualDesk, sideTab: MutableState<Int>) {
  desk.loadOrder()
  sideTab.value = 1
}
