/*
 * Validates a group JSON object and builds a live start payload that only succeeds when the exact
 * group name is retyped.
 */
package com.brineza.desktop.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.longOrNull

data class GroupStartReview(val group: JsonObject) {
    val id = group.text("id")
    val name = group.text("name")
    val revision = (group["revision"] as? JsonPrimitive)?.longOrNull

    /**
     * Throws unless id and name are non-empty and revision is a long, so the later revision!!
     * cannot fail.
     */
    init { require(id.isNotEmpty() && name.isNotEmpty() && revision != null) }

    fun payload(typedName: String) = buildJsonObject {
        require(typedName == name) { "Exact group name required" }
        put("id", id); put("mode", "live"); put("revision", revision!!); put("confirmationName", typedName)
    }
}
