/*
 * Compose disposal hook that tells the settings session to flush when the owning effect is torn
 * down.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

import com.brineza.desktop.model.SettingsSession

/** Flushes the settings session when the effect is disposed. */
class SettingsLeaveFlush(private val editor: SettingsSession) : DisposableEffectResult {
    override fun dispose() {
        // The effect runtime decides when this runs, on leaving composition or when the effect's
        // keys change.
        editor.flushOnLeave()
    }
}
