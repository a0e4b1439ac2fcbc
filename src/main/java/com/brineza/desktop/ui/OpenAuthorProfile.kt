/*
 * Opens a fixed profile address through the project-link opener and needs no input.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.platform.DesktopServices

/**
 * Opens the author's GitHub profile as a project link.
 */
internal suspend fun openAuthorProfile(services: DesktopServices) {
    services.openProjectLink("https://github.com/example-vendor")
}
