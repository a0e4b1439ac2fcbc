/*
 * The file work of an in-app update, shared by the running program (SelfUpdater) and the helper
 * copy that installs the release. openRelease and download fetch the package into staging and
 * check its size and SHA-256; unpack lays its one program folder out twice, as the payload to
 * install and as the helper to run; verifyLauncher asks the helper launcher for its version.
 * writeJob and startHelper hand off to the helper, which, started without arguments, finds the job
 * through pendingJob and runs install: it marks itself ready, waits for the old process to end,
 * swaps the program for the payload (putting the old one back on failure), records the outcome
 * that lastOutcome reads at the next start, and starts the program. remove clears the staging
 * folder without following links, and cancelJob withdraws a written job.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.protocol.engineJson
import com.brineza.desktop.protocol.text
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipException
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object SelfUpdate {
    /** A job the helper found: the layout it installs into, the version and the process it replaces. */
    data class Job(val layout: UpdateLayout, val version: String, val pid: Long)

    private const val Launcher = "BrineZa-Tradovate"

    fun openRelease(url: String): InputStream =
        URI(url).toURL().openConnection().apply {
            connectTimeout = 30_000
            readTimeout = 60_000
        }.getInputStream()

    /**
     * Copies the stream into target while counting and hashing it; more bytes than published, a
     * different total or a different SHA-256 fail with UPDATE_CORRUPT.
     */
    fun download(
        stream: InputStream,
        target: File,
        expected: ReleasePackage,
        active: () -> Boolean,
        onProgress: (Long) -> Unit,
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        var received = 0L
        stream.use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    if (!active()) throw CancellationException("The download was cancelled")
                    val count = input.read(buffer)
                    if (count < 0) break
                    received += count
                    if (received > expected.bytes) throw corrupt()
                    output.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                    onProgress(received)
                }
            }
        }
        if (received != expected.bytes || hex(digest.digest()) != expected.sha256) throw corrupt()
    }

    private fun corrupt() = UpdateFailure("UPDATE_CORRUPT", "The download does not match the release")

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /**
     * The package holds one program folder, which lands under the name the layout expects:
     * BrineZa-Tradovate on Windows, the installed bundle's name on macOS. File modes stored in the
     * package are kept off Windows, so launchers stay executable.
     */
    fun unpack(archive: File, layout: UpdateLayout) {
        val name = if (layout.windows) Launcher else layout.program.name
        FileSystems.newFileSystem(archive.toPath(), mapOf("enablePosixFileAttributes" to "true")).use { zip ->
            val folder = Files.list(zip.getPath("/")).use { it.toList() }.singleOrNull()
                ?.takeIf { Files.isDirectory(it) }
                ?: throw ZipException("The package must hold one program folder")
            for (destination in listOf(layout.payload, layout.helper)) {
                val root = File(destination, name).toPath()
                Files.walk(folder).use { entries ->
                    entries.forEach { entry ->
                        val target = root.resolve(folder.relativize(entry).toString()).normalize()
                        if (!target.startsWith(root)) throw ZipException("The package leaves its folder")
                        if (Files.isDirectory(entry)) {
                            Files.createDirectories(target)
                        } else {
                            Files.createDirectories(target.parent)
                            Files.copy(entry, target)
                            if (!layout.windows) {
                                Files.setPosixFilePermissions(target, Files.getPosixFilePermissions(entry))
                            }
                        }
                    }
                }
            }
        }
    }

    /** Runs the launcher with --version; it must print exactly the release's version. */
    fun verifyLauncher(launcher: File, version: String) {
        if (!launcher.isFile) throw UpdateFailure("UPDATE_PACKAGE", "The new version has no launcher")
        val output = File.createTempFile("update-version", ".txt")
        try {
            val process = ProcessBuilder(launcher.path, "--version")
                .redirectErrorStream(true)
                .redirectOutput(output)
                .start()
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                throw UpdateFailure("UPDATE_PACKAGE", "The new version did not answer")
            }
            if (process.exitValue() != 0 || output.readText().trim() != version) {
                throw UpdateFailure("UPDATE_PACKAGE", "The new version failed its check")
            }
        } finally {
            output.delete()
        }
    }

    fun writeJob(layout: UpdateLayout, version: String, pid: Long) {
        layout.job.writeText(
            buildJsonObject {
                put("version", version)
                put("pid", pid)
                put("target", layout.target.absolutePath)
                put("staging", layout.staging.absolutePath)
                put("program", layout.program.absolutePath)
            }.toString(),
        )
    }

    fun cancelJob(layout: UpdateLayout) {
        Files.deleteIfExists(layout.job.toPath())
    }

    /** Started without arguments, so that main finds the job through pendingJob. */
    fun startHelper(layout: UpdateLayout) {
        ProcessBuilder(layout.helperLauncher.path).directory(layout.helper).start()
    }

    /**
     * Only the helper copy finds a job: its launcher sits at helper/BrineZa-Tradovate/<launcher>
     * on Windows and at helper/<bundle>.app/Contents/MacOS/<launcher> on macOS, and the job must
     * name that helper folder.
     */
    fun pendingJob(appPath: File?): Job? {
        val launcher = appPath?.absoluteFile ?: return null
        val helper = (
            if (LaunchPlans.platform() == "win32") launcher.parentFile?.parentFile
            else launcher.parentFile?.parentFile?.parentFile?.parentFile
            ) ?: return null
        val file = File(helper, "update-job.json").takeIf { it.isFile } ?: return null
        val job = runCatching { engineJson.parseToJsonElement(file.readText()) as JsonObject }.getOrNull() ?: return null
        val layout = UpdateLayout(File(job.text("target")), File(job.text("staging")), File(job.text("program")))
        val pid = (job["pid"] as? JsonPrimitive)?.longOrNull ?: return null
        if (layout.helper.canonicalFile != helper.canonicalFile || job.text("version").isEmpty()) return null
        return Job(layout, job.text("version"), pid)
    }

    /** Returns the helper's exit code: 0 once installed, 1 when the old version stays. */
    @OptIn(ExperimentalPathApi::class)
    fun install(job: Job): Int {
        val layout = job.layout
        // Withdrawn first, so that starting the helper again does not install twice.
        cancelJob(layout)
        // The ready file lets the old program exit.
        layout.ready.createNewFile()
        val exited = ProcessHandle.of(job.pid).map { old ->
            runCatching { old.onExit().get(60, TimeUnit.SECONDS); true }.getOrDefault(false)
        }.orElse(true)
        if (!exited) {
            record(layout, "UPDATE_STILL_RUNNING", job.version)
            return 1
        }
        // Windows replaces the program folder's entries except staging; macOS replaces the bundle.
        val installed = if (layout.windows) {
            layout.target.listFiles().orEmpty().filter { it.absoluteFile != layout.staging.absoluteFile }
        } else {
            listOf(layout.program)
        }
        val fresh = File(layout.payload, if (layout.windows) Launcher else layout.program.name)
            .let { if (layout.windows) it.listFiles().orEmpty().toList() else listOf(it) }
        val moved = mutableListOf<File>()
        val placed = mutableListOf<File>()
        val code = try {
            Files.createDirectories(layout.previous.toPath())
            for (part in installed) {
                Files.move(part.toPath(), File(layout.previous, part.name).toPath())
                moved += part
            }
            for (part in fresh) {
                val target = File(layout.target, part.name)
                Files.move(part.toPath(), target.toPath())
                placed += target
            }
            null
        } catch (failure: IOException) {
            // Puts the old version back; the next start reports UPDATE_FILES_BUSY.
            placed.forEach { runCatching { it.toPath().deleteRecursively() } }
            moved.forEach { runCatching { Files.move(File(layout.previous, it.name).toPath(), it.toPath()) } }
            "UPDATE_FILES_BUSY"
        }
        record(layout, code, job.version)
        runCatching {
            val program = if (layout.windows) layout.program else File(layout.program, "Contents/MacOS/$Launcher")
            ProcessBuilder(program.path).directory(layout.target).start()
        }
        return if (code == null) 0 else 1
    }

    private fun record(layout: UpdateLayout, code: String?, version: String) {
        layout.result.writeText(
            buildJsonObject {
                put("state", if (code == null) "installed" else "failed")
                put("code", code.orEmpty())
                put("version", version)
            }.toString(),
        )
    }

    /** The outcome the helper recorded, or Idle when there is none. */
    fun lastOutcome(layout: UpdateLayout): UpdateProgress = runCatching {
        val result = engineJson.parseToJsonElement(layout.result.readText()) as JsonObject
        if (result.text("state") == "installed") {
            UpdateProgress.Installed(result.text("version"))
        } else {
            UpdateProgress.Failed(result.text("code"), result.text("version"))
        }
    }.getOrDefault(UpdateProgress.Idle)

    /** True once the staging folder is gone; links inside it are removed, never followed. */
    @OptIn(ExperimentalPathApi::class)
    fun remove(layout: UpdateLayout): Boolean {
        runCatching { layout.staging.toPath().deleteRecursively() }
        return !layout.staging.exists()
    }
}
