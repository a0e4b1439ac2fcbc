/*
 * Sends the draft's inspection payload to the engine as a PineInspect command and stores the
 * formatted report for display. Errors other than cancellation go to the editor failure handler,
 * and the checking flag is cleared in every outcome.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import com.brineza.desktop.model.PineDraft
import com.brineza.desktop.protocol.EngineCommand
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

private suspend fun checkPineScript(
    send: suspend (EngineCommand, JsonObject?) -> JsonElement,
    text: UiText,
    draftState: MutableState<PineDraft>,
    reportState: MutableState<String>,
    notify: (String) -> Unit,
    checkingState: MutableState<Boolean>,
) = try {
    reportState.value = pineInspection(send(EngineCommand.PineInspect, draftState.value.inspection()).jsonObject, text)
} catch (error: CancellationException) {
    // Cancellation propagates instead of being reported.
    throw error
} catch (error: Exception) {
    pineEditorFailure(notify, text, error)
} finally {
    checkingState.value = false
}
