/*
 * Acts as a key handler: Ctrl+Shift+X on key-down, while the engine is connected, launches the
 * group disarm-all command.
 */
package com.brineza.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineStatus
import com.brineza.desktop.protocol.ProcessEngineClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DisarmAllShortcut(
    private val scope: CoroutineScope,
    private val status: State<EngineStatus>,
    private val client: ProcessEngineClient,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so one press does not also fire on key-up; the status is read
        // afresh for each event.
        val matches = event.type == KeyEventType.KeyDown &&
            event.key == Key.X &&
            event.isCtrlPressed &&
            event.isShiftPressed &&
            status.value == EngineStatus.Connected
        if (matches) {
            // Launched in the scope with any failure swallowed, so the handler returns at once and
            // never throws.
            scope.launch { runCatching { client.call(EngineCommand.GroupDisarmAll) } }
        }
        // True tells Compose the event is consumed.
        return matches
    }
}
