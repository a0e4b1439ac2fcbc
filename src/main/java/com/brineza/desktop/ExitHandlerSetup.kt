/*
 * Gives the self-updater an exit callback that shuts the desktop application down through
 * shutdownMain, switching to the Main dispatcher first so the shutdown, which receives the Compose
 * state holders and application scope, runs on the UI thread.
 */
package com.brineza.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.PolicyEditors
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.platform.LaunchPlan
import com.brineza.desktop.platform.SelfUpdater
import com.brineza.desktop.protocol.ProcessEngineClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun setUpExitHandler(
    updates: SelfUpdater?,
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
    // With no updater, no exit callback is registered and the call has no effect.
    updates?.exit = {
        withContext(Dispatchers.Main) {
            shutdownMain(scope, closing, confirmingClose, client, plan,
                application, editors, settings, preferences)
        }
    }
}
