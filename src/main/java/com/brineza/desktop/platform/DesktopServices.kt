/*
 * Platform hooks that the desktop app calls for dialogs, links, clipboard, notifications and
 * updates. Most members have defaults: updates is null, several actions throw EngineException with
 * DESKTOP_SERVICE_UNAVAILABLE, notify returns false and attention does nothing. An implementation
 * therefore overrides only what it supports.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.protocol.EngineException
import kotlin.time.Instant

interface DesktopServices {
    val updates: AppUpdates? get() = null
    @Throws(EngineException::class)
    suspend fun chooseDirectory(title: String): String?
    @Throws(EngineException::class)
    suspend fun chooseTextFile(title: String, extensions: List<String>, maxBytes: Int): SelectedTextFile? = throw EngineException("DESKTOP_SERVICE_UNAVAILABLE", "Text file selection is unavailable")
    suspend fun removeLoginLeftoversAsAdministrator(): Unit? = throw EngineException("DESKTOP_SERVICE_UNAVAILABLE", "Administrator removal is unavailable")
    suspend fun openLoginLeftoverFolder(): Unit? = throw EngineException("DESKTOP_SERVICE_UNAVAILABLE", "Opening the folder is unavailable")

    suspend fun openProjectLink(url: String): Unit? = throw EngineException("DESKTOP_SERVICE_UNAVAILABLE", "External links are unavailable")
    @Throws(EngineException::class)
    suspend fun openBrandLink(url: String): Unit? = throw EngineException("DESKTOP_SERVICE_UNAVAILABLE", "External links are unavailable")

    /**
     * Accepts positive epoch milliseconds or an ISO instant string. Anything unparseable, such as
     * "0", is returned unchanged, and empty input becomes a dash. The output takes characters 5–9
     * (month-day) and 11–18 (time) of the UTC ISO form and appends UTC.
     */
    fun localTime(value: String): String {
        val epochMillis = value.toLongOrNull()?.takeIf { it > 0 }?.let { Instant.fromEpochMilliseconds(it) }
        val instant = epochMillis ?: runCatching { Instant.parse(value) }.getOrNull()
        if (instant == null) return value.ifEmpty { "—" }
        val utc = instant.toString()
        return utc.substring(5, 10) + " " + utc.substring(11, 19) + " UTC"
    }
    @Throws(EngineException::class)
    suspend fun copyText(value: String)
    fun notify(title: String, body: String, sound: Boolean, open: () -> Unit): Boolean = false
    fun attention(sound: Boolean) {}
}
