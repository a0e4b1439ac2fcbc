/*
 * Holds one engine group's editable policy state and saves user changes to the engine. Schedule
 * edits are validated and kept as a patch tied to the revision they were made against, then sent
 * after a 450 ms pause, while rule edits go at once. Snapshots passed to observe advance the state
 * and discard an unsent patch made at another revision. One save runs at a time under the busy
 * flag, and flush forces out what is pending.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.text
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
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class GroupPolicyEditor(
    initial: JsonObject,
    private val client: EngineClient,
    private val scope: CoroutineScope
) {
    val id = initial.text("id")
    private val mutable = MutableStateFlow(PolicyEditState(initial))
    val state: StateFlow<PolicyEditState> = mutable.asStateFlow()
    /**
     * Patch waiting for the debounce timer; every path that cancels the timer or starts a save
     * clears it.
     */
    private var pending: Pending? = null
    private var debounce: Job? = null
    private var saving: Deferred<Unit>? = null
    /**
     * Cleared by disconnected and set again by observe; while false no change is accepted and
     * beginSave does nothing.
     */
    private var writable = true

    private data class Pending(val revision: JsonElement, val patch: JsonObject)

    // A missing or malformed revision reads as -1 instead of throwing.
    private val JsonObject.revision: Long
        get() = (this["revision"] as? JsonPrimitive)?.longOrNull ?: -1L

    /**
     * Errors with these codes block further edits, and observe keeps the error, so only reload
     * clears it; an InputProblem or any other failure does not block.
     */
    private val terminalError: Boolean
        get() = (mutable.value.error as? EngineException)?.code in setOf(
            "OUTCOME_UNCONFIRMED",
            "STALE_CONFIGURATION",
            "ENGINE_DISCONNECTED",
            "INVALID_FRAME"
        )

    fun observe(group: JsonObject) {
        if (group.text("id") != id) return
        if (group.revision < mutable.value.group.revision) return
        writable = true
        val old = mutable.value
        val current = pending
        // The pending patch was built against another revision, for example 7 while the snapshot
        // is 8, so it is dropped rather than sent stale.
        if (current != null && group["revision"] != current.revision) {
            debounce?.cancel()
            pending = null
            mutable.value = old.copy(
                group = group,
                pending = false,
                error = EngineException("STALE_CONFIGURATION", "Group configuration changed; review your unsaved inputs")
            )
            return
        }
        // The schedule draft is refreshed from the group only when nothing is saving, waiting or
        // failed, so the user's inputs are not overwritten.
        mutable.value = old.copy(
            group = group,
            schedule = if (old.busy || old.pending || old.error != null) old.schedule else ScheduleDraft.from(group)
        )
    }

    fun disconnected() {
        writable = false
        debounce?.cancel()
        pending = null
        mutable.value = mutable.value.copy(
            pending = false,
            error = EngineException("ENGINE_DISCONNECTED", "Disconnected; settings will not be resent")
        )
    }

    fun reload() {
        if (mutable.value.busy) return
        debounce?.cancel()
        pending = null
        mutable.value = PolicyEditState(mutable.value.group)
    }

    fun changeSchedule(draft: ScheduleDraft) {
        if (!writable || mutable.value.busy || terminalError) return
        debounce?.cancel()
        pending = null
        mutable.value = mutable.value.copy(schedule = draft, pending = false, saved = false, error = null)
        val patch = try {
            draft.patch()
        } catch (error: InputProblem) {
            mutable.value = mutable.value.copy(error = error)
            return
        }
        pending = Pending(mutable.value.group["revision"] ?: JsonNull, patch)
        mutable.value = mutable.value.copy(pending = true)
        debounce = scope.launch {
            delay(450)
            beginSave()
        }
    }

    fun changeRule(patch: JsonObject) {
        if (!writable || mutable.value.busy || mutable.value.pending || terminalError) return
        pending = Pending(mutable.value.group["revision"] ?: JsonNull, patch)
        beginSave()
    }

    private fun beginSave() {
        if (!writable || mutable.value.busy) return
        val draft = pending ?: return
        pending = null
        mutable.value = mutable.value.copy(busy = true, pending = false, saved = false, error = null)
        // UNDISPATCHED starts the request on the calling thread before async returns instead of
        // waiting for a dispatch.
        saving = scope.async(start = CoroutineStart.UNDISPATCHED) {
            try {
                val response = client.call(
                    EngineCommand.GroupPolicy,
                    buildJsonObject {
                        put("id", id)
                        put("revision", draft.revision)
                        put("patch", draft.patch)
                    }
                ).jsonObject
                // The reply must name this group and carry a higher revision: a patch sent at
                // revision 7 needs 8 or more, and a missing revision counts as -1.
                if (response.text("id") != id || response.revision <= ((draft.revision as? JsonPrimitive)?.longOrNull ?: -1L)) {
                    throw EngineException("INVALID_FRAME", "Unexpected policy-save response")
                }
                val current = mutable.value.group
                // If observe already applied a newer snapshot, say 9 against a reply of 8, that
                // snapshot wins; otherwise the reply's fields overwrite the group's.
                val accepted = if (response.revision < current.revision) current
                else JsonObject(current + response)
                mutable.value = PolicyEditState(accepted, saved = true)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Any other failure clears busy and shows the error; the sent patch is not
                // retried.
                mutable.value = mutable.value.copy(busy = false, error = cause)
            }
        }
    }

    suspend fun flush() {
        debounce?.cancel()
        debounce = null
        beginSave()
        // With nothing pending this waits on the last save, if any, so callers resume only after
        // it ends.
        saving?.await()
    }

    fun flushOnLeave() {
        scope.launch { flush() }
    }
}
