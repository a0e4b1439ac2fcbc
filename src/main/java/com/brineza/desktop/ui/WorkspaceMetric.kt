/*
 * Holds one labelled metric value with a hint and a workspace target.
 */
package com.brineza.desktop.ui

data class WorkspaceMetric(
    val key: String,
    val title: String,
    val value: String,
    val hint: String,
    val target: WorkspaceTarget,
)
