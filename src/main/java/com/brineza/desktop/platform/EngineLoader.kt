/*
 * Starts the engine either from a sealed file in the Compose resources directory or, when that
 * file is absent, from this app's own class loader. A sealed file must first pass the manifest
 * check; it is then decrypted with AES-GCM and unzipped into a name-to-bytes map, which a private
 * class loader serves classes and resources from. The entry class is reached by reflection through
 * its INSTANCE field and a run(List, String) method, which receives the arguments and a resolved
 * version string.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.protocol.engineJson
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.zip.ZipInputStream
import kotlin.system.exitProcess

/**
 * Runs the bundled engine inside the desktop JVM. The sealed file is
 * verified and decrypted by the host, then exposed as an in-memory
 * class loader.
 */
object EngineLoader {
    private const val KeyResource = "/engine-key.bin"
    private const val Entry = "com.brineza.engine.EngineEntry"

    /**
     * Defines classes only from the unsealed map; standard loadClass delegation asks the parent
     * first, so a name present in both resolves to the parent's copy.
     */
    private class SealedClassLoader(
        private val files: Map<String, ByteArray>,
        parent: ClassLoader
    ) : ClassLoader(parent) {
        override fun findClass(name: String): Class<*> {
            // Turns a binary name into its jar path, e.g. com.a.B becomes com/a/B.class, and
            // com.a.B$C becomes com/a/B$C.class.
            val bytes = files[name.replace('.', '/') + ".class"]
                ?: throw ClassNotFoundException(name)
            return defineClass(name, bytes, 0, bytes.size)
        }

        /**
         * Names are matched exactly as given, with no leading slash removed, before falling back
         * to the parent.
         */
        override fun getResourceAsStream(name: String): InputStream? =
            files[name]?.let(::ByteArrayInputStream) ?: super.getResourceAsStream(name)
    }

    private fun unseal(file: File): Map<String, ByteArray> {
        val key = EngineLoader::class.java.getResourceAsStream(KeyResource)
            ?.use { it.readAllBytes() }
            ?: error("The bundled engine key is missing")
        val data = file.readBytes()
        // The first 12 bytes are the GCM nonce; the rest is ciphertext plus a 128-bit tag. On a
        // wrong key or altered data, doFinal throws before any unzipping.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, data, 0, 12)
        )
        val jar = cipher.doFinal(data, 12, data.size - 12)
        val map = mutableMapOf<String, ByteArray>()
        // Directory entries are skipped, and a repeated entry name keeps the last copy read.
        ZipInputStream(ByteArrayInputStream(jar)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    val out = ByteArrayOutputStream()
                    zip.copyTo(out)
                    map[entry.name] = out.toByteArray()
                }
                entry = zip.nextEntry
            }
        }
        return map
    }

    /** Returns the exit code reported by the engine entry point. */
    fun run(arguments: List<String>): Int {
        val resources = System.getProperty("compose.application.resources.dir")
            ?.let { File(it) }
        val sealed = resources
            ?.let { File(it, "BrineZa-Tradovate.Engine.bin") }
            ?.takeIf { it.isFile }
        val manifest = LaunchPlans.readManifest()
        // Verification runs before decryption; a LaunchProblem prints its English text and ends
        // the process with status 1 instead of returning.
        val loader = if (sealed != null) {
            try {
                if (manifest == null) {
                    throw LaunchProblem(
                        "缺少内置引擎校验信息",
                        "The bundled engine manifest is missing"
                    )
                }
                LaunchPlans.verifyEngine(sealed, manifest)
            } catch (problem: LaunchProblem) {
                System.err.println(problem.en)
                exitProcess(1)
            }
            SealedClassLoader(unseal(sealed), EngineLoader::class.java.classLoader)
        } else {
            EngineLoader::class.java.classLoader
        }
        // Precedence is the BT_ENGINE_VERSION variable, then the manifest version, then
        // package.json under the source root found from the working directory, and finally 0.0.0.
        val version = System.getenv("BT_ENGINE_VERSION")
            ?: manifest?.get("version")?.jsonPrimitive?.content
            ?: LaunchPlans.sourceRoot(File("."))
                ?.let { engineJson.parseToJsonElement(File(it, "package.json").readText()) as JsonObject }
                ?.get("version")?.jsonPrimitive?.content
            ?: "0.0.0"
        // Passing true runs the entry class's static initializers inside the chosen loader.
        val type = Class.forName(Entry, true, loader)
        val instance = type.getField("INSTANCE").get(null)
        val run = type.getMethod("run", List::class.java, String::class.java)
        // Exceptions thrown by the engine arrive wrapped in InvocationTargetException, and the
        // result is cast to Int.
        return run.invoke(instance, arguments, version) as Int
    }
}
