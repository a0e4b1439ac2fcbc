/*
 * Turns an EngineClient into a suspending callback that takes an engine command plus a JSON
 * payload and returns the engine's reply.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class EngineCall3(
    private val client: EngineClient
) : suspend (EngineCommand, JsonObject) -> JsonElement {

    /**
     * Forwards both arguments as given and returns the client's result directly; any exception
     * from the call reaches the caller.
     */
    override suspend fun invoke(method: EngineCommand, payload: JsonObject): JsonElement =
        client.call(method, payload)
}
