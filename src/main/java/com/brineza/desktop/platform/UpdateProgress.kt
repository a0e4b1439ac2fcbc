/*
 * The steps of an in-app update as the updater publishes them: Idle, Downloading with the bytes
 * received so far, Preparing while the package is unpacked and checked, Ready to restart,
 * Restarting into the helper, and the outcome of the last install, Installed or Failed with its
 * UPDATE_* code. Every step but Idle names the release version it belongs to.
 */
package com.brineza.desktop.platform

sealed interface UpdateProgress {
    data object Idle : UpdateProgress
    data class Downloading(val version: String, val received: Long, val total: Long) : UpdateProgress
    data class Preparing(val version: String) : UpdateProgress
    data class Ready(val version: String) : UpdateProgress
    data class Restarting(val version: String) : UpdateProgress
    data class Installed(val version: String) : UpdateProgress
    data class Failed(val code: String, val version: String) : UpdateProgress
}
