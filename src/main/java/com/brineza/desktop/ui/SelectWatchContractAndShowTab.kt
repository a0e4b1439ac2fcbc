/*
 * Selects the symbol's watch contract, then switches the side tab to index 1 once that suspending
 * call returns.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import com.brineza.desktop.model.ManualDesk

private suspend fun selectWatchContractAndShowTab(desk: ManualDesk, symbol: String, sideTab: MutableState<Int>) {
    desk.selectWatchContract(symbol)
    sideTab.value = 1
}
