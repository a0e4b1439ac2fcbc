/*
 * The one guarded shutdown of the desktop application, shared by the close request, the failure
 * screen, the self-test and the updater's exit callback: it flushes every session best-effort,
 * stops the engine, removes the owned directory and leaves the application.
 */
package com.brineza.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.PolicyEditors
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.platform.LaunchPlan
import com.brineza.desktop.protocol.ProcessEngineClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun shutdownMain(
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    confirmingClose: MutableState<Boolean>,
    client: ProcessEngineClient,
    plan: LaunchPlan,
    application: ApplicationScope,
    editors: PolicyEditors,
    settings: SettingsSession,
    preferences: DesktopPreferenceSession,
) {
    // The closing flag makes repeat calls no-ops, such as an updater callback arriving
    // during a user close. Each flush is wrapped so one failure cannot skip the remaining
    // flushes or the engine stop, and sessions flush before the engine stops.
    if (closing.value) return
    closing.value = true
    confirmingClose.value = false
    scope.launch {
        runCatching { editors.flushAll() }
        runCatching { settings.flush() }
        runCatching { preferences.flush() }
        client.stop(true)
        plan.owned?.deleteRecursively()
        application.exitApplication()
    }
}
