/*
 * Key handler that runs the choose callback when F4 or Enter is pressed.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ChartToolbarChooseKeyFilter(private val choose: () -> Unit) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    // Key-up events and all other keys return false, so the event keeps propagating.
    if (event.type != KeyEventType.KeyDown || (event.key != Key.F4 && event.key != Key.Enter)) return false
    choose()
    return true
  }
}
