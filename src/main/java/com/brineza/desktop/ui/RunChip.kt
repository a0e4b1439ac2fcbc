package com.brineza.desktop.ui

/** A glyph + label chip that points at a workspace target. */
data class RunChip(
    val key: String,
    val glyph: String,
    val label: String,
    val tone: String,
    val target: WorkspaceTarget,
)
