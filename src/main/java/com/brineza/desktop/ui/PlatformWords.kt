package com.brineza.desktop.ui

/** Platform-status copy for the notifications and encryption rows, as text pairs. */
internal data class PlatformWords(
    val notifications: Pair<String, String>,
    val notificationsHint: Pair<String, String>,
    val encryption: Pair<String, String>,
)
