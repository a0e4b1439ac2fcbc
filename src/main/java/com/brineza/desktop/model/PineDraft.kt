/*
 * Holds an editable Pine strategy form as strings and turns it into JSON request bodies. A draft
 * is built by from() from a stored strategy row plus a separate code object, then changed through
 * data-class copies. payload() validates and serializes the whole draft, while inspection() sends
 * only the script and parsed inputs.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.engineJson
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class PineDraft(
    val original: JsonObject?,
    val name: String = "",
    val script: String = "",
    val symbol: String = "",
    val timeframe: String = "5",
    val calcMode: String = "script",
    val entryMode: String = "resting",
    val warmup: String = "1500",
    val overrides: String = "",
    val targets: AccountTargets = AccountTargets(),
) {
    fun inspection(): JsonObject = buildJsonObject { put("script", script); put("inputs", inputOverrides(overrides)) }

    fun payload(state: JsonObject): JsonObject {
        // Warm-up must parse as an Int within 200..5000 inclusive; "150" or "abc" both raise the
        // bilingual InputProblem before any JSON is built.
        val bars = warmup.toIntOrNull()?.takeIf { it in 200..5000 }
            ?: throw InputProblem("预热 K 线数须为 200–5000 的整数。", "Warm-up bars must be a whole number from 200–5000.")
        // The limit counts UTF-8 bytes, not characters: 200,000 three-byte CJK characters make
        // 600,000 bytes, which exceeds 524,288.
        if (script.encodeToByteArray().size > 512 * 1024) {
            throw InputProblem("脚本超过 512 KiB。", "The script exceeds 512 KiB.")
        }
        return buildJsonObject {
            // Only a draft made from an existing row carries id and revision, and a missing
            // revision is sent as an explicit JSON null.
            original?.let { strategy -> put("id", strategy.text("id")); put("revision", strategy["revision"] ?: JsonNull) }
            put("strategy", buildJsonObject {
                put("name", name)
                put("script", script)
                put("symbol", symbol.trim().uppercase())
                put("timeframe", timeframe)
                put("calcMode", calcMode)
                put("entryMode", entryMode)
                put("warmupBars", bars)
                put("inputs", inputOverrides(overrides))
                put("accounts", targets.payload(state))
            })
        }
    }

    companion object {
        val timeframes: List<String> = listOf("1", "2", "3", "5", "10", "15", "30", "60", "120", "240", "1D")
        /**
         * Blank or absent row fields fall back to the constructor defaults, and input overrides
         * are flattened to one key=value line per entry.
         */
        fun from(row: JsonObject?, code: JsonObject = emptyPayload): PineDraft = PineDraft(
            original = row,
            name = row?.text("name").orEmpty(),
            script = code.text("script"),
            symbol = row?.text("symbol").orEmpty(),
            timeframe = row?.text("timeframe").orEmpty().ifEmpty { "5" },
            calcMode = row?.text("calcMode").orEmpty().ifEmpty { "script" },
            entryMode = row?.text("entryMode").orEmpty().ifEmpty { "resting" },
            warmup = row?.text("warmupBars").orEmpty().ifEmpty { "1500" },
            overrides = code.obj("inputs").entries.joinToString("\n") { "${it.key}=${it.value}" },
            targets = AccountTargets.from(row?.rows("accounts").orEmpty()),
        )
    }
}

/**
 * Reads the overrides text, one name=value line each (blank lines skipped), back into the inputs
 * object. A value is taken as the JSON value it spells, so the lines from() writes (20, true,
 * "abc") come back as they were; any other value stays plain text.
 */
internal fun inputOverrides(text: String): JsonObject = JsonObject(text.lines().filter { it.isNotBlank() }.associate { line ->
    val name = line.substringBefore('=', "").trim()
    if (name.isEmpty()) {
        throw InputProblem("输入覆盖须每行一项：名称=值。", "Input overrides take one name=value per line.")
    }
    val value = line.substringAfter('=').trim()
    name to (runCatching { engineJson.parseToJsonElement(value) }.getOrNull() as? JsonPrimitive ?: JsonPrimitive(value))
})
