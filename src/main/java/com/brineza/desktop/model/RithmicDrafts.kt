/*
 * Shared constants and helpers for Rithmic connections: the gateway pattern, the endpoint presets,
 * the invisible-character check, and building and reading a systems query.
 */
package com.brineza.desktop.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import kotlin.text.CharCategory
import kotlin.text.Regex
import kotlin.text.RegexOption

const val RITHMIC_PRODUCTION_GATEWAY = "wss://rprotocol.rithmic.com:443"

const val RITHMIC_TEST_GATEWAY = "wss://rituz00100.rithmic.com:443"

/**
 * Matches case-insensitively and allows an optional trailing slash. It checks only the port's
 * digit count, not its numeric range.
 */
@JvmField
internal val GATEWAY = Regex("^wss://[A-Za-z0-9][A-Za-z0-9.-]*\\.rithmic\\.com(?::[0-9]{1,5})?/?$", RegexOption.IGNORE_CASE)

/**
 * The key, environment, gateway and system name that `choose` copies into a draft.
 */
val rithmicPresets: List<RithmicPreset> = listOf(
    RithmicPreset("test", "demo", RITHMIC_TEST_GATEWAY, "Rithmic Test"),
    RithmicPreset("paper", "demo", RITHMIC_PRODUCTION_GATEWAY, "Rithmic Paper Trading"),
    RithmicPreset("live", "live", RITHMIC_PRODUCTION_GATEWAY, "Rithmic 01"),
)

/**
 * True if any character is a control or format character.
 */
internal fun invisible(value: String): Boolean = value.any { it.category == CharCategory.CONTROL || it.category == CharCategory.FORMAT }

fun rithmicSystemsQuery(gateway: String): JsonObject = buildJsonObject {
    put("source", "rithmic")
    put("query", "systems")
    put("gateway", gateway.trim())
}

/** Valid Rithmic system names from a systems response. */
fun rithmicSystemNames(result: JsonElement): List<String> {
    // A result that is not an object, or has no "systems" array, yields an empty list. Non-string,
    // empty, over-64-character or invisible-containing entries are dropped, and duplicates are
    // removed after trimming.
    val values = (result as? JsonObject)?.get("systems") as? JsonArray ?: JsonArray(emptyList())
    return values.mapNotNull { element ->
        (element as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= 64 && !invisible(it) }
    }.distinct()
}
