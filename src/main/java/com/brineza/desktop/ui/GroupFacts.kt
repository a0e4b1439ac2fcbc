/*
 * An immutable bundle of six display strings describing a single group.
 */
package com.brineza.desktop.ui

internal data class GroupFacts(
    val state: String,
    val tone: String,
    val since: String,
    val leader: String,
    val summary: String,
    val counts: String,
)
