/*
 * Requests a live flatten preview for the given group and, on success, opens the flatten review
 * with the engine reply and the passed state. Failures other than cancellation are turned into a
 * localized message for report. The previewing flag is cleared in all cases.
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
internal suspend fun groupPagePreview(
    open: (SetupDialog) -> Unit,
    send: suspend (EngineCommand, JsonObject) -> JsonElement,
    state: JsonObject,
    report: (String) -> Unit,
    text: UiText,
    id: String,
    previewing: MutableState<Boolean>,
) {
    try {
        // The preview is always requested in live mode. A non-object reply makes the jsonObject
        // conversion throw, and that is reported like an engine error.
        val result = send(EngineCommand.GroupFlattenPreview, buildJsonObject {
            put("groupId", id)
            put("mode", "live")
        }).jsonObject
        open(SetupDialog.FlattenReview(result, state))
    } catch (cause: CancellationException) {
        // This comes before the Exception catch, so cancellation propagates instead of showing as
        // an error message.
        throw cause // cooperate with cancellation
    } catch (cause: Exception) {
        // The engine code is used only when the failure is an EngineException. Otherwise the code
        // is blank and only the message is passed on.
        report(engineMessage((cause as? EngineException)?.code.orEmpty(), cause.message.orEmpty(), text.language))
    } finally {
        previewing.value = false // every path resets
    }
}
