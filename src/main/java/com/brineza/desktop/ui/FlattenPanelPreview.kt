/*
 * Asks the engine for a live flatten preview of one group, then opens the flatten review dialog
 * with the reply and the caller's state. Any other failure becomes a localized message through
 * report. The loading flag is cleared on every outcome.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Run the live-only flatten preview and open its review. */
internal suspend fun flattenPanelPreview(
    open: (SetupDialog) -> Unit,
    send: suspend (EngineCommand, JsonObject) -> JsonElement,
    state: JsonObject,
    report: (String) -> Unit,
    text: UiText,
    id: String,
    loading: MutableState<Boolean>,
) {
    try {
        // The mode is always live. If the reply is not a JSON object, the jsonObject conversion
        // throws, and the general handler below reports it.
        val result = send(EngineCommand.GroupFlattenPreview, buildJsonObject {
            put("groupId", id)
            put("mode", "live")
        }).jsonObject
        open(SetupDialog.FlattenReview(result, state))
    } catch (cause: CancellationException) {
        // This catch must stay ahead of the Exception catch, because CancellationException is an
        // Exception and would otherwise be reported as an error.
        throw cause // cooperate with cancellation
    } catch (cause: Exception) {
        // An EngineException supplies its code. Any other exception supplies only its message,
        // with the code left blank.
        report(engineMessage((cause as? EngineException)?.code.orEmpty(), cause.message.orEmpty(), text.language))
    } finally {
        loading.value = false // every path resets
    }
}
