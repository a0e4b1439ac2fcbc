/*
 * Turns a key event into a yes-or-no answer on whether it was consumed. Only a key-down of X with
 * Ctrl and Shift held counts, and that passes stopAll, text and errorState to scope.stop.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

// Ctrl+Shift+X stops everything from inside the dialog.
internal class FormDialogKeyHandler(
    private val scope: CoroutineScope,
    private val stopAll: suspend () -> Unit,
    private val text: UiText,
    private val errorState: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type != KeyEventType.KeyDown) {
            // Key-up and other event types are never consumed.
            false
        } else {
            val ctrlPressed = event.isCtrlPressed
            val shiftPressed = event.isShiftPressed
            val xPressed = event.key == Key.X && ctrlPressed && shiftPressed
            // Returns true only for the combination, after starting the stop.
            xPressed.also { handled ->
                if (handled) scope.stop(stopAll, text, errorState)
            }
        }
}
