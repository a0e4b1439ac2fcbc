/*
 * Clears the held webhook secret when the owning Compose effect is disposed.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WebhookSecretDisposable(
    private val secret: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() { secret.value = null }
}
