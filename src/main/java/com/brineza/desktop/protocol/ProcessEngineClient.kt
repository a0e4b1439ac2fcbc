/*
 * Runs a child engine process and exchanges newline-delimited JSON with it over stdin and stdout.
 * start launches the child with a random nonce, begins draining stderr and reading stdout, sends
 * Initialize, and reports Connected only after the first accepted state snapshot. Each request
 * gets an increasing id, is written under a mutex and parked in pending until the reader completes
 * it from the matching reply frame. State frames feed the snapshot flow, and chart or watchlist
 * frames go to a bounded event channel. Any protocol error or disconnect goes through fail, which
 * latches once and releases every waiter; stop shuts down in an orderly way.
 */
package com.brineza.desktop.protocol

import java.nio.file.Files
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class ProcessEngineClient(private val launch: EngineLaunch) : EngineClient {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutableStatus = MutableStateFlow<EngineStatus>(EngineStatus.Stopped)
    private val mutableSnapshots = MutableStateFlow<EngineSnapshot?>(null)
    /**
     * Capacity 64; the reader uses trySend, so a full queue fails the engine instead of stalling
     * the reader.
     */
    private val eventChannel = Channel<JsonObject>(64)
    override val status = mutableStatus.asStateFlow()
    override val snapshots = mutableSnapshots.asStateFlow()
    override val events: Flow<JsonObject> = eventChannel.receiveAsFlow()
    @Volatile private var process: Process? = null
    /**
     * Maps request id to its waiter; send registers and always removes, while the reader removes
     * on reply, and send caps the map at 32 entries.
     */
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<JsonElement>>()
    private val writer = Mutex()
    private val ids = AtomicLong()
    /**
     * started, stopping and failed are one-way latches set by compareAndSet, so each transition
     * happens at most once.
     */
    private val started = AtomicBoolean()
    private val stopping = AtomicBoolean()
    private val failed = AtomicBoolean()
    private val cursor = SnapshotCursor()
    /**
     * Serialises the cursor check and publication between the reader coroutine and Snapshot call
     * results, which can arrive concurrently.
     */
    private val frameLock = Any()
    /**
     * Completed by the first accepted snapshot, or exceptionally by fail or stop, which ends start's
     * wait early.
     */
    private val firstFrame = CompletableDeferred<Unit>()

    override suspend fun start() = withContext(Dispatchers.IO) {
        // Each instance launches once; a second start fails here before touching status.
        check(started.compareAndSet(false, true)) { "Create a new engine client for each launch" }
        mutableStatus.value = EngineStatus.Starting
        try {
            require(launch.language in listOf("zh", "en"))
            // 32 random bytes become 64 lowercase hex characters, sent both in the environment and
            // in the Initialize payload.
            val nonce = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
            // For example, a command of ["engine"] with language "en" and simulation yields
            // ["engine","--desktop-engine","--language=en","--simulate"].
            val command = launch.command +
                "--desktop-engine" +
                "--language=${launch.language}" +
                if (launch.simulated) listOf("--simulate") else emptyList()
            Files.createDirectories(launch.directory.toPath())
            val child = ProcessBuilder(command)
                .directory(launch.directory)
                .apply {
                    // Caller entries go in first, so the three BT_DESKTOP values below override
                    // any with the same name.
                    environment().putAll(launch.environment)
                    environment()["BT_DESKTOP_NONCE"] = nonce
                    environment()["BT_DESKTOP_HOME"] = launch.directory.absolutePath
                    environment()["BT_DESKTOP_DATA_DIR"] = launch.dataDirectory.absolutePath
                }
                .start()
            process = child
            // Drain stderr so the child never blocks on a full pipe.
            scope.launch { try { child.errorStream.use { stream -> val buffer = ByteArray(4096); while (stream.read(buffer) >= 0) { } } } catch (_: Exception) { } }
            // The reader must run before the first call, because only it completes reply waiters.
            scope.launch { read(child) }
            val identity = call(EngineCommand.Initialize, buildJsonObject { put("nonce", nonce) }).jsonObject
            // The lambda throws directly, so a mismatch raises EngineException rather than
            // IllegalArgumentException.
            require(identity.flag("simulated") == launch.simulated) {
                throw EngineException("WRONG_ENGINE", "Engine simulation identity differs")
            }
            // A timeout here throws TimeoutCancellationException, which the catch below sends
            // through fail.
            withTimeout(30.seconds) { firstFrame.await() }
            // Covers a failure that happened after the first frame had already completed
            // firstFrame normally.
            if (failed.get()) error("Engine disconnected during initialization")
            mutableStatus.value = EngineStatus.Connected
        } catch (error: Exception) {
            if (!stopping.get()) fail(error)
            throw error
        }
    }

    private suspend fun read(child: Process) {
        try {
            // Reads lines under a 33,554,432-byte bound; a null line ends the loop as end of
            // stream.
            val lines = BoundedJsonLines(child.inputStream, 33_554_432)
            while (true) {
                val line = lines.next() ?: break
                val packet = engineJson.parseToJsonElement(line) as? JsonObject
                    ?: throw EngineException("INVALID_FRAME", "Expected an engine object")
                // Frames with empty event text are treated as replies to requests.
                when (packet.text("event")) {
                    "state" -> applySnapshot(packet)
                    "chart", "watchlist" -> if (!eventChannel.trySend(packet).isSuccess) {
                        throw EngineException("EVENT_OVERFLOW", "Display stream exceeded its bounded queue")
                    }
                    "" -> (packet["id"] as? JsonPrimitive)?.longOrNull?.let { id ->
                        val waiter = pending.remove(id) ?: return@let
                        when ((packet["ok"] as? JsonPrimitive)?.booleanOrNull) {
                            true -> waiter.complete(packet["result"] ?: JsonNull)
                            false -> waiter.completeExceptionally(remoteError(packet))
                            else -> {
                                val error = EngineException("INVALID_FRAME", "Missing engine reply status")
                                waiter.completeExceptionally(error)
                                throw error
                            }
                        }
                    }
                    "fatal" -> throw remoteError(packet)
                    else -> throw EngineException("INVALID_FRAME", "Unknown engine event")
                }
            }
            // End of stream without a requested stop counts as a disconnect.
            if (!stopping.get()) {
                fail(EngineException("ENGINE_DISCONNECTED", "Private engine disconnected; reconcile account state"))
            }
        } catch (error: Exception) {
            // Errors after stop has begun are expected from closed pipes and are swallowed.
            if (!stopping.get()) fail(error)
        }
    }

    private fun remoteError(packet: JsonObject): EngineException {
        val error = packet.obj("error")
        // Empty code or message fall back to FAILED and a generic text.
        return EngineException(error.text("code").ifEmpty { "FAILED" }, error.text("message").ifEmpty { "Engine request failed" })
    }

    private fun applySnapshot(packet: JsonObject) {
        val snapshot = EngineSnapshot.decode(packet)
        // The identity check runs before the lock, so a wrong engine throws even after failure or
        // stop.
        require(snapshot.simulated == launch.simulated) {
            throw EngineException("WRONG_ENGINE", "Unexpected engine identity")
        }
        synchronized(frameLock) {
            // Frames arriving after failure or stop, or rejected by the cursor, are dropped
            // without error.
            if (failed.get() || stopping.get() || !cursor.accept(snapshot)) return
            mutableSnapshots.value = snapshot
            firstFrame.complete(Unit)
        }
    }

    override suspend fun call(command: EngineCommand, payload: JsonObject): JsonElement =
        send(command.method, command.timeoutMillis, payload, command)

    /**
     * Uses a fixed 45,000 ms timeout and no command, so its result skips snapshot handling and a
     * timeout reports OUTCOME_UNCONFIRMED.
     */
    suspend fun simulate(method: String, payload: JsonObject = emptyPayload): JsonElement {
        require(launch.simulated && method.startsWith("simulation.")) {
            throw EngineException("INVALID_INPUT", "Simulation controls require a simulated engine")
        }
        return send(method, 45_000L, payload, null)
    }

    private suspend fun send(method: String, timeoutMillis: Long, payload: JsonObject, command: EngineCommand?): JsonElement {
        // Ids start at 1 and are never reused within a client.
        val id = ids.incrementAndGet()
        val line = (buildJsonObject { put("id", id); put("method", method); put("payload", payload) }
            .toString() + "\n").toByteArray()
        // The limit of 65,536 bytes includes the trailing newline.
        require(line.size <= 65_536) {
            throw EngineException("REQUEST_TOO_LARGE", "Desktop request exceeds its byte limit")
        }
        val waiter = CompletableDeferred<JsonElement>()
        return try {
            // The timeout spans waiting for the lock, the write and the reply.
            withTimeout(timeoutMillis) {
                withContext(Dispatchers.IO) {
                    writer.withLock {
                        val child = process
                        // && binds tighter than ||, so while stopping only Shutdown gets through,
                        // which is what lets stop send it.
                        if (child == null || !child.isAlive || failed.get() || stopping.get() && command != EngineCommand.Shutdown) {
                            throw EngineException("ENGINE_DISCONNECTED", "The private engine is not connected")
                        }
                        check(pending.size < 32) { throw EngineException("BUSY", "Too many desktop operations") }
                        // Registered before writing so that a very fast reply still finds its
                        // waiter.
                        pending[id] = waiter
                        try {
                            child.outputStream.write(line)
                            child.outputStream.flush()
                        } catch (error: Exception) { fail(error); throw error }
                    }
                }
                waiter.await().also { result ->
                    if (command == EngineCommand.Snapshot) {
                        // Snapshot results go through the same identity and cursor path as pushed
                        // state frames.
                        try { applySnapshot(result.jsonObject) } catch (error: Exception) { fail(error); throw error }
                    }
                }
            }
        } catch (_: TimeoutCancellationException) {
            val marketCommand = command == EngineCommand.ChartSubscribe ||
                command == EngineCommand.ChartResolveTradeTarget
            throw EngineException(
                if (marketCommand) "CHART_TIMEOUT" else "OUTCOME_UNCONFIRMED",
                "Operation was not confirmed in time; it will not be resent. Reconcile account state.",
            )
        } finally {
            // Runs on every exit path, so a late reply for this id is dropped by the reader.
            pending.remove(id)
        }
    }

    private fun fail(error: Exception) {
        if (!failed.compareAndSet(false, true)) return
        mutableStatus.value = EngineStatus.Failed(
            (error as? EngineException)?.code ?: "ENGINE_DISCONNECTED",
            error.message ?: "Engine disconnected",
        )
        // Closing stdin signals end of input to the child; errors are ignored.
        runCatching { process?.outputStream?.close() }
        firstFrame.completeExceptionally(error)
        pending.values.forEach { it.completeExceptionally(error) }
        pending.clear()
        // Closing with a cause makes event collectors see the error.
        eventChannel.close(error)
    }

    /**
     * NonCancellable lets cleanup finish even if the caller is cancelled.
     */
    override suspend fun stop(deliberate: Boolean) = withContext(NonCancellable + Dispatchers.IO) {
        if (!stopping.compareAndSet(false, true)) return@withContext
        val child = process
        try {
            if (child != null) {
                // A graceful Shutdown is tried only for deliberate stops of a live, unfailed
                // engine; its outcome is ignored.
                if (deliberate && child.isAlive && !failed.get()) runCatching { call(EngineCommand.Shutdown) }
                runCatching { child.outputStream.close() }
                // Waits up to 20 seconds, then kills the process.
                if (!child.waitFor(20, TimeUnit.SECONDS)) child.destroyForcibly()
            }
        } finally {
            val error = EngineException("ENGINE_STOPPED", "Private engine stopped")
            pending.values.forEach { it.completeExceptionally(error) }
            pending.clear()
            firstFrame.completeExceptionally(error)
            eventChannel.close()
            // Cancels the stderr drain and the reader coroutines.
            scope.cancel()
            // A Failed status is kept so its error code stays visible.
            if (!failed.get()) mutableStatus.value = EngineStatus.Stopped
        }
    }
}
