/*
 * Collects user edits to engine settings, sends them to the engine in batches and reconciles the
 * result with engine snapshots. Edits go into a queued map through quantityChanged or queue.
 * beginSave drains that map in a loop: each batch moves to sending, is saved, and is then checked
 * against a fresh snapshot through observe. All methods share one state flow, busy stops a second
 * save loop from starting, and writable plus terminal errors block new edits. flush cancels the
 * debounce and waits for the running save.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.EngineSnapshot
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.obj
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SettingsSession(private val client: EngineClient, private val scope: CoroutineScope) {
    private val mutable = MutableStateFlow(SettingsEditState())
    val state: StateFlow<SettingsEditState> = mutable.asStateFlow()

    private var sequence = 0L
    private var writable = true
    private var debounce: Job? = null
    private var saving: Deferred<Unit>? = null

    fun observe(snapshot: EngineSnapshot, connected: Boolean) {
        // Snapshots with a lower sequence than the last one seen are ignored, so a late reply
        // cannot overwrite newer settings.
        if (snapshot.sequence < sequence) return
        sequence = snapshot.sequence
        writable = connected
        mutable.value = mutable.value.copy(current = snapshot.state.obj("settings"))
        // On disconnect, unsent edits are dropped and a disconnected error is set, which
        // terminal() treats as final.
        if (!connected) {
            debounce?.cancel()
            mutable.value = mutable.value.copy(
                queued = emptyPayload,
                error = EngineException("ENGINE_DISCONNECTED", "Disconnected; settings will not be resent")
            )
        }
    }

    fun quantityChanged(text: String) {
        if (!writable || terminal()) return
        mutable.value = mutable.value.copy(quantityDraft = text)
        val quantity = text.toIntOrNull()
        // Text like "0", "1001" or "abc" stays visible as a draft, but any queued quantity is
        // removed so an invalid value is never sent.
        if (quantity == null || quantity !in 1..1000) {
            mutable.value = mutable.value.copy(
                queued = JsonObject(mutable.value.queued - "maxOrderQuantity")
            )
            return
        }
        // Typing "12" and then "125" within 450 ms results in a single save.
        queue("maxOrderQuantity", JsonPrimitive(quantity), delayed = true)
    }

    fun queue(key: String, value: JsonElement, delayed: Boolean = false) {
        if (!writable || terminal()) return
        // Any other key makes require throw IllegalArgumentException.
        require(key in setOf("language", "maxOrderQuantity", "dayPnl", "totalPnl", "browser"))
        mutable.value = mutable.value.copy(
            queued = JsonObject(mutable.value.queued + (key to value)),
            saved = false,
            error = null
        )
        // Each edit restarts the debounce; an undelayed edit saves at once and also carries any
        // quantity already queued.
        debounce?.cancel()
        if (delayed) {
            debounce = scope.launch {
                delay(450)
                beginSave()
            }
        } else beginSave()
    }

    private fun beginSave() {
        // Returning while busy is enough, because the running loop re-reads queued on every pass
        // and picks up the new edit.
        if (!writable || mutable.value.busy || mutable.value.queued.isEmpty()) return
        mutable.value = mutable.value.copy(busy = true)
        // UNDISPATCHED runs the loop up to its first suspension before beginSave returns.
        saving = scope.async(start = CoroutineStart.UNDISPATCHED) {
            while (writable && mutable.value.queued.isNotEmpty()) {
                val patch = mutable.value.queued
                // Edits made while this patch is in flight land in the emptied queued map and are
                // sent on the next pass.
                mutable.value = mutable.value.copy(sending = patch, queued = emptyPayload)
                try {
                    client.call(EngineCommand.SettingsSave, patch)
                    val next = EngineSnapshot.decode(client.call(EngineCommand.Snapshot).jsonObject)
                    observe(next, connected = true)
                    val edit = mutable.value
                    // The draft is dropped once the engine reports the same quantity and no newer edit is queued.
                    mutable.value = edit.copy(
                        sending = emptyPayload,
                        saved = true,
                        error = null,
                        quantityDraft = if ("maxOrderQuantity" !in edit.queued &&
                            edit.quantityDraft?.toIntOrNull() ==
                            edit.current["maxOrderQuantity"]?.jsonPrimitive?.intOrNull) null
                        else edit.quantityDraft
                    )
                } catch (cause: CancellationException) {
                    // Rethrown so that cancellation propagates instead of being recorded as a save
                    // error.
                    throw cause
                } catch (cause: Exception) {
                    // Any failure drops both the in-flight and the queued edits and ends the loop.
                    mutable.value = mutable.value.copy(sending = emptyPayload, queued = emptyPayload, error = cause)
                    break
                }
            }
            // Reached whether the queue drained, the connection dropped or a save failed.
            mutable.value = mutable.value.copy(busy = false)
        }
    }

    suspend fun refresh() {
        // Skipped during a save so a refresh cannot reset in-flight state.
        if (mutable.value.busy) return
        try {
            val snapshot = EngineSnapshot.decode(client.call(EngineCommand.Snapshot).jsonObject)
            observe(snapshot, connected = true)
            // A save may have started while the snapshot was pending; its state is kept.
            if (mutable.value.busy) return
            // Resets the edit state to defaults and keeps only the current settings, which clears
            // drafts, the queue, the saved flag and the error.
            mutable.value = SettingsEditState(current = mutable.value.current)
        } catch (cause: Exception) {
            mutable.value = mutable.value.copy(error = cause)
        }
    }

    suspend fun flush() {
        debounce?.cancel()
        debounce = null
        beginSave()
        // saving may refer to an earlier, finished loop, in which case await returns at once.
        saving?.await()
    }

    fun flushOnLeave() {
        // The caller does not wait for the flush to finish.
        scope.launch { flush() }
    }

    // Errors after which no further edits are accepted.
    private fun terminal(): Boolean = mutable.value.error?.let {
        it is EngineException &&
            it.code in setOf("OUTCOME_UNCONFIRMED", "ENGINE_DISCONNECTED")
    } ?: false
}
