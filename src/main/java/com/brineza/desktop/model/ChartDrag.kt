package com.brineza.desktop.model

/** State of a drag on a chart line, from its start price to an optional target price. */
data class ChartDrag(
    val kind: String,
    val key: String,
    val id: String,
    val viewRevision: Long,
    val revision: String,
    val symbol: String,
    val field: String,
    val startPrice: Double,
    val orderId: Long,
    val baseline: String,
    val targetPrice: Double?,
    val moved: Boolean,
)
