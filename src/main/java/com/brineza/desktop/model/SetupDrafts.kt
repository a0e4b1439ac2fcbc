/*
 * Validates typed setup values and reads account and broker facts from a JSON state object. Inputs
 * that fail a check stop with a bilingual InputProblem from checkInput. An account's broker is the
 * first entry in the state's brokers whose environments list holds the account's environment. The
 * broker's capability flags are then read from it.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Throws a bilingual [InputProblem] when [ok] is false. */
internal fun checkInput(ok: Boolean, zh: String, en: String) {
    if (!ok) throw InputProblem(zh, en)
}

internal fun accountDisplay(account: JsonObject): String {
    // The label falls back from name to brokerName to key. An alias that differs is put in front,
    // so alias "Main" with name "A1" gives "Main (A1)".
    val base = text(account, "name").ifEmpty { text(account, "brokerName") }
        .ifEmpty { text(account, "key") }
    val alias = text(account, "alias")
    return displayText(if (alias.isNotEmpty() && alias != base) "$alias ($base)" else base)
}

internal fun amountInput(text: String, optional: Boolean = false, positive: Boolean = false): JsonElement {
    // Only optional fields may be blank, and a blank one becomes JsonNull.
    if (optional && text.isBlank()) return JsonNull
    val value = text.trim().toDoubleOrNull()
    // The two-decimal test scales by 100 and compares with the nearest whole number; the 1e-5
    // tolerance absorbs floating-point error. For example, 12.34 passes, while 12.345 gives
    // 1234.5, which is 0.5 from 1234, and is rejected.
    checkInput(
        value != null && value.isFinite() && kotlin.math.abs(value) <= 1e12 &&
            (!positive || value > 0) &&
            kotlin.math.abs(Math.rint(value * 100.0) - value * 100.0) < 1e-5,
        "金额须为有效数字，最多两位小数；上限须大于零。",
        "Enter a valid amount with at most two decimals; limits must be positive.",
    )
    // The value cannot be null here, because checkInput has already thrown for null.
    return JsonPrimitive(value!!)
}

internal fun brokerOf(state: JsonObject, account: JsonObject): JsonObject? =
    rows(state, "brokers").firstOrNull {
        val environments = it["environments"] as? JsonArray
        // A missing or non-array environments field counts as no match.
        environments?.any { env ->
            env is JsonPrimitive && env.contentOrNull == text(account, "environment")
        } == true
    }

/**
 * The first group that [account] takes part in: as its leader, or as a follower not switched off
 * (a follower without an enabled flag counts as enabled); null when it belongs to none.
 */
internal fun JsonObject.participatingGroup(account: String): JsonObject? = rows(this, "groups").firstOrNull { group ->
    text(group, "leader") == account ||
        rows(group, "followers").any { text(it, "account") == account && it["enabled"] != JsonPrimitive(false) }
}

@JvmName("participatingGroupOf")
internal fun participatingGroup(state: JsonObject, account: String): JsonObject? = state.participatingGroup(account)

internal fun countsContracts(state: JsonObject, account: JsonObject): Boolean =
    brokerOf(state, account)?.let { obj(it, "capabilities")?.get("wholeContracts") } != JsonPrimitive(false)

internal fun copiesAccounts(state: JsonObject, account: JsonObject): Boolean =
    brokerOf(state, account)?.let { obj(it, "capabilities")?.get("copying") } != JsonPrimitive(false)
