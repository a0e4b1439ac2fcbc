/*
 * Runs SelfUpdater and SelfUpdate against real zip packages served from file: URLs inside a
 * temporary folder laid out like a macOS install. The release helper builds a zip whose launcher
 * prints its version and records its size and SHA-256, optionally overriding the digest. The
 * update helper starts a download and waits for Ready or Failed; the install test then writes a
 * job, installs it and checks the folders and the state a new updater reports.
 */
package com.brineza.desktop.platform

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SelfUpdaterTest {
    private val root = createTempDirectory("update-test").toFile()
    // A macOS-shaped install: /Apps/Foo.app, staged in /Apps/.Foo-update.
    private val layout = UpdateLayout(File(root, "Apps"), File(root, "Apps/.Foo-update"), File(root, "Apps/Foo.app"))

    @AfterTest
    fun clean() {
        root.deleteRecursively()
    }

    /** A package whose launcher answers --version with the release's version, served as a file: URL. */
    private fun release(version: String, sha256: String? = null): ReleasePackage {
        val zip = File(root, "BrineZa-Tradovate-$version.zip")
        // The zip filesystem is created with POSIX attributes enabled so the launcher keeps its
        // executable bits inside the archive.
        FileSystems.newFileSystem(zip.toPath(), mapOf("create" to "true", "enablePosixFileAttributes" to "true")).use {
            val launcher = it.getPath("/BrineZa-Tradovate.app/Contents/MacOS/BrineZa-Tradovate")
            Files.createDirectories(launcher.parent)
            Files.writeString(launcher, "#!/bin/sh\necho $version\n")
            Files.setPosixFilePermissions(launcher, PosixFilePermissions.fromString("rwxr-xr-x"))
        }
        val bytes = zip.readBytes()
        // Lowercase hex, two digits per byte, so 32 digest bytes give 64 characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return ReleasePackage(version, zip.name, zip.toURI().toString(), bytes.size.toLong(), sha256 ?: digest)
    }

    /** Starts an update; trading begins once the download has started, so the release stays Ready. */
    private fun update(release: ReleasePackage): UpdateProgress = runBlocking {
        // The check lambda returns false on its first call and true on every later one, because
        // checks++ yields the old count: 0, then 1, 2 and so on.
        var checks = 0
        val updater = SelfUpdater(layout, { checks++ > 0 })
        updater.start(release)
        // Waits up to 60 seconds for a final outcome; any other progress value is skipped.
        withTimeout(60_000) {
            updater.progress.first { it is UpdateProgress.Ready || it is UpdateProgress.Failed }
        }
    }

    @Test
    fun preparesAReleaseServedFromAFileIntoTheStagingFolder() {
        assertEquals(UpdateProgress.Ready("2.0.0"), update(release("2.0.0")))
        assertTrue(layout.helperLauncher.canExecute())
        // The package's top-level BrineZa-Tradovate.app is staged under the installed program's
        // folder name, Foo.app.
        assertTrue(File(layout.payload, "Foo.app/Contents/MacOS/BrineZa-Tradovate").isFile)
        // The downloaded zip is no longer in the staging folder once the release is ready.
        assertFalse(File(layout.staging, "BrineZa-Tradovate-2.0.0.zip").exists())
    }

    @Test
    fun theHelperInstallsAPreparedReleaseAndTheNextStartShowsIt() {
        File(layout.program, "old.txt").apply { parentFile.mkdirs() }.writeText("1.0.0")
        update(release("2.0.0"))
        // Runs a short java -version and waits for it, so the job names a process id that has
        // already ended.
        val ended = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-version")
            .start().also { it.waitFor() }.pid()
        SelfUpdate.writeJob(layout, "2.0.0", ended)
        val job = SelfUpdate.pendingJob(layout.helperLauncher)!!
        assertEquals(0, SelfUpdate.install(job))
        assertTrue(File(layout.program, "Contents/MacOS/BrineZa-Tradovate").isFile)
        // The old program folder, with its old.txt, is kept under the previous folder.
        assertTrue(File(layout.previous, "Foo.app/old.txt").isFile)
        // Installing consumes the job, so no pending job remains.
        assertEquals(null, SelfUpdate.pendingJob(layout.helperLauncher))
        // A new updater reports the installed version straight away, with no start call.
        assertEquals(UpdateProgress.Installed("2.0.0"), SelfUpdater(layout, { false }).progress.value)
    }

    @Test
    fun aDownloadWhoseSha256DiffersFailsAndIsDiscarded() {
        // The supplied digest differs from the zip's real one, so the update fails as
        // UPDATE_CORRUPT for that version.
        assertEquals(UpdateProgress.Failed("UPDATE_CORRUPT", "2.0.0"), update(release("2.0.0", "0".repeat(64))))
        // The failed download leaves no staging folder behind.
        assertFalse(layout.staging.exists())
    }
}
