/*
 * Returned from a DisposableEffect so the desktop services are disposed when the effect leaves
 * composition.
 */
package com.brineza.desktop

import androidx.compose.runtime.DisposableEffectResult

import com.brineza.desktop.platform.AwtDesktopServices

class ServicesDisposer(private val services: AwtDesktopServices) : DisposableEffectResult {
    override fun dispose() = services.dispose()
}
