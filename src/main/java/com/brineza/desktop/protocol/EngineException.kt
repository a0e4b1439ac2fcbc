/*
 * An engine failure with a stable code (e.g. ENGINE_DISCONNECTED) and a message for people.
 */
package com.brineza.desktop.protocol

class EngineException(val code: String, message: String) : Exception(message)
