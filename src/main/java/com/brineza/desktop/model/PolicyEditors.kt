/*
 * Keeps one GroupPolicyEditor per group id, built on first request and then reused, and forwards
 * each state snapshot to the editors.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class PolicyEditors(
    private val client: EngineClient,
    private val scope: CoroutineScope
) {
    private val entries = mutableMapOf<String, GroupPolicyEditor>()

    fun forGroup(group: JsonObject): GroupPolicyEditor {
        val id = group.text("id")
        // Later calls with a known id return the existing editor and ignore the group passed in.
        return entries.getOrPut(id) { GroupPolicyEditor(group, client, scope) }
    }

    fun observe(state: JsonObject, connected: Boolean) {
        val groups = state.rows("groups").associateBy { it.text("id") }
        // Only existing editors are visited; a group missing from the state, or a lost connection,
        // marks its editor disconnected.
        entries.forEach { (id, editor) ->
            if (connected && id in groups) editor.observe(groups.getValue(id))
            else editor.disconnected()
        }
    }

    suspend fun flushAll() {
        entries.values.forEach { it.flush() }
    }
}
