/*
 * Adapts an EngineClient into a suspending function value, so any engine command with its JSON
 * payload can be passed as a callback.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class EngineCall15(
    private val client: EngineClient
) : suspend (EngineCommand, JsonObject) -> JsonElement {

    /**
     * Suspends until the client call returns and hands back its JsonElement unchanged; exceptions
     * propagate because nothing is caught here.
     */
    override suspend fun invoke(method: EngineCommand, payload: JsonObject): JsonElement =
        client.call(method, payload)
}
