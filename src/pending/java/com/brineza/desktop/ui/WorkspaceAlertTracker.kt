/*
 * Derives workspace alerts and one-shot alert episodes from the latest engine snapshot. update
 * stores the snapshot, failure flag and language, then publish rebuilds the alert list. A hedge
 * counts only after it has been seen for one second, and a scoped timer re-runs publish when the
 * earliest pending hedge reaches that mark. An episode is sent once per key until that key drops
 * out, so an alert that returns notifies again.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.EngineSnapshot
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class WorkspaceAlertTracker(
    private val scope: CoroutineScope,
    private val sessionStartedAt: Long = Clock.System.now().toEpochMilliseconds(),
    private val monotonicMillis: () -> Long = TimeSource.Monotonic.markNow()
        .let { origin -> { origin.elapsedNow().inWholeMilliseconds } },
) {
    private val mutable = MutableStateFlow<List<WorkspaceAlert>>(emptyList())
    val alerts: StateFlow<List<WorkspaceAlert>> = mutable.asStateFlow()
    // The buffer holds 64 episodes; trySend drops an episode instead of suspending when the buffer
    // is full.
    private val mutableEpisodes = Channel<AlertEpisode>(64)
    val episodes: Flow<AlertEpisode> = mutableEpisodes.receiveAsFlow()
    // Maps each visible hedge key to the monotonic time it was first seen.
    private val seenHedges = mutableMapOf<String, Long>()
    private val notified = mutableSetOf<String>()

    private var frame: EngineSnapshot? = null
    private var disconnected = false
    private var text = UiText("zh")
    private var timer: Job? = null

    /** Formats time labels used in alert text. */
    var time: (String) -> String = { it }

    fun update(snapshot: EngineSnapshot?, failed: Boolean, language: String) {
        frame = snapshot
        disconnected = failed
        text = UiText(language)
        publish()
    }

    internal fun publish() {
        val state = frame?.state ?: emptyPayload
        val currentHedges = state.rows("hedges").map { "hedge:${it.text("id")}" }.toSet()
        // Forgets hedges that are no longer present, so a hedge that comes back restarts its
        // one-second wait.
        seenHedges.keys.retainAll(currentHedges)
        currentHedges.forEach { seenHedges.getOrPut(it) { monotonicMillis() } }
        // For example, a hedge first seen at 4000 ms and checked at 4600 has waited 600 ms, which
        // is under 1000, so it is held back.
        val debouncedHedges = currentHedges.filterTo(mutableSetOf()) {
            monotonicMillis() - seenHedges.getValue(it) >= 1000L
        }
        val next = buildWorkspaceAlerts(
            state,
            text,
            sessionStartedAt,
            debouncedHedges,
            time,
        )
        val episodes = next.map { it.id to it.target } +
            if (disconnected) listOf("engine-disconnected" to WorkspaceTarget("Connections")) else emptyList()
        notified.retainAll(episodes.map { it.first }.toSet())
        episodes.forEach { (key, target) ->
            if (notified.add(key)) mutableEpisodes.trySend(AlertEpisode(key, target))
        }
        mutable.value = next
        // Any earlier timer is replaced because this pass recomputes the next wake-up.
        timer?.cancel()
        timer = null

        // Re-publish once the earliest pending hedge has been observed for a full second.
        currentHedges
            .filterNot { it in debouncedHedges }
            .map { (seenHedges.getValue(it) + 1000L - monotonicMillis()).coerceAtLeast(1) }
            .minOrNull()
            ?.let { delayMillis ->
                timer = scope.launch {
                    delay(delayMillis)
                    publish()
                }
            }
    }

    // Cancels any pending re-publish; the channel and state flow are left as they are.
    fun close() {
        timer?.cancel()
        timer = null
    }
}
