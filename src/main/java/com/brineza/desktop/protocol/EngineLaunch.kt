/*
 * Describes how to start an engine process: its command, working folders, language and
 * environment.
 */
package com.brineza.desktop.protocol

import java.io.File

data class EngineLaunch(
    val command: List<String>,
    val directory: File,
    val dataDirectory: File,
    val simulated: Boolean,
    val language: String = "zh",
    val environment: Map<String, String> = emptyMap()
)
