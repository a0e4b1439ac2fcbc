/*
 * Wraps one account's JSON object and builds request payloads for it. Its live flag is read once
 * at construction and decides whether dailyLimits needs a typed name. dailyLimits checks the mode,
 * then the confirmation, then the amounts, and passes its fields through payload, which adds the
 * account's identity to them.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class AccountReview(val account: JsonObject) {
    val live: Boolean = flag(account, "live")

    /**
     * The account entries are added last, so they replace any same-named keys in fields. A missing
     * fingerprint is sent as explicit JsonNull.
     */
    fun payload(fields: JsonObject) = JsonObject(fields + mapOf(
        "key" to JsonPrimitive(account.text("key")),
        "identityFingerprint" to (account["identityFingerprint"] ?: JsonNull)
    ))

    fun dailyLimits(profit: String, loss: String, mode: String, typedName: String): JsonObject {
        val modes = listOf("flatten", "alert")
        checkInput(mode in modes,
            "请选择限额处理方式。",
            "Choose the daily-limit action.")
        // Live accounts must confirm automatic flattening by typing the account name.
        checkInput(!live || mode != "flatten" || typedName == account.text("name"),
            "请输入完整账户名确认实盘自动平仓。",
            "Type the exact account name to confirm live automatic flattening.")
        val target = amountInput(profit, true, true)
        val limit = amountInput(loss, true, true)
        // Either limit alone is enough; the check fails only when both are JsonNull.
        checkInput(target != JsonNull || limit != JsonNull,
            "请至少填写一项上限。",
            "Enter at least one limit.")
        return payload(buildJsonObject {
            put("profitTarget", target)
            put("lossLimit", limit)
            put("mode", mode)
            put("confirmationName", typedName)
        })
    }
}
