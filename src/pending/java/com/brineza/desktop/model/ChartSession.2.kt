/*
 * Module-wide regexes for 64 hex characters and 1–128-character revision tokens, plus a fixed
 * state set.
 */
package com.brineza.desktop.model

internal val hex64 = Regex("^[0-9a-fA-F]{64}$")

internal val revisionPattern = Regex("^[A-Za-z0-9_-]{1,128}$")

internal val coalescingStates = setOf(
    "failed",
    "stopped",
    "reconnecting",
    "authorizing",
    "connecting",
)
