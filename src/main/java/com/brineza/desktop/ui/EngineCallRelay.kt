/*
 * Suspend adapter that forwards a command and JSON payload to client.call and returns its reply
 * unchanged; exceptions from call reach the caller.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class EngineCallRelay(private val client: EngineClient) : suspend (EngineCommand, JsonObject) -> JsonElement {
    override suspend fun invoke(first: EngineCommand, second: JsonObject): JsonElement =
        client.call(first, second)
}
