/*
 * Lays out the manual orders page inside a size-aware box, choosing between a stacked column and a
 * side-by-side row from the available width and height. The same Center and Side panels appear in
 * both arrangements with the same state objects, so switching layout on resize keeps their state.
 * The page height also decides whether the dock starts expanded.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.platform.DesktopServices
import kotlinx.serialization.json.JsonObject

/**
 * Only the modifier passed to Center and Side differs between the two branches; every other
 * argument is forwarded unchanged.
 */
@Composable
private fun BoxWithConstraintsScope.manualOrdersPageContent(
    dockTouched: MutableState<Boolean>,
    dockExpanded: MutableState<Boolean>,
    desk: ManualDesk,
    text: UiText,
    connected: Boolean,
    dark: Boolean,
    run: (String, suspend () -> Unit) -> Unit,
    wpf: WpfTheme,
    deskState: State<ManualDeskState>,
    picker: MutableState<PickerCallback?>,
    state: JsonObject,
    groupId: String,
    query: String,
    services: DesktopServices,
    group: JsonObject,
    invoke: (ManualAccount, Action, JsonObject) -> JsonObject,
    open: (ManualAccount) -> Unit,
    dockTab: MutableState<DockTab>,
    selectedRow: JsonObject?,
    working: Boolean,
    sideTab: MutableState<SideTab>,
    frozen: Boolean,
    watchState: State<WatchState>,
) {
    // Narrow windows stack the center above the side panel; wider ones lay them out in a row.
    val stacked = maxWidth < ManualStackWidth
    // Only the row layout can be short: once stacked, shortSide is always false, whatever the
    // height.
    val shortSide = !stacked && maxHeight < 610.dp
    val roomy = maxHeight >= 520.dp || stacked
    // Runs on first composition and again whenever roomy flips. For example, a 500dp-tall row
    // layout collapses the dock. Once dockTouched is true, the user's own choice is never
    // overridden.
    LaunchedEffect(roomy) {
        if (!dockTouched.value) dockExpanded.value = roomy
    }
    if (stacked) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The weights split the column height 640:760, so Center gets about 46% and Side about
            // 54%.
            Center(desk, text, connected, dark, run, wpf, deskState, picker, dockExpanded, dockTouched, state, groupId, query, services, group, invoke, open, dockTab, selectedRow, working, sideTab, frozen, Modifier.fillMaxWidth().weight(640f))
            Side(shortSide, text, desk, connected, state, sideTab, watchState, picker, deskState, wpf, Modifier.fillMaxWidth().weight(760f))
        }
    } else {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // Center takes all width left after the 8dp divider and the 360dp side panel, but
            // never less than 280dp.
            Center(desk, text, connected, dark, run, wpf, deskState, picker, dockExpanded, dockTouched, state, groupId, query, services, group, invoke, open, dockTab, selectedRow, working, sideTab, frozen, Modifier.weight(1f).widthIn(min = 280.dp).fillMaxHeight())
            Box(
                Modifier.width(8.dp).fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                // A 6dp bar centred in the 8dp slot leaves 1dp of space on each side.
                Box(Modifier.width(6.dp).fillMaxHeight().background(wpf.c("OutlineVariant")))
            }
            Side(shortSide, text, desk, connected, state, sideTab, watchState, picker, deskState, wpf, Modifier.width(360.dp).fillMaxHeight())
        }
    }
}
