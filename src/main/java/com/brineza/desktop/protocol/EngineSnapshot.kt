/*
 * Builds a snapshot from one engine packet. The sequence, state, board, version and simulation
 * flag are all required. Decoding throws rather than returning a partial snapshot.
 */
package com.brineza.desktop.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

data class EngineSnapshot(
    val sequence: Long,
    val state: JsonObject,
    val board: JsonObject,
    val version: String,
    val simulated: Boolean
) {
    companion object {
        /**
         * After construction, the require check rejects a sequence of zero or below, so every
         * decoded snapshot has a positive sequence.
         */
        fun decode(packet: JsonObject): EngineSnapshot = EngineSnapshot(
            sequence = packet["sequence"]?.jsonPrimitive?.longOrNull ?: error("Missing snapshot sequence"),
            state = packet["state"] as? JsonObject ?: error("Missing snapshot state"),
            board = packet["board"] as? JsonObject ?: error("Missing order board"),
            version = packet["version"]?.jsonPrimitive?.content ?: error("Missing engine version"),
            simulated = packet["simulated"]?.jsonPrimitive?.booleanOrNull ?: error("Missing simulation identity")
        ).also { require(it.sequence > 0) }
    }
}
