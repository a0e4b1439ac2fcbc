/*
 * Holds an editable leader-and-follower group form and converts it between a JSON group object and
 * an outgoing payload. from fills the fields from a group object, or from an empty payload when no
 * group is given. payload checks the fields through checkInput and then builds the request object.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class GroupDraft(
    val original: JsonObject?,
    val name: String,
    val leader: String = "",
    val onlyLeader: Boolean = true,
    val flatSync: Boolean = true,
    val followers: List<FollowerDraft> = listOf(FollowerDraft(0))
) {
    fun payload(): JsonObject {
        checkInput(name.isNotBlank() && name.length <= 80, "组名须为 1–80 字。", "Group name must contain 1–80 characters.")
        checkInput(followers.size in 1..50, "需要 1–50 个跟随账户。", "Choose 1–50 followers.")
        val ids = listOf(leader) + followers.map { it.account }
        // The leader is part of ids, so the leader must also differ from every follower. For
        // example, leader A with followers A and B fails, because distinct leaves 2 of 3 ids.
        checkInput(ids.none { it.isBlank() } && ids.distinct().size == ids.size,
            "请选择主账户和全部跟随账户，各账户不能重复。", "Choose the leader and every follower; each account must be different.")
        return buildJsonObject {
            // id and revision are written only when the draft came from an existing group. A
            // missing revision is sent as JSON null rather than left out.
            original?.let { put("id", it.text("id")); put("revision", it["revision"] ?: JsonNull) }
            put("group", buildJsonObject {
                put("name", name); put("leader", leader); put("flatSync", flatSync)
                put("policy", buildJsonObject { put("onlyLeader", onlyLeader) })
                put("followers", JsonArray(followers.map(FollowerDraft::payload)))
            })
        }
    }

    companion object {
        fun from(group: JsonObject?, suggestedName: String): GroupDraft {
            val value = group ?: emptyPayload
            return GroupDraft(
                original = group,
                name = value.text("name").ifEmpty { suggestedName },
                leader = value.text("leader"),
                onlyLeader = value.obj("policy")["onlyLeader"] != JsonPrimitive(false),
                flatSync = value["flatSync"] != JsonPrimitive(false),
                followers = value.rows("followers").mapIndexed { i, row ->
                    FollowerDraft(i, row.text("account"), row.text("copyMode"), row.text("multiplier"),
                        row.text("contractMode"), row.text("maxQuantity"), row["enabled"] != JsonPrimitive(false))
                }.ifEmpty { listOf(FollowerDraft(0)) }
            )
        }
    }
}
