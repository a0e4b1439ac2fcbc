/*
 * Renders the push-notification settings card, with a switch for enabling pushes and a combo for
 * which accounts get them, both read from the "notifications" object of the settings. Changes go
 * to the engine through the supplied suspend call, guarded by one shared busy flag. Failures
 * become localized messages passed to report.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Composable
private fun PushSettingsCard(
    settings: JsonObject,
    call: suspend (EngineCommand, JsonObject) -> JsonElement,
    text: UiText,
    enabled: Boolean,
    hasKey: Boolean,
    report: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val notification = objectValue(settings, "notifications")
    // Remembered across recompositions, so a running request keeps blocking new ones until its
    // finally clears the flag.
    val busy = remember { mutableStateOf(false) }

    // Runs one command and then refreshes the snapshot; ignored while a request is running.
    fun send(method: EngineCommand, payload: JsonObject) {
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                call(method, payload)
                call(EngineCommand.Snapshot, emptyPayload)
            } catch (error: CancellationException) {
                // Rethrown so that cancellation of the scope, such as when the card leaves
                // composition, ends the coroutine instead of being reported as an error.
                throw error
            } catch (error: Exception) {
                // Errors that are not EngineException get an empty code, so only their message
                // reaches engineMessage.
                val code = (error as? EngineException)?.code ?: ""
                report(engineMessage(code, error.message.orEmpty(), text.language))
            } finally {
                busy.value = false
            }
        }
    }

    // Turning pushes on needs a key, but while they are already on the switch stays usable without
    // one so they can still be turned off.
    WSwitch(
        checked = notification.flag("enabled"),
        onCheckedChange = { value -> togglePushEnabled(scope, busy, call, report, text, value) },
        enabled = enabled && (hasKey || notification.flag("enabled")),
        testTag = "push-enabled",
        label = text.tr("启用推送", "Enable pushes"),
    )
    // An empty or missing scope is shown as groups.
    WCombo(
        selected = notification.text("scope").ifEmpty { "groups" },
        options = listOf(
            Choice("groups", text.tr("主账户和跟随账户", "Leaders and followers")),
            Choice("leaders", text.tr("只推主账户", "Leaders only")),
            Choice("all", text.tr("所有已连接账户", "All connected accounts")),
        ),
        onSelected = { value -> changePushScope(scope, busy, call, report, text, value) },
        enabled = enabled,
        testTag = "push-scope",
        label = text.tr("推送账户", "Accounts to push"),
        modifier = Modifier.fillMaxWidth(),
    )
}
