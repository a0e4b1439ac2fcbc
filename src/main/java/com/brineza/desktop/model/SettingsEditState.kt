/*
 * Holds the settings editor's state as immutable snapshots whose derived values are computed once,
 * at construction. Map addition merges the slices key by key, so a key in queued overrides the
 * same key in sending, which overrides current.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject

/**
 * Settings edit state: [current] holds the confirmed settings, [sending] the slice in flight and
 * [queued] the follow-up slice, which is applied over `current + sending`.
 */
data class SettingsEditState(
    val current: JsonObject = emptyPayload,
    val queued: JsonObject = emptyPayload,
    val sending: JsonObject = emptyPayload,
    val busy: Boolean = false,
    val saved: Boolean = false,
    val error: Exception? = null,
    /// Free-text quantity draft; `null` when there is no draft.
    val quantityDraft: String? = null,
) {
    /** Settings as they will be once the in-flight and queued slices are applied. */
    val effective: JsonObject = JsonObject(current + sending + queued)

    /** Language choice: queued, else in flight, else the confirmed one, defaulting to "auto". */
    val choice: String = queued.text("language")
        .ifEmpty { sending.text("language").ifEmpty { current.text("language").ifEmpty { "auto" } } }

    /** The draft when present, else the effective quantity, defaulting to "10". */
    val quantity: String = quantityDraft ?: effective.text("maxOrderQuantity").ifEmpty { "10" }

    /** True when a draft is present and is not an integer in 1..1000. */
    val invalidQuantity: Boolean = run {
        // toIntOrNull gives null for blank, non-numeric or Int-overflowing text such as
        // "99999999999", so such drafts count as invalid.
        val value = quantityDraft?.toIntOrNull()
        // A missing draft is never invalid, so the effective quantity is not checked here. For
        // example, "0" and "1001" are invalid, while "1000" is valid.
        quantityDraft != null && (value == null || value !in 1..1000)
    }
}
