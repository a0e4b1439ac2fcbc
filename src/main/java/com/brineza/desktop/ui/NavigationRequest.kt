/*
 * Pairs a workspace target with a serial, so repeated requests compare unequal.
 */
package com.brineza.desktop.ui

internal data class NavigationRequest(
    val serial: Long,
    val target: WorkspaceTarget,
)
