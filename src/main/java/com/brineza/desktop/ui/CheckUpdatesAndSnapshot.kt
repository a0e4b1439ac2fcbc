/*
 * Runs an update check through the supplied engine sender, then asks the engine for a fresh
 * snapshot.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.emptyPayload

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Asks the engine to check for app updates, then re-fetches the snapshot.
 */
internal suspend fun checkUpdatesAndSnapshot(send: suspend (EngineCommand, JsonObject) -> JsonElement) {
    // Each send suspends until it returns, so the snapshot request goes out only after the check
    // call; both replies are unused.
    send(EngineCommand.UpdatesCheck, emptyPayload)
    send(EngineCommand.Snapshot, emptyPayload)
}
