/*
 * Turns state changes of tracked protection commands, as seen in the latest desk snapshot, into
 * chart results and a bilingual notice. refreshProtectionOutcomes looks up each observed entry
 * among the snapshot's unresolved and command rows. When an entry's state differs, it calls
 * reportProtection, which maps the raw state, informs the chart and replaces notice.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject

class ManualDesk(
    private val chart: ChartSession,
) {
    var snapshot: JsonObject = JsonObject(emptyMap())
        private set
    var notice: DeskNotice? = null
        private set
    /**
     * Keyed by command id. Entries carrying a reviewId are matched by chartReviewId instead of id.
     */
    private val observed = mutableMapOf<String, Observed>()

    private fun reportProtection(move: ProtectionMove, command: JsonObject) {
        val raw = text(command, "state")
        // Map the engine's command state onto the chart's protection outcome.
        val state = when (raw) {
            "dry-run" -> "cancelled"
            "confirmed", "rejected", "unknown" -> raw
            "superseded", "cancelled" -> "rejected"
            "late-evidence", "released" -> "unknown"
            else -> "pending"
        }
        val reason = displayText(text(command, "error"))
        val text = when {
            raw == "dry-run" ->
                Bilingual("演练已记录，未发送改单。", "Dry run recorded. No modification was sent.")
            state == "confirmed" ->
                Bilingual("券商已确认改单。", "The broker confirmed the modification.")
            state == "rejected" ->
                Bilingual("改单未执行：$reason", "Modification not executed: $reason")
            state == "unknown" ->
                Bilingual(
                    "改单结果未知，请核对券商订单；不会自动重发。",
                    "The modification outcome is unknown. Reconcile the broker order; it will not be resent.",
                )
            else ->
                Bilingual("改单已提交，等待券商回报。", "Modification submitted; awaiting broker evidence.")
        }
        chart.protectionResult(move, state, text.zh, text.en)
        // Only a confirmed outcome counts as success; dry runs, rejections, unknown and pending
        // outcomes all warn.
        notice = DeskNotice(text, severity = if (state == "confirmed") "success" else "warning")
    }

    private fun refreshProtectionOutcomes() {
        val desk = obj(snapshot, "desk")
        val visible = rows(desk, "unresolved") + rows(desk, "commands")
        // Iterates over a copy, so entries can be removed or replaced inside the loop without
        // disturbing it.
        observed.toMap().forEach { (id, entry) ->
            val latest = visible.firstOrNull {
                if (entry.reviewId.isNotEmpty()) {
                    text(it, "chartReviewId") == entry.reviewId
                } else {
                    text(it, "id") == id
                }
            }
            // An unchanged state is not reported again, so refreshing with the same snapshot stays
            // silent.
            if (latest != null && text(latest, "state") != entry.state) {
                reportProtection(entry.move, latest)
                // Other states stay observed with the new state. For example, late-evidence is
                // reported as unknown and kept, and a later confirmed removes it.
                if (text(latest, "state") in setOf("confirmed", "rejected", "superseded", "cancelled", "released")) {
                    observed.remove(id)
                } else {
                    observed[id] = entry.copy(state = text(latest, "state"))
                }
            }
        }
    }

}
