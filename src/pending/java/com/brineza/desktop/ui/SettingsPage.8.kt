/*
 * Builds the push-notification settings controls: a masked SendKey field with save, remove and
 * test buttons, plus one switch per push event. Each user action becomes an engine command with a
 * small JSON payload. That command is passed to pushSettingsCardSend along with the shared busy
 * state, invoke and report. The notify object supplies the current settings, and usable,
 * connected, hasKey and busy decide which controls are enabled. Removing the key goes through a
 * confirmation dialog rather than sending at once.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// SendKey input and the save / remove / test actions of the push settings card.
@Composable
private fun FlowRowScope.PushSettingsCardActions(
    usable: Boolean,
    controlsEnabled: Boolean,
    text: UiText,
    report: (String) -> Unit,
    scope: CoroutineScope,
    invoke: suspend (EngineCommand, JsonObject) -> EngineRpcResult?,
    connected: Boolean,
    notify: JsonObject,
    hasKey: Boolean,
    openDialog: (SetupDialog?) -> Unit,
    sendKey: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // The field is masked through secret = true and is editable only when both usable and
    // controlsEnabled hold.
    WTextBox(
        value = pushSettingsCardKey(sendKey),
        onValueChange = remember { { pushSettingsCardKeyChanged(sendKey, it) } },
        modifier = Modifier.padding(end = 10.dp, bottom = 8.dp).width(300.dp),
        enabled = usable && controlsEnabled,
        testTag = "push-key",
        label = "Server酱 SendKey",
        secret = true,
    )
    Action(text.tr("保存 SendKey", "Save SendKey"), "push-save-key", usable && controlsEnabled, WStyle.Tonal, "lock", remember(report, text, scope, invoke) {
        {
            // The input is cleared right away so the key does not stay on screen.
            val key = pushSettingsCardKey(sendKey)
            // The field is cleared even when the pasted value is blank, so a whitespace-only entry
            // also disappears before the prompt is reported.
            setPushSettingsCardKey(sendKey, "")
            if (key.isBlank()) report(text.tr("请先粘贴 SendKey。", "Paste the SendKey first.")) else {
                // Only a non-blank key reaches the engine, wrapped as {"key": key} under
                // NotifyKey.
                scope.pushSettingsCardSend(busy, invoke, report, text, EngineCommand.NotifyKey, buildJsonObject { put("key", key) })
            }
        }
    })
    // The button is disabled while a send is in flight, when notify carries the "frozen" flag, or
    // when no key is stored.
    Action(text.tr("删除", "Remove"), "push-remove-key", connected && !flag(notify, "frozen") && hasKey && !pushSettingsCardBusy(busy), WStyle.Text, "delete", remember(openDialog) {
        {
            // Nothing is sent here. The dialog carries the command, and removal is expressed as
            // NotifyKey with an empty key, {"key": ""}, the same command that saving uses.
            openDialog(
                SetupDialog.Confirm(
                    titleZh = "删除 SendKey",
                    titleEn = "Remove SendKey",
                    bodyZh = "删除后推送会关闭，需要重新保存 SendKey 才能再推送。继续？",
                    bodyEn = "Pushes turn off and need a SendKey saved again. Continue?",
                    command = EngineCommand.NotifyKey,
                    payload = buildJsonObject { put("key", "") },
                ),
            )
        }
    })
    // The test needs only usable and a stored key. Unlike remove, it does not check connected,
    // frozen or busy itself.
    Action(text.tr("发送测试", "Send test"), "push-test", usable && hasKey, WStyle.Text, "bell", remember(scope, invoke, report, text) {
        { scope.pushSettingsCardSend(busy, invoke, report, text, EngineCommand.NotifyTest, emptyPayload) }
    })
}

private fun CoroutineScope.pushEnabledChanged(
    busy: MutableState<Boolean>,
    invoke: suspend (EngineCommand, JsonObject) -> EngineRpcResult?,
    report: (String) -> Unit,
    text: UiText,
    value: Boolean,
) {
    // Only the changed field is sent: switching push on yields NotifyConfigure with {"enabled":
    // true}.
    pushSettingsCardSend(busy, invoke, report, text, EngineCommand.NotifyConfigure, buildJsonObject { put("enabled", value) })
}

private fun CoroutineScope.pushScopeChanged(
    busy: MutableState<Boolean>,
    invoke: suspend (EngineCommand, JsonObject) -> EngineRpcResult?,
    report: (String) -> Unit,
    text: UiText,
    value: String,
) {
    // The chosen scope string is sent alone, as {"scope": value}, leaving other settings out of
    // the payload.
    pushSettingsCardSend(busy, invoke, report, text, EngineCommand.NotifyConfigure, buildJsonObject { put("scope", value) })
}

private fun CoroutineScope.pushEventChanged(
    busy: MutableState<Boolean>,
    invoke: suspend (EngineCommand, JsonObject) -> EngineRpcResult?,
    report: (String) -> Unit,
    text: UiText,
    event: String,
    value: Boolean,
) {
    // The event flag is nested one level deep. Turning event E off sends {"events": {E: false}},
    // naming just that one event.
    pushSettingsCardSend(busy, invoke, report, text, EngineCommand.NotifyConfigure, buildJsonObject { put("events", buildJsonObject { put(event, value) }) })
}

@Composable
private fun PushEventSwitch(
    notify: JsonObject,
    event: String,
    label: String,
    usable: Boolean,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    invoke: suspend (EngineCommand, JsonObject) -> EngineRpcResult?,
    report: (String) -> Unit,
    text: UiText,
) {
    // The switch state is read from notify's "events" object. Because event is a remember key, a
    // switch reused for another event gets a fresh handler.
    WSwitch(
        value = flag(obj(notify, "events"), event),
        onValueChange = remember(scope, invoke, report, text, event) { { scope.pushEventChanged(busy, invoke, report, text, event, it) } },
        enabled = usable,
        testTag = "push-event-$event",
        label = label,
    )
}
