/*
 * Names a workspace destination; only page is required, and filter defaults to "all".
 */
package com.brineza.desktop.ui

data class WorkspaceTarget(
    val page: String,
    val groupId: String = "",
    val account: String = "",
    val strategyId: String = "",
    val tab: String = "",
    val filter: String = "all",
)
