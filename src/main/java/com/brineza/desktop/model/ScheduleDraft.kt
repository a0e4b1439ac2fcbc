/*
 * Edits the daily-flatten and news-event schedule as text fields, read from a group's policy
 * object and written back as a JSON patch. from fills gaps with defaults but checks nothing, so
 * values are validated only when patch runs.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

data class ScheduleDraft(
    val dailyEnabled: Boolean,
    val dailyTime: String,
    val newsEnabled: Boolean,
    val newsFlatten: Boolean,
    val categories: Set<String>,
    val window: String,
    val advance: String,
) {
    fun patch(): JsonObject {
        val windowValue = window.toIntOrNull()
        val advanceValue = advance.toIntOrNull()
        // Non-numeric window or advance parses to null, which lies in neither range, so it fails
        // too; time must be two-digit 24-hour, e.g. 09:05 passes while 9:05 and 24:00 fail.
        if (!dailyTime.matches(Regex("^(?:[01][0-9]|2[0-3]):[0-5][0-9]$")) ||
            windowValue !in 0..120 || advanceValue !in 1..120
        ) {
            throw InputProblem("时间须为 HH:mm，窗口为 0–120，提前提醒为 1–120；无效输入未保存。", "Use HH:mm, window 0–120 and advance 1–120; invalid input is not saved.")
        }
        return buildJsonObject {
            put("dailyFlatten", buildJsonObject { put("enabled", dailyEnabled); put("time", dailyTime) })
            put("news", buildJsonObject {
                put("enabled", newsEnabled); put("autoFlatten", newsFlatten)
                put("windowMinutes", windowValue); put("advanceMinutes", advanceValue)
                // Categories are written in NewsCategories order and names outside that list are
                // dropped, e.g. {cpi, fomc, other} gives [fomc, cpi].
                put("types", JsonArray(NewsCategories.filter(categories::contains).map { JsonPrimitive(it) }))
            })
        }
    }

    companion object {
        val NewsCategories = listOf("fomc", "payrolls", "unemployment", "cpi")

        // Missing values fall back to defaults; a missing type list selects every category.
        fun from(group: JsonObject) = with(group.obj("policy")) {
            val daily = obj("dailyFlatten")
            val news = obj("news")
            ScheduleDraft(
                daily.flag("enabled"), daily.text("time").ifEmpty { "04:40" },
                news.flag("enabled"), news.flag("autoFlatten"),
                (news["types"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet() ?: NewsCategories.toSet(),
                news.text("windowMinutes").ifEmpty { "2" }, news.text("advanceMinutes").ifEmpty { "10" },
            )
        }
    }
}
