/*
 * Holds one follower account's settings as form text and turns them into a JSON object once the
 * multiplier, quantity cap, copy mode and contract mapping have been checked.
 */
package com.brineza.desktop.model

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class FollowerDraft(
    val rowId: Int,
    val account: String = "",
    val copyMode: String = "orders",
    val multiplier: String = "1",
    val contractMode: String = "same",
    // Optional per-order quantity cap (whole number, 1-10000).
    // Blank uses the global limit.
    val maxQuantity: String = "",
    val enabled: Boolean = true,
) {
    fun payload(): JsonObject {
        val m = multiplier.toDoubleOrNull()
        checkInput(
            m != null && m.isFinite() && m in 0.01..100.0 && if (copyMode == "orders") {
                m >= 1.0 && m == kotlin.math.round(m)
            } else {
                // The 1e-5 tolerance absorbs floating-point error, since 0.29*100 is not exactly
                // 29.
                kotlin.math.abs(m * 100 - kotlin.math.round(m * 100)) < 1e-5
            },
            "挂单镜像倍数须为 1–100 的整数；成交跟随倍数须为 0.01–100，最多两位小数。",
            "Order mirroring requires a whole multiplier of 1–100; fill following allows 0.01–100 with at most two decimals.",
        )
        // A non-numeric cap such as "abc" becomes null here and fails the next check, unlike a
        // blank cap.
        val max = if (maxQuantity.isBlank()) null else maxQuantity.toIntOrNull()
        checkInput(
            maxQuantity.isBlank() || (max != null && max in 1..10000),
            "单笔上限须为 1–10000 的整数，或留空使用全局上限。",
            "Order limit must be a whole number from 1–10000, or blank for the global limit.",
        )
        checkInput(
            copyMode in listOf("orders", "fills") && contractMode in listOf("same", "mini", "micro"),
            "跟单方式或映射无效。",
            "Invalid copy mode or mapping.",
        )
        return buildJsonObject {
            put("account", account)
            put("copyMode", copyMode)
            put("multiplier", m!!)
            put("contractMode", contractMode)
            // A blank cap is written as JSON null rather than left out.
            put("maxQuantity", max?.let { JsonPrimitive(it) } ?: JsonNull)
            put("enabled", enabled)
        }
    }
}
