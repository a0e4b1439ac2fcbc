/*
 * Connects the chart's drag handles to ChartSession's drag calls and holds the sizing math for bar
 * spacing and scrolling. Start helpers store the current price range in a shared frozen state only
 * when the session accepts the drag, and finish and cancel clear it again. DragHandle turns
 * pointer drags into start, move, finish or cancel calls, reading each callback through State so
 * the newest lambdas run without restarting the gesture detector. Move, finish and cancel only
 * reach the session after a start that returned true.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.ChartGesture
import com.brineza.desktop.model.ChartLine
import com.brineza.desktop.model.ChartSession
import com.brineza.desktop.model.ChartViewState
import com.brineza.desktop.model.fixedDecimal
import kotlin.math.roundToInt

// Drag, range and sizing helpers of the trading chart, and the drag-handle surface.

// The price range is frozen while a drag is running so the axis does not rescale under the cursor.
private fun ChartSession.startOrderDrag(line: ChartLine, range: Pair<Double, Double>, frozen: MutableState<Pair<Double, Double>?>): Boolean {
    val started = startOrderDrag(line)
    if (started) {
        // The range is stored only when the session accepts the drag, so a refused start leaves
        // the axis free to rescale.
        frozen.value = range
    }
    return started
}

private fun ChartSession.moveOrderDrag(geometry: State<ChartGeometry>, y: Float, allow: Boolean) {
    val current = geometry.value
    // A pointer above or below the plot area sends null instead of a price extrapolated beyond the
    // axis.
    moveDrag(if (y in 0f..current.plotHeight) current.price(y) else null, allow)
}

private fun ChartSession.finishOrderDrag(onGesture: (ChartGesture) -> Unit, frozen: MutableState<Pair<Double, Double>?>) {
    // The frozen range is cleared before finishDrag, so it is released even when no gesture
    // results; onGesture runs only for a non-null result.
    frozen.value = null
    finishDrag()?.let(onGesture)
}

private fun ChartSession.cancelOrderDrag(frozen: MutableState<Pair<Double, Double>?>) {
    frozen.value = null
    cancelDrag()
}

/**
 * Mirrors the order-line helpers above, but the session selects the ticket value by its field
 * name.
 */
private fun ChartSession.startTicketDrag(field: String, range: Pair<Double, Double>, frozen: MutableState<Pair<Double, Double>?>): Boolean {
    val started = startTicketDrag(field)
    if (started) {
        frozen.value = range
    }
    return started
}

private fun ChartSession.moveTicketDrag(geometry: State<ChartGeometry>, y: Float, allow: Boolean) {
    val current = geometry.value
    moveDrag(if (y in 0f..current.plotHeight) current.price(y) else null, allow)
}

private fun ChartSession.finishTicketDrag(onGesture: (ChartGesture) -> Unit, frozen: MutableState<Pair<Double, Double>?>) {
    frozen.value = null
    finishDrag()?.let(onGesture)
}

private fun ChartSession.cancelTicketDrag(frozen: MutableState<Pair<Double, Double>?>) {
    frozen.value = null
    cancelDrag()
}

// Fits all bars into the plot width, leaving five empty bar slots on the right.
private fun fitBars(
    width: Float,
    view: State<ChartViewState>,
    barSpacing: MutableState<Float>,
    rightIndex: MutableState<Float>
) {
    // With no bars, count becomes 1 to avoid dividing by zero, and lastIndex is -1, so rightIndex
    // ends at 4.
    val count = view.value.bars.size.coerceAtLeast(1)
    // For example, a width of 800 with 95 bars gives 800 / 100 = 8. With 1000 bars the result is
    // 0.79, which is raised to the 2 minimum.
    barSpacing.value = (width / (count + 5)).coerceIn(2f, 40f)
    rightIndex.value = view.value.bars.lastIndex.toFloat() + 5f
}

private fun showLatest(view: State<ChartViewState>, rightIndex: MutableState<Float>) {
    rightIndex.value = view.value.bars.lastIndex.toFloat() + 5f
}

private fun priceToY(geometry: ChartGeometry, price: Double): Float =
    geometry.y(price)

private fun yToPrice(geometry: ChartGeometry, y: Float): Double =
    geometry.price(y)

/**
 * rightIndex is the bar index at the right edge. For example, width 800, rightIndex 104, spacing 8
 * and index 99 give 800 - 5 * 8 = 760.
 */
private fun barX(width: Float, rightIndex: MutableState<Float>, barSpacing: MutableState<Float>, index: Int): Float =
    width - (rightIndex.value - index) * barSpacing.value

private fun formatNumber(precision: Int, value: Double): String =
    fixedDecimal(value, precision)

// Places a handle 8dp from the left edge, vertically centred on its price line.
private fun handleOffset(density: Density, lineY: Float, height: Float): IntOffset =
    IntOffset(with(density) { 8.dp.roundToPx() }, (lineY - height / 2).roundToInt())

@Composable
private fun DragHandle(
    color: Color,
    enabled: Boolean,
    testTag: String,
    description: String,
    key: String,
    onStart: State<() -> Boolean>,
    latestY: State<Float>,
    onMove: State<(Float, Boolean) -> Unit>,
    onFinish: State<() -> Unit>,
    onCancel: State<() -> Unit>,
    text: String
) {
    // The handle is drawn at 0.92 alpha when enabled and 0.45 when disabled, so a disabled handle
    // looks dimmed.
    Surface(
        modifier = Modifier
            .height(22.dp)
            .widthIn(max = 260.dp)
            .testTag(testTag)
            .semantics { contentDescription = description }
            .pointerInput(key, enabled) {
                // active is recreated whenever key or enabled changes, so a drag never carries
                // over into a restarted detector.
                var active = false
                detectDragGestures(
                    onDragStart = { active = enabled && onStart.value.invoke() },
                    onDragEnd = {
                        if (active) {
                            onFinish.value.invoke()
                            active = false
                        }
                    },
                    onDragCancel = {
                        if (active) {
                            onCancel.value.invoke()
                            active = false
                        }
                    },
                    onDrag = { change, _ ->
                        if (active) {
                            // Consuming the change keeps the drag from also reaching parent
                            // gesture handlers.
                            change.consume()
                            // The y value comes from latestY's current value, not from the drag
                            // delta, and moves are always sent with allow set to true.
                            onMove.value.invoke(latestY.value, true)
                        }
                    }
                )
            },
        color = color.copy(alpha = if (enabled) 0.92f else 0.45f),
        shape = MaterialTheme.shapes.extraSmall
    ) {
        // The label stays on one line and is cut with an ellipsis once it reaches the handle's
        // 260dp width limit.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
