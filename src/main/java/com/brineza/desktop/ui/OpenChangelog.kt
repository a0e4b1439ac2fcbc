/*
 * Takes the changelog address from the updates summary, or a fixed default, and opens it through
 * the desktop services.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.text

import kotlinx.serialization.json.JsonObject

/**
 * Opens the changelog link from the updates summary as a project link.
 * Falls back to the default changelog when the summary has none.
 */
internal suspend fun openChangelog(services: DesktopServices, updates: JsonObject) {
    // ifEmpty uses the default only for a zero-length result, so any other text, even whitespace
    // only, is kept.
    val url = updates.text("changelogUrl").ifEmpty {
        "https://github.com/example-vendor/example-releases/blob/main/CHANGELOG.md"
    }
    services.openProjectLink(url)
}
