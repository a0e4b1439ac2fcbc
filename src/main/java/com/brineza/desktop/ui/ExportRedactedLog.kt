/*
 * Asks the user for a folder, sends the engine a log-export command with that folder, and stores
 * the returned path in shared state; any failure is reported as a localized engine message.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal suspend fun exportRedactedLog(
    services: DesktopServices,
    uiText: UiText,
    report: (String) -> Unit,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    exported: MutableState<String>,
    exporting: MutableState<Boolean>,
) {
    try {
        // A null from the picker means the user cancelled; returning here still runs finally, so
        // the exporting flag resets without a report.
        val folder = services.chooseDirectory(
            uiText.tr("选择脱敏日志保存目录", "Choose the folder for the redacted log"),
        ) ?: return
        val result = invoke(EngineCommand.LogExport, buildJsonObject { put("folder", folder) })
        exported.value = result.jsonObject.text("path")
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an export error.
        throw cause
    } catch (cause: Exception) {
        // Exceptions that are not EngineException pass an empty code.
        report(engineMessage((cause as? EngineException)?.code.orEmpty(), cause.message.orEmpty(), uiText.language))
    } finally {
        exporting.value = false
    }
}
