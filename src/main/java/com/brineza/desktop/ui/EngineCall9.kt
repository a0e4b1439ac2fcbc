/*
 * Exposes an EngineClient as a suspending function value, letting callers send a command and JSON
 * payload without holding the client.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class EngineCall9(
    private val client: EngineClient
) : suspend (EngineCommand, JsonObject) -> JsonElement {

    /**
     * Result and failures pass straight through: the JsonElement from the client is returned as
     * is, and nothing is caught.
     */
    override suspend fun invoke(method: EngineCommand, payload: JsonObject): JsonElement =
        client.call(method, payload)
}
