package com.brineza.desktop.protocol

import com.brineza.desktop.StandInProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ProcessEngineClientTest {
    @Test
    fun connectsToTheStandInEngineTakesASnapshotAndStops() = runBlocking {
        val client = ProcessEngineClient(StandInProcess.launch())
        client.start()
        // After start returns, the status is Connected and a first snapshot is already published.
        assertEquals(EngineStatus.Connected, client.status.value)
        val first = client.snapshots.value!!
        assertEquals("test-version", first.version)
        assertTrue(first.simulated)
        assertTrue(first.state.rows("groups").isNotEmpty())
        client.call(EngineCommand.Snapshot)
        // Calling Snapshot publishes a newer snapshot with a higher sequence.
        assertTrue(client.snapshots.value!!.sequence > first.sequence)
        val refused = assertFailsWith<EngineException> { client.call(EngineCommand.StopMonitoring) }
        assertEquals("UNKNOWN_METHOD", refused.code)
        client.stop(true)
        assertEquals(EngineStatus.Stopped, client.status.value)
    }

    @Test
    fun anEngineWhoseSimulationDiffersIsRefused() = runBlocking {
        val launch = StandInProcess.launch(simulated = false)
        // The launch is built as not simulated while its command adds --simulate, so the two
        // disagree and start must refuse the engine.
        val client = ProcessEngineClient(launch.copy(command = launch.command + "--simulate"))
        val error = assertFailsWith<EngineException> { client.start() }
        assertEquals("WRONG_ENGINE", error.code)
        client.stop(false)
    }

    @Test
    fun anOverLongFrameFailsTheClient() = runBlocking {
        // Writes about 33.5 million x bytes with no newline, then sleeps so the process stays
        // alive while the client reads.
        val flood = listOf("sh", "-c", "head -c 33554500 /dev/zero | tr '\\0' x; sleep 5")
        val client = ProcessEngineClient(StandInProcess.launch(command = flood))
        val error = assertFailsWith<EngineException> { client.start() }
        assertEquals("FRAME_TOO_LARGE", error.code)
        // The failed status carries the same code as the exception thrown from start.
        assertEquals("FRAME_TOO_LARGE", (client.status.value as EngineStatus.Failed).code)
        client.stop(false)
    }

    @Test
    fun stoppingWhileStartWaitsForTheFirstSnapshotEndsStartAndLeavesTheClientStopped() = runBlocking {
        // Answers the first request with id 1 and simulated true, then blocks reading and never
        // sends a snapshot.
        val silent = listOf("sh", "-c", "read line; echo '{\"id\":1,\"ok\":true,\"result\":{\"simulated\":true}}'; read line")
        val client = ProcessEngineClient(StandInProcess.launch(command = silent))
        val starting = async { runCatching { client.start() } }
        // Gives start a second to reach the wait for the first snapshot before stopping.
        delay(1_000)
        client.stop(false)
        val error = withTimeout(10_000) { starting.await() }.exceptionOrNull()
        assertEquals("ENGINE_STOPPED", (error as EngineException).code)
        // The status ends as Stopped, not Failed, after the stop.
        assertEquals(EngineStatus.Stopped, client.status.value)
    }
}
