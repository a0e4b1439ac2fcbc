/*
 * Builds the skin catalog from the bundled island manifest and, when enabled, from user skins in
 * subfolders of the data directory's skins folder. Both lists are computed lazily once per
 * instance, so later folder changes go unseen. Images for a user skin come from its own folder,
 * and every other skin reads the bundled island resources.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.model.Skin
import com.brineza.desktop.model.Skins
import com.brineza.desktop.protocol.engineJson
import com.brineza.desktop.ui.SkinCatalog
import com.brineza.desktop.ui.SkinImages
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.serialization.json.JsonObject

internal class SkinFiles(
    private val dataDirectory: File?,
    private val includeUser: Boolean,
) : SkinCatalog {
    private val island by lazy { readManifest(resource("skin.json"))?.let { Skins.parse("island", true, it) } }
    private val users by lazy {
        // Folder names must be 1 to 40 letters, digits, underscores or hyphens and must not reuse
        // a built-in id; sorting by name keeps the order stable.
        if (!includeUser || dataDirectory == null) emptyList() else File(dataDirectory, "skins").listFiles().orEmpty()
            .filter { it.isDirectory && it.name.matches(Regex("^[A-Za-z0-9_-]{1,40}$")) && it.name !in setOf("island", "md3", "fluent") }
            .sortedBy { it.name }
            .mapNotNull { folder ->
                val manifest = File(folder, "skin.json")
                readManifest(if (manifest.isFile) FileInputStream(manifest) else null)
                    ?.let { Skins.parse(folder.name, false, it) to folder }
            }
    }

    fun resource(path: String): InputStream? = javaClass.getResourceAsStream("/skins/island/$path")

    // Manifests larger than 64 KiB or not holding a JSON object are ignored.
    private fun readManifest(stream: InputStream?): JsonObject? = stream?.use { input ->
        val data = input.readNBytes(65537)
        // Reading one byte past the limit reveals an oversize file without loading all of it, and
        // parse failures become null.
        if (data.size > 65536) null else runCatching { engineJson.parseToJsonElement(data.toString(Charsets.UTF_8)) as? JsonObject }.getOrNull()
    }

    /**
     * The md3 skin is derived from island and may be absent, and a default Skin stands in when the
     * bundled manifest is missing.
     */
    override fun available(): List<Skin> = listOfNotNull(Skins.md3(island), island ?: Skin()) + users.map { it.first }

    override fun images(skin: Skin): SkinImages {
        val folder = users.firstOrNull { it.first.id == skin.id }?.second
        return if (folder != null) {
            SkinPictures(skin) { path ->
                // Only serve regular files that stay inside the skin folder.
                val file = File(folder, path).canonicalFile
                if (file.toPath().startsWith(folder.canonicalFile.toPath()) && file.isFile) FileInputStream(file) else null
            }
        } else SkinPictures(skin, ::resource)
    }
}
