/*
 * Turns a stream of Compose interactions into a boolean flag: a press sets it and losing focus
 * clears it.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PressFocusCollector(private val pressFocus: MutableState<Boolean>) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Release, cancel and focus gain leave the flag unchanged, so it stays true after a press
        // until the element loses focus.
        when (value) {
            is PressInteraction.Press -> pressFocus.value = true
            is FocusInteraction.Unfocus -> pressFocus.value = false
            else -> Unit
        }
    }
}
