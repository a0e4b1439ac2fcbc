/*
 * Collects the copy groups that a set of selected accounts belongs to, and turns the names the
 * user typed into confirmation entries. capture resolves each target account to its group, and
 * confirmations later checks the typed names against those groups.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

data class MultiGroupReview(
    val targets: JsonArray,
    val groups: List<JsonObject>,
) {
    fun confirmations(names: Map<String, String>): JsonArray {
        // An empty group list also fails. Names must match exactly, with no trimming or case
        // folding.
        if (groups.isEmpty() || groups.any { names[it.text("id")] != it.text("name") }) {
            throw InputProblem(
                "请输入每个跟单组的完整名称。",
                "Type the exact name of every copy group.",
            )
        }
        return JsonArray(
            groups.map { group ->
                buildJsonObject {
                    put("groupId", group.text("id"))
                    // A group without a revision still gets the field, set to JSON null.
                    put("revision", group["revision"] ?: JsonNull)
                    put("confirmationName", names.getValue(group.text("id")))
                }
            },
        )
    }

    companion object {
        fun capture(state: JsonObject, selected: List<JsonObject>): MultiGroupReview {
            val targets = AccountTargets.from(selected).payload(state)
            val groups = targets
                .map { item -> participatingGroup(state, item.jsonObject.text("account"))!! }
                .distinctBy { it.text("id") }
            return MultiGroupReview(targets, groups)
        }
    }
}
