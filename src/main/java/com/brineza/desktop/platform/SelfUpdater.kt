/*
 * Runs an in-app update in the background and publishes each step through one state flow. start
 * launches a job that downloads the release into the staging folder, unpacks it, verifies the
 * helper launcher, then hands off. The hand-off writes a job for the helper, starts it, waits for
 * its ready file and finally calls exit. The state value also decides which calls are allowed, and
 * work always holds the latest job, which each new run cancels and joins first. While trading is
 * active, a start is refused and a hand-off stays Ready so restart can retry it later.
 */
package com.brineza.desktop.platform

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.zip.ZipException
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Güncelleyici: indir → aç → doğrula → helper'la yeniden başlat. */
class SelfUpdater internal constructor(
    private val layout: UpdateLayout,
    private val tradingActive: () -> Boolean,
    private val open: (String) -> InputStream = SelfUpdate::openRelease,
    private val unpack: (File, UpdateLayout) -> Unit = SelfUpdate::unpack,
    private val verify: (File, String) -> Unit = SelfUpdate::verifyLauncher,
    private val startHelper: (UpdateLayout) -> Unit = SelfUpdate::startHelper,
    private val pid: Long = ProcessHandle.current().pid(),
    private val handOffMillis: Long = 45_000L,
) : AppUpdates {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The first value comes from SelfUpdate.lastOutcome for this layout, so the outcome recorded
     * earlier is shown at launch.
     */
    private val state = MutableStateFlow(SelfUpdate.lastOutcome(layout))
    override val progress: StateFlow<UpdateProgress> = state.asStateFlow()
    /**
     * The init cleanup job is stored here too, so the first start waits for it before touching the
     * staging folder.
     */
    private var work: Job? = null

    // Arka plan temizliği best-effort: 2 saniye arayla en fazla 15 kez denenir.
    init {
        work = scope.launch {
            repeat(15) {
                // Retries stop as soon as removal reports success.
                if (SelfUpdate.remove(layout)) return@launch
                delay(2_000)
            }
        }
    }

    override fun start(release: ReleasePackage) {
        val current = state.value
        // A run already in progress wins, while Ready, Failed and Idle all allow a new start.
        if (current is UpdateProgress.Downloading ||
            current is UpdateProgress.Preparing ||
            current is UpdateProgress.Restarting
        ) return
        if (tradingActive()) {
            state.value = UpdateProgress.Failed("UPDATE_TRADING_ACTIVE", release.version)
            return
        }
        val previous = work
        // State is set before the launch so that a second call to start returns at the check
        // above.
        state.value = UpdateProgress.Downloading(release.version, 0, release.bytes)
        work = scope.launch {
            // Joining the previous job, including its cleanup, keeps two runs from using the
            // staging folder at once.
            previous?.cancelAndJoin()
            try {
                prepare(release)
                state.value = UpdateProgress.Ready(release.version)
            } catch (cancelled: CancellationException) {
                // NonCancellable lets cleanup finish inside a cancelled job, and the rethrow below
                // keeps cancellation working.
                withContext(NonCancellable) { SelfUpdate.remove(layout) }
                if (work === currentCoroutineContext().job) state.value = UpdateProgress.Idle
                throw cancelled
            } catch (failure: Exception) {
                withContext(NonCancellable) { SelfUpdate.remove(layout) }
                // Exceptions that are not UpdateFailure, such as from open or verify, are reported
                // as UPDATE_DOWNLOAD.
                state.value = UpdateProgress.Failed(
                    (failure as? UpdateFailure)?.code ?: "UPDATE_DOWNLOAD",
                    release.version,
                )
                return@launch
            }
            // handOff sits outside the try, so its failures do not delete the prepared files.
            handOff(release.version)
        }
    }

    internal suspend fun prepare(release: ReleasePackage) {
        // Önceki oturumdan kalan güncelleme dosyalarını önce temizle.
        if (!SelfUpdate.remove(layout)) {
            throw UpdateFailure("UPDATE_FILES_BUSY", "An earlier update folder is in use")
        }
        try {
            Files.createDirectories(layout.staging.toPath())
        } catch (failure: IOException) {
            throw UpdateFailure("UPDATE_LOCATION", "The program folder cannot be written", failure)
        }
        val archive = File(layout.staging, release.name)
        var lastPercent = -1L
        // The captured job lets the download stop when this coroutine is cancelled, for example by
        // cancel.
        val job = currentCoroutineContext().job
        SelfUpdate.download(
            stream = open(release.url),
            target = archive,
            expected = release,
            active = { job.isActive },
            onProgress = { bytes ->
                val percent = bytes * 100 / release.bytes
                if (percent != lastPercent) {
                    // For example, 5,000 of 200,000 bytes gives 2, so state changes only when the
                    // whole percent changes.
                    lastPercent = percent
                    state.value = UpdateProgress.Downloading(release.version, bytes, release.bytes)
                }
            },
        )
        state.value = UpdateProgress.Preparing(release.version)
        try {
            unpack(archive, layout)
            Files.delete(archive.toPath()) // açıldıktan sonra paketin kendisi artık gereksiz
        } catch (failure: ZipException) {
            // ZipException is caught before IOException, its superclass, so an unreadable archive
            // gets UPDATE_PACKAGE rather than UPDATE_LOCATION.
            throw UpdateFailure("UPDATE_PACKAGE", "The package cannot be read", failure)
        } catch (failure: IOException) {
            throw UpdateFailure("UPDATE_LOCATION", "The package cannot be unpacked here", failure)
        }
        // The unpack call has no suspension point, so cancellation is checked here before
        // verification.
        currentCoroutineContext().ensureActive()
        verify(layout.helperLauncher, release.version)
    }

    internal suspend fun handOff(version: String) {
        // If trading began during the download, the update stays Ready and restart can finish the
        // hand-off later.
        if (tradingActive()) {
            state.value = UpdateProgress.Ready(version)
            return
        }
        state.value = UpdateProgress.Restarting(version)
        try {
            SelfUpdate.writeJob(layout, version, pid)
            startHelper(layout)
            // With the default 45,000 ms and 100 ms polls, the ready file is checked about 450
            // times.
            val deadline = System.currentTimeMillis() + handOffMillis
            // Helper'ın hazır işaret dosyasını oluşturması süre sınırı içinde beklenir.
            while (!layout.ready.exists()) {
                if (System.currentTimeMillis() >= deadline) {
                    throw UpdateFailure("UPDATE_HANDOFF", "The update helper did not start")
                }
                delay(100)
            }
        } catch (failure: Exception) {
            // Cancellation propagates, while any other failure withdraws the written helper job.
            if (failure is CancellationException) throw failure
            // runCatching keeps an error in withdrawing the job from replacing the reported
            // failure code.
            runCatching { SelfUpdate.cancelJob(layout) }
            state.value = UpdateProgress.Failed(
                (failure as? UpdateFailure)?.code ?: "UPDATE_HANDOFF",
                version,
            )
            return
        }
        // exit is reached only after the helper's ready file exists.
        exit()
    }

    override fun cancel() {
        // Only a download can be cancelled, so Preparing and Restarting run to the end.
        if (state.value !is UpdateProgress.Downloading) return
        work?.cancel()
        state.value = UpdateProgress.Idle
    }

    override fun restart() {
        val ready = state.value as? UpdateProgress.Ready ?: return
        if (tradingActive()) return
        // compareAndSet lets only one of several concurrent restart calls launch a hand-off.
        if (!state.compareAndSet(ready, UpdateProgress.Restarting(ready.version))) return
        work = scope.launch { handOff(ready.version) }
    }

    /** Helper hazır olduktan sonra uygulamayı kapatmak için çağrılır. */
    @Volatile
    var exit: suspend () -> Unit = {}
}
