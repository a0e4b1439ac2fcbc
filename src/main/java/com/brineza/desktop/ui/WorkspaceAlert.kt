/*
 * Holds one alert's id, text, navigation target and needs-action flag, which defaults to false.
 */
package com.brineza.desktop.ui

internal data class WorkspaceAlert(
    val id: String,
    val title: String,
    val detail: String,
    val target: WorkspaceTarget,
    val needsAction: Boolean = false,
)
