/*
 * Turns a map of account key to ratio text into a JSON array of entries, each with an account and
 * a numeric ratio. payload checks the selection against the state's accounts and groups and throws
 * InputProblem on the first bad entry. from rebuilds the map from saved rows.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.abs
import kotlin.math.round

data class AccountTargets(val selected: Map<String, String> = emptyMap()) {
    fun payload(state: JsonObject) = selected.also {
        // An empty selection fails here too.
        if (it.size !in 1..100) throw InputProblem("请选择 1–100 个组内参与账户。",
            "Choose 1–100 participating group accounts.")
    }.map { (account, ratioText) ->
        val accountExists = state.rows("accounts").any { it.text("key") == account }
        if (!accountExists || state.participatingGroup(account) == null) {
            throw InputProblem("所选账户须是某组主账户或已启用跟随账户。",
                "Each selected account must be a leader or enabled follower of a group.")
        }
        val ratio = ratioText.toDoubleOrNull()
        // Ratio must be finite, within 0.01–100 and have at most two decimals.
        if (ratio == null || !ratio.isFinite() || ratio !in 0.01..100.0 ||
            abs(ratio * 100.0 - round(ratio * 100.0)) > 1e-6) {
            throw InputProblem("手数比例须为 0.01–100，最多两位小数。",
                "Size ratios must be 0.01–100 with at most two decimals.")
        }
        buildJsonObject { put("account", account); put("ratio", ratio) }
    }.let(::JsonArray)

    companion object {
        // If rows repeat an account, the last row's ratio wins.
        fun from(rows: List<JsonObject>) = AccountTargets(rows.associate { it.text("account") to it.text("ratio") })
    }
}
