/*
 * Builds the side column of the manual order screen from a watchlist and an order ticket. When
 * shortSide is true, the two share one slot behind tabs whose selected index lives in sideTab;
 * otherwise both are stacked with a divider between them. The watchlist callback passes the shared
 * picker state to openPicker.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.DeskState
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.WatchlistState
import kotlinx.serialization.json.JsonObject

@Composable
private fun ManualOrdersSide(
    shortSide: Boolean,
    text: UiText,
    desk: ManualDesk,
    connected: Boolean,
    state: JsonObject,
    sideTab: MutableState<Int>,
    watchState: State<WatchlistState>,
    picker: MutableState<Pair<Boolean, Pair<String, String>>>,
    deskState: State<DeskState>,
    wpf: WpfTheme,
    modifier: Modifier
) {
    Column(modifier = modifier) {
        if (shortSide) {
            // the side stack tabs Watchlist | Trade
            val sideTabs = listOf("0" to text.tr("品种表", "Watchlist"), "1" to text.tr("交易", "Trade"))
            // Tab keys are the strings "0" and "1", so the Int state is turned into a string to
            // mark the selection and parsed back on click.
            WTabs(sideTabs, sideTab.value.toString(), { sideTab.value = it.toInt() }, tag = "manual-side")
            Spacer(Modifier.height(14.dp))
            // Any index other than 0 shows the ticket.
            if (sideTab.value == 0) {
                // Inside the Column, weight(1f) gives the panel all height left after the tabs and
                // the 14dp spacer.
                WatchlistPanel(desk, watchState.value, text, connected, Modifier.weight(1f)) { openPicker(desk, picker, true) }
            } else {
                TicketPanel(desk, deskState.value, state, text, connected, Modifier.weight(1f))
            }
        } else {
            // tall layout: watchlist on top (240dp), 8dp splitter, order form fills rest
            WatchlistPanel(desk, watchState.value, text, connected, Modifier.height(240.dp)) { openPicker(desk, picker, true) }
            // A 6dp bar centered in an 8dp box leaves 1dp of space above and below it.
            Box(Modifier.fillMaxWidth().height(8.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.fillMaxWidth().height(6.dp).background(wpf.c("OutlineVariant")))
            }
            TicketPanel(desk, deskState.value, state, text, connected, Modifier.weight(1f))
        }
    }
}
