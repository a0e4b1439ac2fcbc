/*
 * Immutable value pairing an id with a WorkspaceTarget; equality compares both fields.
 */
package com.brineza.desktop.ui

data class AlertEpisode(val id: String, val target: WorkspaceTarget)
