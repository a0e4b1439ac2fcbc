/*
 * Sends one broker query for the gateway held in the draft, turns the response into system names
 * and publishes them to the picker state. A failure becomes a status message that prefers the
 * engine's coded message over generic text. Cancellation propagates untouched. The listing flag is
 * cleared in finally, so the caller sets it before calling.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import com.brineza.desktop.model.RithmicConnectionDraft
import com.brineza.desktop.model.rithmicSystemNames
import com.brineza.desktop.model.rithmicSystemsQuery
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Fill the broker's system picker from the gateway's listing, reporting an
 *  empty listing or a failed lookup, and clear the listing flag when done. */
internal suspend fun loadRithmicSystems(
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    report: (status: String) -> Unit,
    text: UiText,
    draft: MutableState<RithmicConnectionDraft>,
    systems: MutableState<List<String>>,
    listing: MutableState<Boolean>
) {
    try {
        val response = invoke(
            EngineCommand.ConnectionBrokerQuery,
            rithmicSystemsQuery(draft.value.gateway)
        )
        // The list is replaced even when it is empty, so systems from an earlier gateway do not
        // linger.
        systems.value = rithmicSystemNames(response)
        if (systems.value.isEmpty()) {
            report(
                text.tr(
                    "该网关没有返回系统列表",
                    "The gateway listed no systems"
                )
            )
        }
    } catch (cancelled: CancellationException) {
        // This is rethrown so a cancelled coroutine stops instead of reporting a lookup failure,
        // which the generic Exception branch below would otherwise do.
        throw cancelled
    } catch (failure: Exception) {
        // An EngineException with a non-empty code goes through engineMessage. Any other failure,
        // or an empty code, falls back to the generic text.
        report(
            (failure as? EngineException)?.code
                ?.takeIf { it.isNotEmpty() }
                ?.let { code -> engineMessage(code, failure.message.orEmpty(), text.language) }
                ?: text.tr("系统列表查询失败", "The system lookup failed")
        )
    } finally {
        // This runs on success, failure and cancellation alike.
        listing.value = false
    }
}
