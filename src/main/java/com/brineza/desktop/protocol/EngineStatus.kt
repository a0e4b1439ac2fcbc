/*
 * The states an engine connection can report; only Failed carries an error code and message.
 */
package com.brineza.desktop.protocol

sealed interface EngineStatus {
    data object Starting : EngineStatus
    data class Failed(val code: String, val message: String) : EngineStatus
    data object Connected : EngineStatus
    data object Stopped : EngineStatus
}
