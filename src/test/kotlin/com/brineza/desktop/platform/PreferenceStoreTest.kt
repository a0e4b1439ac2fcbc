/*
 * Round-trips desktop, watchlist and license preferences through PreferenceStore on disk, using
 * PreferencePaths laid out under a temporary home folder. A store is built from paths plus an
 * isolation flag; a second store on the same paths reads back what the first wrote. Other tests
 * cover copying a legacy desktop file forward, an isolated store that writes nothing, and refusing
 * an oversized file or one whose top level is not an object.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.text
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PreferenceStoreTest {
    private val home = createTempDirectory("preferences-home")

    @AfterTest
    fun clean() {
        // Removes the temporary home after each test so files from one test never reach another.
        home.toFile().deleteRecursively()
    }

    @Test
    fun roundTripsTheThreeFilesInTheMacPreferenceFolder() {
        val paths = PreferencePaths.forPlatform("darwin", home, null)
        val store = PreferenceStore(paths, false)
        val desktop = DesktopPreferences().patched(buildJsonObject { put("theme", "dark"); put("hideSizing", true) })
        store.saveDesktop(desktop)
        // Twenty-five symbols are saved, but loading returns only SYM1 to SYM20, so the watch
        // store keeps the first twenty in order.
        PreferenceWatchStore(store).save((1..25).map { "SYM$it" })
        store.saveLicense(buildJsonObject { put("accepted", "2026-10-22") })

        val again = PreferenceStore(paths, false)
        assertEquals(desktop, again.loadDesktop())
        assertEquals((1..20).map { "SYM$it" }, PreferenceWatchStore(again).load())
        assertEquals("2026-10-22", again.loadLicense().text("accepted"))
        // Exactly these three files must appear in the macOS preference folder, and no others.
        assertEquals(
            setOf("desktop.json", "trading-workspace.json", "eula.json"),
            home.resolve("Library/Application Support/BrineZa-Tradovate").listDirectoryEntries().map { it.name }.toSet(),
        )
    }

    @Test
    fun theLegacyDesktopFileIsCopiedForwardAndAnIsolatedStoreLeavesTheDiskAlone() {
        val paths = PreferencePaths.forPlatform("win32", home, home.resolve("LocalAppData"))
        paths.legacy!!.createDirectories().resolve("desktop.json").writeText("""{"theme":"light"}""")
        // The first load on the non-isolated store reads the legacy file and also writes a copy
        // under the current path.
        assertEquals("light", PreferenceStore(paths, false).loadDesktop().theme)
        assertTrue(paths.current.resolve("desktop.json").exists())

        // An isolated store on the same paths accepts a save but neither writes eula.json nor
        // returns what was saved.
        val isolated = PreferenceStore(paths, true)
        isolated.saveLicense(buildJsonObject { put("accepted", "2026-10-22") })
        assertEquals(emptyPayload, isolated.loadLicense())
        assertFalse(paths.current.resolve("eula.json").exists())
    }

    @Test
    fun anOversizedOrNonObjectFileIsRefused() {
        val paths = PreferencePaths.forPlatform("darwin", home, null)
        val folder = paths.current.createDirectories()
        // A file of 16 KiB plus one byte of spaces; loading it must throw
        // IllegalArgumentException.
        Files.write(folder.resolve("trading-workspace.json"), ByteArray(16 * 1024 + 1) { ' '.code.toByte() })
        folder.resolve("eula.json").writeText("[]")
        val store = PreferenceStore(paths, false)
        assertFailsWith<IllegalArgumentException> { store.loadWatchlist() }
        // A JSON array where an object is expected throws IllegalStateException, a different type
        // from the size refusal above.
        assertFailsWith<IllegalStateException> { store.loadLicense() }
    }
}
