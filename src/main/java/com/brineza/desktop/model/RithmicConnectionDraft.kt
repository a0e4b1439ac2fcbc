/*
 * Holds the editable form state for a Rithmic connection and turns it into a checked request body
 * for creating a new connection or updating an existing one. `from` seeds the draft from a stored
 * row, or returns defaults when there is none, and `choose` can replace the endpoint fields with a
 * preset. `payload` calls `settings` first, so gateway, system-name and user checks always run
 * before the environment check. Any rejected field throws `InputProblem` with a Chinese and an
 * English message. The password and remember flag never enter either JSON object and leave only
 * through `getLogin`.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class RithmicConnectionDraft(
    val original: JsonObject? = null,
    val name: String = "",
    val preset: String = "test",
    val environment: String = "demo",
    val gateway: String = RITHMIC_TEST_GATEWAY,
    val systemName: String = "Rithmic Test",
    val user: String = "",
    val password: String = "",
    val remember: Boolean = false,
) {
    /**
     * An unknown key returns the same draft unchanged, so a lookup miss never clears the fields.
     */
    fun choose(key: String): RithmicConnectionDraft =
        rithmicPresets.find { it.key == key }
            ?.let { copy(preset = it.key, environment = it.environment, gateway = it.gateway, systemName = it.systemName) }
            ?: this

    fun getLogin(): RithmicLoginDraft = RithmicLoginDraft(password = password, remember = remember)

    fun settings(): JsonObject {
        val gateway = this.gateway.trim()
        val systemName = this.systemName.trim()
        val user = this.user.trim()
        val port = gateway.substringAfterLast(':', "").trimEnd('/')
            .takeIf { it.isNotEmpty() && !it.contains('/') }
            ?.toIntOrNull()
        // The pattern allows up to five digits, so a port such as 99999 passes it and is rejected
        // here by the range check.
        if (!GATEWAY.matches(gateway) || (port != null && port !in 1..65535)) {
            throw InputProblem("网关地址须为 wss://<主机>.rithmic.com[:端口]。", "The gateway must be wss://<host>.rithmic.com[:port].")
        }
        if (systemName.isEmpty() || systemName.length > 64 || invisible(systemName)) {
            throw InputProblem("请填写精确的 Rithmic 系统名称（可用“查询系统”获取）。", "Enter the exact Rithmic system name (use List systems to look it up).")
        }
        if (user.isEmpty() || user.length > 128 || invisible(user)) {
            throw InputProblem("请填写 Rithmic 用户名。", "Enter the Rithmic username.")
        }
        return buildJsonObject { put("gateway", gateway); put("systemName", systemName); put("user", user) }
    }

    fun payload(): JsonObject {
        val settings = settings()
        return buildJsonObject {
            // No stored row means a new connection, sent with source, environment, label and
            // settings. Otherwise only the stored id and the new settings are sent under "config".
            if (original == null) {
                if (environment !in listOf("demo", "live")) {
                    throw InputProblem("交易环境无效。", "Invalid trading environment.")
                }
                put("source", "rithmic")
                put("environment", environment)
                // A blank name falls back to "Rithmic Demo" or "Rithmic Live".
                put("label", name.ifBlank { "Rithmic ${if (environment == "demo") "Demo" else "Live"}" })
                put("rithmic", settings)
            } else {
                put("id", original.text("id"))
                put("config", settings)
            }
        }
    }

    companion object {
        fun from(row: JsonObject?): RithmicConnectionDraft {
            if (row == null) return RithmicConnectionDraft()
            val value = row.obj("rithmic") ?: emptyPayload
            // Any environment ending in "live" maps to "live", and everything else maps to "demo".
            // The preset is set to that same value.
            val environment = if (row.text("environment")?.endsWith("live") == true) "live" else "demo"
            val label = row.text("label")
            return RithmicConnectionDraft(
                original = row,
                name = label,
                preset = environment,
                environment = environment,
                gateway = value.text("gateway").ifEmpty { RITHMIC_PRODUCTION_GATEWAY },
                systemName = value.text("systemName"),
                user = value.text("user"),
            )
        }
    }
}
