/*
 * Holds one alert's id, text, navigation target and blocked flag, which defaults to false.
 */
package com.brineza.desktop.ui

internal data class WorkspaceAlert(
    val id: String,
    val title: String,
    val detail: String,
    val target: WorkspaceTarget,
    val blocked: Boolean = false,
)
