/*
 * Passes the url field of the latest-update summary to the desktop services' project-link opener.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.text

import kotlinx.serialization.json.JsonObject

/**
 * Opens the "url" of the latest-update summary as a project link.
 */
internal suspend fun openLatestUrl(services: DesktopServices, latest: JsonObject) {
    // No default is substituted here; the extracted text goes through unchanged.
    services.openProjectLink(latest.text("url"))
}
