/*
 * Closes the workspace alert tracker when its Compose disposable effect leaves composition.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

internal class AlertTrackerDisposer(private val tracker: WorkspaceAlertTracker) : DisposableEffectResult {
    override fun dispose() = tracker.close()
}
