/*
 * Pairs a ProtectionMove with a kind string as one value.
 */
package com.brineza.desktop.model

data class ProtectionLock(val move: ProtectionMove, val kind: String)
