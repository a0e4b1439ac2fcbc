/*
 * Compose disposal hook that resets a shared string state when its effect leaves composition.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Clears the push key state when the effect is disposed. */
class PushSettingsKeyReset(private val keyState: MutableState<String>) : DisposableEffectResult {
    override fun dispose() {
        // The write goes through MutableState, so composables that read the key see the reset.
        keyState.value = ""
    }
}
