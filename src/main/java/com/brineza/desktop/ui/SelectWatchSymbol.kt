/*
 * Selects a watch contract by symbol without changing the side tab.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.ManualDesk

private suspend fun selectWatchSymbol(desk: ManualDesk, symbol: String) {
    desk.selectWatchContract(symbol)
}
