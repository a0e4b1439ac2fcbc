/*
 * Second adapter with the same behavior, forwarding method and payload to client.call and
 * returning the JsonElement reply; nothing is caught here.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class EngineCallRelay2(private val client: EngineClient) : suspend (EngineCommand, JsonObject) -> JsonElement {
    override suspend fun invoke(method: EngineCommand, payload: JsonObject): JsonElement =
        client.call(method, payload)
}
