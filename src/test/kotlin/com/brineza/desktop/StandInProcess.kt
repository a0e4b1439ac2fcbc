/*
 * Describes how tests start the engine as a child JVM: launch builds a command that reruns this
 * object's main, which runs the engine and exits with its status code.
 */
package com.brineza.desktop

import com.brineza.desktop.protocol.EngineLaunch
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess

/** Test helper: starts the stand-in engine in a child JVM with this test run's class path. */
object StandInProcess {
    @JvmStatic
    fun main(args: Array<String>) {
        exitProcess(com.brineza.engine.EngineEntry.run(args.toList(), "test-version"))
    }

    fun launch(simulated: Boolean = true, command: List<String>? = null): EngineLaunch {
        // Each launch gets its own temporary home, with engine data under its data subfolder.
        val home = Files.createTempDirectory("engine-test").toFile().apply { deleteOnExit() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        return EngineLaunch(
            command = command ?: listOf(java, "-cp", System.getProperty("java.class.path"), StandInProcess::class.java.name),
            directory = home,
            dataDirectory = File(home, "data"),
            simulated = simulated,
        )
    }
}
