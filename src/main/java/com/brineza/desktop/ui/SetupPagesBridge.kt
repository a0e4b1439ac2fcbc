/*
 * Copies, line for line, of the helpers the Connections, Accounts and Settings pages call whose
 * own pieces belong to other areas and still wait in src/pending: Action, matches and idPayload
 * (Workspace.2.kt), newConnectionDialog, connectionSettingsDialog and passwordLoginDialog
 * (SetupDialogs.6.kt) and liveActivity (StartupGates.kt). They let this branch build on its own.
 * Once those pieces are merged the same names stand twice (the compiler says so): delete this file.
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

fun matches(row: JsonObject, query: String): Boolean =
    query.isBlank() || row.toString().contains(query.trim(), ignoreCase = true)

fun idPayload(row: JsonObject): JsonObject = buildJsonObject {
    put("id", row.text("id"))
}

@Composable
fun Action(label: String, tag: String, enabled: Boolean, style: WStyle = WStyle.Default, glyph: String? = null, onClick: () -> Unit) {
    WButton(label, onClick, Modifier.padding(bottom = 8.dp), style, glyph, enabled, tag)
}

fun newConnectionDialog(source: String): SetupDialog? =
    when (source) {
        "tradovate" -> SetupDialog.AddConnection
        "rithmic" -> SetupDialog.RithmicConnection()
        else -> null
    }

fun connectionSettingsDialog(row: JsonObject): SetupDialog? =
    if (row.text("source") == "rithmic") SetupDialog.RithmicConnection(row) else null

fun passwordLoginDialog(row: JsonObject): SetupDialog? =
    if (row.text("source") == "rithmic") {
        SetupDialog.RithmicLogin(
            row.text("id"),
            row.text("label"),
            row.obj("rithmic").text("user"),
        )
    } else {
        null
    }

fun liveActivity(state: JsonObject): Boolean {
    if (rows(state, "groups").any { it["armed"] is JsonObject || flag(it, "starting") || flag(it, "stopping") }) return true
    if (rows(obj(state, "desk"), "authorizations").any { text(it, "mode") == "live" }) return true
    val active = obj(state, "groupClose")["active"] as? JsonArray
    if (active?.isNotEmpty() == true) return true
    return rows(obj(state, "schedules"), "groups")
        .any { text(obj(it, "authorization"), "mode") == "live" }
}
