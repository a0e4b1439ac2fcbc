/*
 * Accepts only snapshot frames whose sequence strictly increases, rejecting stale or repeated
 * ones.
 */
package com.brineza.desktop.protocol

class SnapshotCursor {
    private var sequence = 0L
    fun accept(frame: EngineSnapshot): Boolean { if (frame.sequence <= sequence) return false; sequence = frame.sequence; return true }
}
