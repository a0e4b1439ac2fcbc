/*
 * Holds desktop preferences as observable state and saves them through persist without overlapping
 * writes: each update patches the state at once and bumps a generation counter, and one async job
 * writes the newest snapshot until it catches up.
 */
package com.brineza.desktop.model

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject

class DesktopPreferenceSession(
    initial: DesktopPreferences = DesktopPreferences(),
    private val scope: CoroutineScope,
    private val persist: suspend (DesktopPreferences) -> Unit = {},
) {
    private val mutable = MutableStateFlow(initial)
    val state: StateFlow<DesktopPreferences> = mutable.asStateFlow()
    private val mutableError = MutableStateFlow<Exception?>(null)
    val error: StateFlow<Exception?> = mutableError.asStateFlow()
    private var generation = 0L
    private var settled = 0L
    private var writing: Deferred<Unit>? = null

    fun update(patch: JsonObject) {
        mutable.value = mutable.value.patched(patch)
        generation += 1
        mutableError.value = null

        val active = writing
        // A running job rechecks generation after each write and will pick up this change, so
        // starting a second job would only overlap writes.
        if (active?.isActive == true) return

        // Keep persisting until the latest generation has been written.
        writing = scope.async(start = CoroutineStart.UNDISPATCHED) {
            while (settled < generation) {
                // Captured before writing: if updates raise generation from 1 to 3 during a write,
                // settled becomes 1 and the loop runs once more with the newest snapshot.
                val target = generation
                val preferences = mutable.value
                try {
                    persist(preferences)
                    mutableError.value = null
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    mutableError.value = failure
                }
                // Advanced even after a failure, so a failed snapshot is retried only on the next
                // update.
                settled = target
            }
        }
    }

    // Returns at once if no write was started.
    suspend fun flush() {
        writing?.await()
    }
}
