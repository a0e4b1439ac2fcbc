/*
 * STAND-IN, not the trading engine. The real engine is a separate program that commands brokers'
 * servers; it is not part of this project. This plain stand-in answers the desktop's engine
 * protocol (newline-delimited JSON on standard input and output) from a state held in memory, so
 * that the client's own code runs: replies {"id","ok","result"|"error"}, state frames
 * {"event":"state",...} after every change, and the chart and watchlist frames of the manual desk.
 * It places nothing at any broker.
 */
package com.brineza.engine

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** The entry that platform/EngineLoader.kt reaches by reflection: INSTANCE.run(arguments, version). */
object EngineEntry {
    fun run(arguments: List<String>, version: String): Int {
        val engine = StandInEngine(
            simulated = "--simulate" in arguments,
            version = version,
            dataDirectory = System.getenv("BT_DESKTOP_DATA_DIR").orEmpty(),
            output = PrintStream(System.out, false, Charsets.UTF_8),
        )
        return engine.serve(System.`in`)
    }
}

/** A refusal that goes back to the desktop as {"ok":false,"error":{"code","message"}}. */
class StandInError(val code: String, message: String) : Exception(message)

class StandInEngine(
    val simulated: Boolean,
    val version: String,
    val dataDirectory: String,
    private val output: PrintStream,
) {
    /** The top-level state keys, as the desktop reads them. */
    val state: MutableMap<String, JsonElement> = initialState(simulated).toMutableMap()
    /** method name to handler; a handler reads the payload and returns the call's result. */
    val handlers = mutableMapOf<String, (JsonObject) -> JsonElement>()
    /** Computes the order board from the state; the groups part fills it. */
    var board: () -> JsonObject = { buildJsonObject { put("groups", JsonArray(emptyList())) } }
    /** A top-level object of the state, empty when absent. */
    fun section(key: String): JsonObject = state[key] as? JsonObject ?: JsonObject(emptyMap())
    /** The object rows of a top-level array of the state. */
    fun stateRows(key: String): List<JsonObject> = (state[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
    private var sequence = 0L
    private var changed = false
    private var running = true
    private var ids = 0L

    init {
        handlers["initialize"] = { JsonObject(mapOf("simulated" to JsonPrimitive(simulated))).also { changed = true } }
        handlers["snapshot"] = { synchronized(this) { statePacket() } }
        handlers["shutdown"] = { running = false; JsonObject(emptyMap()) }
        installConnections()
        installGroups()
        installManual()
    }

    fun serve(input: InputStream): Int {
        val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
        while (running) {
            val line = reader.readLine() ?: break
            if (line.isBlank()) continue
            val request = runCatching { Json.parseToJsonElement(line) as JsonObject }.getOrNull() ?: continue
            val id = request["id"] ?: JsonNull
            val method = (request["method"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            val payload = request["payload"] as? JsonObject ?: JsonObject(emptyMap())
            val reply = synchronized(this) {
                try {
                    val handler = handlers[method] ?: throw StandInError("UNKNOWN_METHOD", "The stand-in engine does not handle $method")
                    buildJsonObject { put("id", id); put("ok", true); put("result", handler(payload)) }
                } catch (error: StandInError) {
                    failure(id, error.code, error.message.orEmpty())
                } catch (error: RuntimeException) {
                    failure(id, "INVALID_INPUT", error.message ?: "Invalid request")
                }
            }
            emit(reply)
            synchronized(this) {
                if (changed && running) {
                    changed = false
                    emit(statePacket())
                }
            }
        }
        return 0
    }

    private fun failure(id: JsonElement, code: String, message: String) = buildJsonObject {
        put("id", id); put("ok", false)
        put("error", buildJsonObject { put("code", code); put("message", message) })
    }

    /** Replaces one top-level state key and marks the state for a frame after the reply. */
    fun update(key: String, value: JsonElement) = synchronized(this) { state[key] = value; changed = true }

    /** Marks the state changed when a handler edits it in place. */
    fun touch() = synchronized(this) { changed = true }

    /** Writes one frame and a newline; frames from other threads never interleave. */
    fun emit(frame: JsonObject) = synchronized(output) {
        output.print(frame.toString())
        output.print('\n')
        output.flush()
    }

    /** Sends a state frame now, for changes made outside a request. */
    fun publish() = synchronized(this) { changed = false; emit(statePacket()) }

    fun nextId(prefix: String): String = "$prefix-${++ids}"

    private fun statePacket(): JsonObject = buildJsonObject {
        put("event", "state")
        put("sequence", ++sequence)
        put("state", JsonObject(state))
        put("board", board())
        put("version", version)
        put("simulated", simulated)
    }
}
