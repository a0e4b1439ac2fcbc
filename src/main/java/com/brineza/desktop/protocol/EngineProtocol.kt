/*
 * Shared JSON helpers for engine packets. A parser rejects malformed JSON but skips unknown keys.
 * The accessors return empty values instead of throwing when a key is missing or has the wrong
 * type. Hidden characters are escaped for display.
 */
package com.brineza.desktop.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

internal val engineJson = Json {
    isLenient = false
    ignoreUnknownKeys = true
}

internal val emptyPayload = JsonObject(emptyMap())

/**
 * Returns an empty string when the key is absent, is not a primitive, or holds JSON null.
 */
internal fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

/**
 * True only when the value is a primitive that reads as true; a missing key or any other value
 * gives false.
 */
internal fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true

internal fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: emptyPayload

internal fun JsonObject.rows(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

@JvmName("textOf") internal fun text(row: JsonObject, key: String): String = row.text(key)
@JvmName("flagOf") internal fun flag(row: JsonObject, key: String): Boolean = row.flag(key)
@JvmName("objOf") internal fun obj(row: JsonObject, key: String): JsonObject = row.obj(key)
@JvmName("rowsOf") internal fun rows(row: JsonObject, key: String): List<JsonObject> = row.rows(key)

/** Replaces control and invisible formatting characters with visible `\uXXXX` escapes. */
fun displayText(text: String): String = buildString {
    text.forEach { character ->
        val hidden = when (character) {
            in '\u0000'..'\u0008',
            in '\u000B'..'\u001F',
            in '\u007F'..'\u009F',
            in '\u200B'..'\u200F',
            in '\u202A'..'\u202E',
            in '\u2060'..'\u206F',
            '\uFEFF' -> true
            else -> false
        }
        if (hidden) append("\\u").append(character.code.toString(16).padStart(4, '0'))
        else append(character)
    }
}

@JvmName("displayTextOf") fun String.displayText(): String = displayText(this)
