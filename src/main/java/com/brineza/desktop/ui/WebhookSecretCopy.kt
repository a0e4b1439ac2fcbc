/*
 * Copies a webhook secret through the desktop services and stores a localized message on failure.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineException

private suspend fun copyWebhookSecret(
    services: DesktopServices,
    value: String,
    text: UiText,
    failureState: MutableState<String>,
) {
    runCatching { services.copyText(value) }.onFailure { error ->
        failureState.value = engineMessage((error as? EngineException)?.code.orEmpty(), error.message.orEmpty(), text.language)
    }
}
