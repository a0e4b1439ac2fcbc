package com.brineza.desktop.ui

/** One running item with its state, mode and workspace target. */
data class RunningEntry(
    val id: String,
    val kind: String,
    val name: String,
    val state: String,
    val mode: String,
    val since: String,
    val detail: String,
    val target: WorkspaceTarget,
)
