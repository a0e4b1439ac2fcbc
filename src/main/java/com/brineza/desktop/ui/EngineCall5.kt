/*
 * Wraps an EngineClient so an engine command and JsonObject payload can be sent through a plain
 * suspending function value.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class EngineCall5(
    private val client: EngineClient
) : suspend (EngineCommand, JsonObject) -> JsonElement {

    /**
     * Returns exactly what the client call yields; because there is no try block, any failure
     * escapes to whoever invoked the callback.
     */
    override suspend fun invoke(method: EngineCommand, payload: JsonObject): JsonElement =
        client.call(method, payload)
}
