/*
 * Copies, line for line, of the helpers the Connections, Accounts and Settings pages call whose
 * own pieces still wait in src/pending: idPayload (Workspace.2.kt) and liveActivity
 * (StartupGates.kt). Once those pieces are merged the same names stand twice: delete this file.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun idPayload(row: JsonObject): JsonObject = buildJsonObject {
    put("id", row.text("id"))
}

fun liveActivity(state: JsonObject): Boolean {
    if (rows(state, "groups").any { it["armed"] is JsonObject || flag(it, "starting") || flag(it, "stopping") }) return true
    if (rows(obj(state, "desk"), "authorizations").any { text(it, "mode") == "live" }) return true
    val active = obj(state, "groupClose")["active"] as? JsonArray
    if (active?.isNotEmpty() == true) return true
    return rows(obj(state, "schedules"), "groups")
        .any { text(obj(it, "authorization"), "mode") == "live" }
}
