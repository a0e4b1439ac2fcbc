/*
 * Renders the manual-desk chart toolbar in a wrapping row. It holds an instrument box with a
 * contract picker, a period combo, an optional view combo and a reload button. Every value is read
 * from DeskState, and every change goes back through ManualDesk, so the composable keeps no state
 * of its own. The caller's choose callback is shared by the picker button and the F4 key. The view
 * change and the chart reload both go through controller.run with a string key.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.DeskState
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.protocol.displayText

/**
 * connected is passed to both the picker button and the reload button, so both follow the
 * connection state.
 */
@Suppress("LongParameterList")
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChartToolbar(
    desk: DeskState,
    controller: ManualDesk,
    text: UiText,
    connected: Boolean,
    choose: () -> Unit,
) {
    // FlowRow moves the controls onto a new line when the window is too narrow to fit them side by
    // side.
    FlowRow {
        // The key handler sits on the whole instrument row, so F4 works whether focus is in the
        // text box or on the button.
        Row(
            Modifier
                .width(180.dp)
                .padding(bottom = 8.dp)
                // F4 opens the contract picker from the instrument box
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.F4) {
                        // Only KeyDown is matched, so releasing F4 does not open the picker a
                        // second time.
                        choose()
                        // Returning true consumes the key event, so the child controls never
                        // receive F4.
                        true
                    } else {
                        false
                    }
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The change handler is empty, so the box always shows desk.instrumentLabel, and text
            // typed into it is not stored.
            WTextBox(
                displayText(desk.instrumentLabel),
                {},
                Modifier.weight(1f),
                automationId = "manual-instrument",
                tooltip = text.tr("所选图表标的，按 F4 选择", "Selected chart instrument; press F4 to choose"),
            )
            WButton(
                text.tr("选择合约", "Choose contract"),
                choose,
                Modifier.padding(start = 4.dp).width(32.dp),
                WStyle.Icon,
                "search",
                connected,
                "manual-choose",
                contentPadding = PaddingValues(6.dp),
                minWidth = 30.dp,
            )
        }
        // Each choice maps a stored value to its label. For example, picking "1h" passes "60" to
        // setTimeframe.
        WCombo(
            desk.timeframe,
            listOf(
                Choice("1", "1m"),
                Choice("5", "5m"),
                Choice("15", "15m"),
                Choice("60", "1h"),
                Choice("1D", "1D"),
            ),
            { controller.setTimeframe(it) },
            Modifier.padding(bottom = 8.dp),
            automationId = "manual-timeframe",
            label = text.tr("周期", "Period"),
            width = 80.dp,
        )
        // The view combo appears only when desk.continuous has entries.
        if (desk.continuous.isNotEmpty()) {
            WCombo(
                desk.mainView,
                listOf(
                    Choice("trade", text.tr("主力交易", "Trade main")),
                    Choice("history", text.tr("连续历史", "Continuous history")),
                ),
                { controller.run("view") { controller.selectMainView(it) } },
                Modifier.width(132.dp).padding(bottom = 8.dp),
                automationId = "manual-view",
                label = text.tr("视图", "View"),
                width = 0.dp,
            )
        }
        // The button's flag is true only when connected, an instrument is set, and "chart-load" is
        // absent from desk.busy. That is the same key that is passed to controller.run.
        WButton(
            text.tr("刷新", "Reload"),
            { controller.run("chart-load") { controller.loadChart() } },
            Modifier.padding(bottom = 8.dp),
            WStyle.Text,
            "refresh",
            connected && "chart-load" !in desk.busy && desk.instrument.isNotEmpty(),
            "manual-chart-load",
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 5.dp),
            minWidth = 60.dp,
        )
    }
}
