/*
 * Closes the manual desk when the Compose disposable effect that owns it leaves composition.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.brineza.desktop.model.ManualDesk

internal class ManualDeskDisposer(private val desk: ManualDesk) : DisposableEffectResult {
    override fun dispose() = desk.close()
}
