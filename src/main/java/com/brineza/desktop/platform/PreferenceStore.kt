/*
 * Reads and writes three small JSON object files in the current preference directory, each with
 * its own size cap. In isolated mode nothing touches the disk: loads return defaults and saves are
 * dropped. Writes go to a temporary file that is flushed and then atomically moved, so a reader
 * sees either the old file or the new one in full. loadDesktop falls back to the legacy
 * desktop.json and copies it into the current directory.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.engineJson
import kotlinx.serialization.json.JsonObject
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

class PreferenceStore(
  private val paths: PreferencePaths,
  private val isolated: Boolean,
) {
  private fun read(
    path: Path,
    limit: Int,
  ): JsonObject? {
    if (!Files.exists(path)) {
      return null
    }
    // Reading limit + 1 bytes detects an oversized file without reading all of it; with a 16384
    // limit, a 16385-byte file throws.
    val bytes = Files.newInputStream(path).use { it.readNBytes(limit + 1) }
    if (bytes.size > limit) {
      throw IllegalArgumentException("Preference file exceeds its size limit: ${path.fileName}")
    }
    // A fresh decoder reports malformed UTF-8 as a CharacterCodingException instead of replacing
    // characters.
    val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
    return when (val value = engineJson.parseToJsonElement(text)) {
      is JsonObject -> value
      else -> error("Preference file must contain an object: ${path.fileName}")
    }
  }

  private fun write(
    name: String,
    value: JsonObject,
    limit: Int,
  ) {
    if (isolated) {
      return
    }
    val bytes = value.toString().toByteArray(Charsets.UTF_8)
    require(bytes.size <= limit) { "Preference file exceeds its size limit: $name" }

    Files.createDirectories(paths.current)
    // The temporary file is created in the target directory so the move stays on one file system,
    // which ATOMIC_MOVE requires.
    val temporary = Files.createTempFile(paths.current, ".$name-", ".tmp")
    try {
      FileChannel.open(temporary, StandardOpenOption.WRITE).use { channel ->
        val buffer = ByteBuffer.wrap(bytes)
        while (buffer.hasRemaining()) {
          channel.write(buffer)
        }
        // force(true) flushes data and metadata before the rename makes the file visible.
        channel.force(true)
      }
      Files.move(
        temporary,
        paths.current.resolve(name),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING,
      )
    } finally {
      // After a successful move this does nothing, and after a failure it removes the leftover
      // temporary file.
      Files.deleteIfExists(temporary)
    }
  }

  fun loadDesktop(): DesktopPreferences {
    if (isolated) {
      return DesktopPreferences()
    }
    // The current file wins, and the legacy file is read only when the current one is absent.
    read(paths.current.resolve("desktop.json"), 64 * 1024)?.let {
      return DesktopPreferences(it)
    }
    paths.legacy?.let { legacy ->
      read(legacy.resolve("desktop.json"), 64 * 1024)?.let {
        // Copying the legacy content forward makes later loads read the current file.
        write("desktop.json", it, 64 * 1024)
        return DesktopPreferences(it)
      }
    }
    return DesktopPreferences()
  }

  fun saveDesktop(preferences: DesktopPreferences) = write("desktop.json", preferences.raw, 64 * 1024)

  fun loadWatchlist(): JsonObject =
    if (isolated) {
      emptyPayload
    } else {
      // A missing file yields emptyPayload, while an oversized or malformed file throws.
      read(paths.current.resolve("trading-workspace.json"), 16 * 1024) ?: emptyPayload
    }

  fun saveWatchlist(value: JsonObject) = write("trading-workspace.json", value, 16 * 1024)

  fun loadLicense(): JsonObject =
    if (isolated) {
      emptyPayload
    } else {
      read(paths.current.resolve("eula.json"), 16 * 1024) ?: emptyPayload
    }

  fun saveLicense(value: JsonObject) = write("eula.json", value, 16 * 1024)
}
