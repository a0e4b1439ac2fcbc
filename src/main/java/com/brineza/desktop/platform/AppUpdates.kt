/*
 * Updater contract: progress is a StateFlow, and start, cancel and restart drive it.
 */
package com.brineza.desktop.platform

import kotlinx.coroutines.flow.StateFlow

interface AppUpdates {
    val progress: StateFlow<UpdateProgress>
    fun start(release: ReleasePackage)
    fun cancel()
    fun restart()
}
