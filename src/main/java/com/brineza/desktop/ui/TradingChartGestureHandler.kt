/*
 * Turns chart pointer events into zoom, pan, hover and price selection in a single loop. It writes
 * to the shared spacing, rightIndex and hover states. The locals press, isDrag and drag follow one
 * primary press across Move and Release events. A click with no drag inside the plot asks the
 * session to select the price under the pointer.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed

import com.brineza.desktop.model.ChartGesture
import com.brineza.desktop.model.ChartSession

internal class TradingChartGestureHandler(
    private val session: ChartSession,
    private val focus: FocusRequester,
    private val onGesture: (ChartGesture) -> Unit,
    private val current: State<ChartGeometry>,
    private val spacing: MutableState<Float>,
    private val rightIndex: MutableState<Float>,
    private val hover: MutableState<Offset?>,
) {
    suspend fun AwaitPointerEventScope.invoke() {
        var press: Offset? = null; var isDrag = false; var drag = 0f
        while (true) { val event = awaitPointerEvent(); val change = event.changes.firstOrNull() ?: continue
            when (event.type) {
                // Zoom around the pointer: the bar under the cursor stays in place
                PointerEventType.Scroll -> if (session.state.value.drag == null) {
                    // Scrolling with a positive y delta zooms out (×0.85); any other scroll zooms
                    // in (×1.18).
                    val zoom = if (change.scrollDelta.y > 0f) .85f else 1.18f; val anchor = change.position.x
                    // Index under the cursor: with plotWidth 800, anchor 600, spacing 10 and
                    // rightIndex 50, it is 30. After spacing becomes 11.8, rightIndex becomes 30 +
                    // 200/11.8 ≈ 46.95.
                    val anchorIndex = (anchor - current.value.plotWidth) / spacing.value + rightIndex.value
                    // Clamping keeps spacing between 2 and 60 however often the wheel turns.
                    spacing.value = (spacing.value * zoom).coerceIn(2f, 60f)
                    rightIndex.value = anchorIndex - (anchor - current.value.plotWidth) / spacing.value; change.consume() }
                PointerEventType.Move -> { hover.value = change.position; press?.let { start ->
                        if (change.pressed) { if (!isDrag && (change.position - start).getDistance() >= 4f) isDrag = true
                            // drag holds the last x used, starting at the press, so the first pan
                            // step covers everything moved since the press. Moving right 20 px at
                            // spacing 10 lowers rightIndex by 2.
                            if (isDrag) { rightIndex.value = rightIndex.value - (change.position.x - drag) / spacing.value
                                drag = change.position.x } } } }
                PointerEventType.Exit -> hover.value = null
                // Only the primary button starts a press; other buttons leave the current press
                // untouched.
                PointerEventType.Press -> if (event.buttons.isPrimaryPressed) { press = change.position; drag = change.position.x; isDrag = false; focus.requestFocus() }
                // A click counts only without a drag and inside the plot. The y is converted to a
                // price, and a null gesture is ignored.
                PointerEventType.Release -> { val start = press; press = null; if (start != null && !isDrag && change.position.y in 0f..current.value.plotHeight && change.position.x in 0f..current.value.plotWidth) session.selectPrice(current.value.price(
                        change.position.y)).let { gesture -> if (gesture != null) onGesture(gesture) }
                    isDrag = false } } }
    }
}
