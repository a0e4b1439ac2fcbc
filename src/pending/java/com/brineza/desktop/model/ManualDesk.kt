/*
 * Holds shared helpers for the manual desk: feed-phase sets that sort the quote stream into live
 * or interrupted, and the error codes for which a chart modification was not sent. Failures become
 * error-toned notices or bilingual text. JSON fields and preview text are read as numbers only
 * when they are numeric and within range, so strings and huge values yield null.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.displayText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlin.math.abs

/** Feed phases in which the quote stream counts as live. */
internal val liveFeeds = setOf("connected", "ready", "subscribed", "streaming")

/** Feed phases in which the quote stream is interrupted or not yet up. */
internal val interruptedFeeds = setOf("reconnecting", "failed", "stopped", "offline", "connecting", "authorizing")

/** Error codes for which a chart modification was not sent. */
val ChartModificationNotSent = setOf(
    "STALE_REVIEW",
    "SUPERSEDED",
    "INVALID_INPUT",
    "NOT_SYNCED",
    "CHART_CONTEXT_CHANGED",
    "CHART_DATA_UNAVAILABLE",
    "CHART_SPEC_CHANGED",
    "ACCOUNT_IDENTITY_CHANGED",
    "ACCOUNT_NOT_ALLOWED",
    "ORDER_IDENTITY_MISMATCH",
    "ORDER_REQUEST_PENDING",
    "PROTECTION_SCOPE_MISMATCH",
    "INVALID_PRICE_TICK",
    "PROTECTION_CONFIRMATION_REQUIRED",
    "ORDER_CONFIRMATION_REQUIRED",
    "CONFIRMATION_REQUIRED",
    "DESK_NOT_ARMED",
    "DESK_UNRESOLVED",
    "STALE_CONFIGURATION",
    "QUANTITY_LIMIT",
    "DATA_MISSING",
    "HEDGE_BLOCKED",
    "DAILY_LIMIT_LOCKED",
    "GROUP_CLOSING",
    "OPERATION_CANCELLED",
)

/**
 * An InputProblem keeps its own Chinese and English text. An EngineException carries its code and
 * raw message as detail. Any other error passes its message through displayText. A null message
 * becomes an empty string, and every branch uses tone "error" with the given prefix.
 */
fun errorNotice(error: Throwable, prefix: String = ""): DeskNotice = when (error) {
    is InputProblem -> DeskNotice(text = Bilingual(error.zh, error.en), prefix = prefix, tone = "error")
    is EngineException -> DeskNotice(code = error.code, detail = error.message ?: "", prefix = prefix, tone = "error")
    else -> DeskNotice(detail = displayText(error.message ?: ""), prefix = prefix, tone = "error")
}

/**
 * This is errorNotice without the code or prefix. Errors other than InputProblem show the same
 * displayText string in both languages.
 */
internal fun errorText(error: Throwable): Bilingual =
    if (error is InputProblem) Bilingual(error.zh, error.en)
    else displayText(error.message ?: "").let { Bilingual(it, it) }

/** Numeric (non-string) primitive at [key] as a Long, or null. */
internal fun JsonObject.long(key: String): Long? =
    (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

/** Numeric (non-string) primitive at [key] as a finite Double, or null. */
internal fun JsonObject.number(key: String): Double? =
    (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.takeIf { abs(it) <= Double.MAX_VALUE }

/** Parsed decimal for previews, rejected beyond 1e12 in magnitude. */
internal fun previewNumber(text: String): Double? = decimalOrNull(text)?.takeIf { abs(it) <= 1E12 }
