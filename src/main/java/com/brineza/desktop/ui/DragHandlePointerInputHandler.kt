/*
 * Runs the press-and-drag gesture for a handle. Each press first asks onStart whether to take it.
 * After that, every move reports a y position built from latestY at the moment of the press, along
 * with a flag that turns on once the pointer has travelled 4 px. Releasing calls onFinish, and
 * losing the pointer calls onCancel. Callbacks are read through State on every use, so the newest
 * lambdas apply without restarting the handler.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragHandlePointerInputHandler(
    private val enabled: Boolean,
    private val onStart: State<() -> Boolean>, private val latestY: State<Float>, private val onCancel: State<() -> Unit>,
    private val onFinish: State<() -> Unit>, private val onMove: State<(Float, Boolean) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() { if (!enabled) return
        // Presses already consumed elsewhere still start a gesture. When onStart refuses, the
        // press is left unconsumed.
        awaitEachGesture { val down = awaitFirstDown(requireUnconsumed = false); if (!onStart.value.invoke()) return@awaitEachGesture
            down.consume(); val originY = latestY.value; var isDrag = false
            while (true) { val event = awaitPointerEvent(); val change = event.changes.firstOrNull { it.id == down.id }
                if (change == null) { onCancel.value.invoke(); return@awaitEachGesture }
                if (!change.pressed) { change.consume(); onFinish.value.invoke(); return@awaitEachGesture }
                val dragDistance = (change.position - down.position).getDistance()
                // Moves shorter than 4 px still count as a click rather than a drag
                if (!isDrag && dragDistance >= 4f) isDrag = true
                // The reported value is absolute, not incremental: an origin of 100 with the
                // pointer moved 12 px down reports 112.
                onMove.value.invoke(originY + (change.position - down.position).y, isDrag)
                change.consume()
            }
        }
    }
}
