/*
 * Opens a link and reports any failure through the shared message state.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import com.brineza.desktop.platform.DesktopServices
import java.util.concurrent.CancellationException

internal suspend fun openLinkAndReport(services: DesktopServices, url: String, message: MutableState<String>) {
    // Cancellation is rethrown so the coroutine still stops; other errors store their message,
    // with null becoming empty.
    try { services.openBrandLink(url) } catch (error: CancellationException) { throw error } catch (error: Exception) { message.value = error.message.orEmpty() }
}
