/*
 * Splits a UTF-8 byte stream into newline-delimited lines, refusing any line longer than maxBytes.
 * next() returns null at the end of the stream; a trailing carriage return is dropped.
 */
package com.brineza.desktop.protocol

import java.io.ByteArrayOutputStream
import java.io.InputStream

class BoundedJsonLines(private val input: InputStream, private val maxBytes: Int) {
    private val buffer = ByteArray(8192)
    private var start = 0
    private var end = 0

    fun next(): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            if (start == end) {
                end = input.read(buffer)
                start = 0
                if (end < 0) {
                    end = 0
                    return if (line.size() == 0) null else decode(line)
                }
            }
            val newline = (start until end).firstOrNull { buffer[it] == '\n'.code.toByte() }
            val stop = newline ?: end
            if (line.size() + (stop - start) > maxBytes) {
                throw EngineException("FRAME_TOO_LARGE", "Engine frame exceeds its byte limit")
            }
            line.write(buffer, start, stop - start)
            start = if (newline == null) end else newline + 1
            if (newline != null) return decode(line)
        }
    }

    private fun decode(line: ByteArrayOutputStream): String = line.toString(Charsets.UTF_8).removeSuffix("\r")
}
