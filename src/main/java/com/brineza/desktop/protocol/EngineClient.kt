/*
 * What the desktop needs from an engine connection: its status, the latest accepted snapshot,
 * the display events (chart and watchlist frames), and calls that return the engine's result.
 */
package com.brineza.desktop.protocol

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

interface EngineClient {
    val status: StateFlow<EngineStatus>
    val snapshots: StateFlow<EngineSnapshot?>
    val events: Flow<JsonObject>
    suspend fun start()
    suspend fun call(command: EngineCommand, payload: JsonObject = emptyPayload): JsonElement
    suspend fun stop(deliberate: Boolean)
}
