package com.brineza.desktop.model

/**
 * A price move of one [field] of order [orderId] from [fromPrice] to [price],
 * together with the view revision and baseline it was prepared against.
 */
data class ProtectionMove(
    val id: String,
    val viewRevision: Long,
    val requestId: String,
    val orderId: Long,
    val field: String,
    val baseline: String,
    val fromPrice: Double,
    val price: Double
)
