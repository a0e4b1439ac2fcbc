/*
 * Copies, line for line, of the helpers the Connections, Accounts and Settings pages call whose
 * own piece still waits in src/pending: idPayload (Workspace.2.kt). Once that piece is merged the
 * same name stands twice: delete this file.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun idPayload(row: JsonObject): JsonObject = buildJsonObject {
    put("id", row.text("id"))
}
