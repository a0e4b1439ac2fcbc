/*
 * Turns pointer releases on a table row into a double-click action, listening in the initial pass
 * so the row sees them before its children do. When two releases come within doubleClick
 * milliseconds, the row is selected, then either the opener is called or the current row JSON is
 * copied into details. The click timing lives only inside one run of the handler. The State
 * wrappers are read at click time, so the latest callbacks apply.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.serialization.json.JsonObject

private class DataTableRowClickHandler(
    private val clickable: Boolean,
    private val doubleClick: Long,
    private val rowKey: String,
    private val select: State<(String) -> Unit>,
    private val opener: State<((String) -> Unit)?>,
    private val current: State<JsonObject>,
    private val details: MutableState<JsonObject?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A row that cannot be clicked installs no listener at all.
        if (!clickable) return
        // Long.MIN_VALUE means no first click is waiting.
        var lastClickAt = Long.MIN_VALUE
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Only a press that ends in a release counts; moves and new presses are skipped.
                val up = event.changes.firstOrNull { change ->
                    change.previousPressed && !change.pressed
                } ?: continue
                // A second release within the double-click interval opens the row
                if (
                    lastClickAt != Long.MIN_VALUE &&
                    up.uptimeMillis - lastClickAt <= doubleClick
                ) {
                    // Resetting here makes a third quick click start a new pair instead of opening
                    // the row again.
                    lastClickAt = Long.MIN_VALUE
                    select.value(rowKey)
                    val open = opener.value
                    if (open != null) {
                        open(rowKey)
                    } else {
                        details.value = current.value
                    }
                } else {
                    // For example, with doubleClick 300, releases at 1000 and 1250 open the row,
                    // since 250 ≤ 300.
                    lastClickAt = up.uptimeMillis
                }
            }
        }
    }
}
