/*
 * Reads a Pine script picked through the desktop services into the current draft. It replaces the
 * draft's script text and sometimes its name. Failures go to the shared editor failure handler.
 * The loading flag is cleared in every outcome, so the caller is expected to set it first.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import com.brineza.desktop.model.PineDraft
import com.brineza.desktop.platform.DesktopServices
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

private suspend fun loadPineFile(
    services: DesktopServices,
    text: UiText,
    row: JsonObject?,
    draftState: MutableState<PineDraft>,
    notify: (String) -> Unit,
    loadingFile: MutableState<Boolean>,
) = try {
    // A null selection leaves the draft unchanged.
    services.chooseTextFile(text.tr("载入 Pine 脚本", "Load Pine script"), listOf("pine", "txt"), 524288)?.let { selected ->
        val draft = draftState.value
        draftState.value = draft.copy(
            script = selected.text,
            // A new strategy that still has its default name takes the file name.
            name = if (row == null && draftState.value.name.startsWith(text.tr("策略", "Strategy"))) {
                selected.name.take(60)
            } else {
                draftState.value.name
            },
        )
    }
} catch (error: CancellationException) {
    // Cancellation is rethrown so the coroutine stops instead of being reported as an error.
    throw error
} catch (error: Exception) {
    pineEditorFailure(notify, text, error)
} finally {
    loadingFile.value = false
}
