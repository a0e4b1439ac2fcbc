/*
 * ManualDesk keeps a desk's group, chart, ticket draft and continuous-contract value, and turns a
 * manual order into two engine calls. A preview call returns a review, and the execute call must
 * quote that review's id. A "place" order with a non-empty continuous value goes through both
 * chart entry commands; every other order goes through the desk commands. Between preview and
 * execute, up to two confirmations may be asked, and declining either one returns before execute,
 * leaving notice unchanged.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ManualDesk(
    private val call: suspend (EngineCommand, JsonObject) -> JsonElement,
    val prompt: StateFlow<DeskPrompt?>,
    groupId: String,
    ticket: TicketDraft,
    continuousUrl: String,
    chartId: String,
) {
    private var groupId: String = groupId
    private var chartId: String = chartId
    private var ticket: TicketDraft = ticket
    private var continuous: String = continuousUrl
    var notice: DeskNotice? = null

    // Sends the order for review, asks for comparison and protection confirmation where needed,
    // executes it and records the outcome as a notice.
    suspend fun submit(kind: String) {
        // For example, "place" with an empty continuous value takes the desk path, not the chart
        // path.
        val placing = kind == "place" && continuous.isNotEmpty()
        // When continuous is set, "modify" always throws, while "place" throws only if validTarget
        // is false; other kinds pass through.
        if (continuous.isNotEmpty() && (kind == "modify" || placing && !validTarget)) {
            throw InputProblem(
                "主力合约尚未核实；修改已有订单请先载入其具体到期合约。",
                "The main contract is not verified. Load an existing order's exact contract before modifying it.",
            )
        }
        // The ids are read into locals once, so preview, execute and every submitMappingStable
        // call use the same values even if the fields change while a call is suspended.
        val mappedChart = chartId
        val mapping = mappingId
        val captured = groupId
        val group = this.group
        // A missing group or policy falls back to emptyPayload, so the protection check below then
        // always asks.
        val policy = group?.obj("policy") ?: emptyPayload
        val body = deskOrder(kind, ticket, selectedOrderRow)
        val preview = if (placing) call(
            EngineCommand.ChartPreviewEntry,
            buildJsonObject {
                put("id", mappedChart)
                put("groupId", captured)
                put("mappingId", mapping)
                put("order", body)
            },
        ) else call(
            EngineCommand.DeskPreview,
            buildJsonObject { put("groupId", captured); put("order", body) },
        )
        val review = preview.jsonObject
        // This runs again after each confirmation below, with the values captured before the
        // preview.
        submitMappingStable(placing, mappedChart, mapping)
        var comparisonConfirmed = false
        // Only an explicit false for comparisonComplete triggers the prompt; a missing key does
        // not.
        if (placing && (review.flag("comparisonConfirmationRequired") || review.obj("mapping")?.get("comparisonComplete") == JsonPrimitive(false))) {
            val comparePrompt = comparisonPrompt(review)
            if (!ask(comparePrompt)) return
            comparisonConfirmed = true; submitMappingStable(placing, mappedChart, mapping)
        }
        var protectionConfirmed = false
        // The user is asked unless the policy sets confirmProtectionChanges to exactly false; an
        // absent key still asks.
        if (review.flag("protection") && policy["confirmProtectionChanges"] != JsonPrimitive(false)) {
            val protectPrompt = DeskPrompt(
                kind = "order",
                title = Bilingual("确认保护单修改", "Confirm protection change"),
                body = Bilingual("修改此止损/止盈会改变保护价格或数量。是否按当前输入提交？", "This changes a stop-loss/take-profit price or quantity. Submit the values currently entered?"),
                primary = Bilingual("按当前输入提交", "Submit as entered"),
            )
            protectionConfirmed = ask(protectPrompt)
            if (!protectionConfirmed) return
            submitMappingStable(placing, mappedChart, mapping)
        }
        val execution = if (!placing) call(
            EngineCommand.DeskExecute,
            buildJsonObject { put("reviewId", review.text("id")); put("protectionConfirmed", protectionConfirmed) },
        ) else call(
            EngineCommand.ChartExecuteEntry,
            buildJsonObject {
                put("id", mappedChart)
                put("reviewId", review.text("id"))
                put("protectionConfirmed", protectionConfirmed)
                // The comparison flag is sent only when true, and the desk execute request never
                // carries it.
                if (comparisonConfirmed) put("comparisonConfirmed", true)
            },
        )
        val result = execution.jsonObject
        // Only the states "unknown" and "rejected" give an error notice; any other state,
        // including an unexpected one, is recorded as success with an empty message.
        if (result.text("state") in listOf("unknown", "rejected")) {
            notice = DeskNotice(message = displayText(result.text("error")), state = result.text("state"), tone = "error")
        } else {
            notice = DeskNotice(message = "", state = result.text("state"), tone = "success")
        }
    }

}
