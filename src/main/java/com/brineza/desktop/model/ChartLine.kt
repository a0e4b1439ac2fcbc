package com.brineza.desktop.model

/** One price line drawn on the chart for an order or a position. */
data class ChartLine(
    val key: String,
    val orderId: Long,
    val field: String,
    val price: Double,
    val side: String,
    val quantity: String,
    val role: String,
    val editable: Boolean,
    val baseline: String,
    val position: Boolean,
)
