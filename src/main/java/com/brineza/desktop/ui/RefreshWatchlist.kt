/*
 * Suspends while the desk refreshes its watchlist, with no other UI change.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.ManualDesk

private suspend fun refreshWatchlist(desk: ManualDesk) {
    desk.refreshWatch()
}
