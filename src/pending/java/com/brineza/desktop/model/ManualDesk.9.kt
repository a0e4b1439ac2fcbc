/*
 * Carries a chart price change for an existing order through an engine preview, an optional user
 * confirmation and an engine execute call. Before each step it checks that the group, its
 * revision, the chart account and the chart view are still the ones captured at the start. Open
 * outcomes are kept in observed so that refreshProtectionOutcomes can follow them. Only one change
 * runs at a time, and the finally block resets that guard and publishes on every path.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * call sends an engine command with a JSON payload and returns its response, and chart receives
 * every outcome through protectionResult.
 */
class ManualDesk(
    private val call: suspend (EngineCommand, JsonObject) -> JsonElement,
    private val chart: ChartSession,
    private val prompt: StateFlow<DeskPrompt>,
) {
    private var groupId: String = ""

    private var chartAccount: String = ""

    /**
     * Set only on failure: a warning when the outcome is unknown, otherwise the errorNotice built
     * from the error.
     */
    var notice: DeskNotice? = null
        private set

    /**
     * Keyed by the execution result id, or by "review:" plus the preview id when execution failed
     * with an unknown outcome. Once it holds 32 entries, new changes are rejected.
     */
    private val observed = mutableMapOf<String, Observed>()

    /**
     * Blocks a second change while one is in flight, including while the confirmation prompt is
     * waiting.
     */
    private var handlingProtection = false

    // Carries a chart protection change through preview, optional confirmation and
    // execution, and reports the outcome. An execution failure that may have reached
    // the broker is tracked as unknown instead of being retried.
    private suspend fun handleProtection(move: ProtectionMove) {
        if (handlingProtection || observed.size >= 32) {
            chart.protectionResult(
                move,
                "rejected",
                "请先核对上一笔改单的结果。",
                "Review the previous modification result first.",
            )
            return
        }
        handlingProtection = true
        // Without a group or policy this is empty, so confirmProtectionChanges is absent and never
        // equals false, and confirmation is always asked.
        val policy = group?.obj("policy") ?: emptyPayload
        // The group, revision and account are captured once so that every later protectionContext
        // check compares against the state at the start.
        val targetGroup = groupId
        val targetRevision = groupRevision
        val targetAccount = chartAccount
        var unknownReview = ""
        var sent = false
        try {
            if (!protectionContext(move.id, targetGroup, targetRevision, targetAccount, move.viewRevision)) {
                handleProtectionCancelled(
                    move,
                    "图表或交易授权已变化，未发送改单。",
                    "The chart or trading authorization changed. No modification was sent.",
                )
                return
            }

            val review = call(
                EngineCommand.ChartPreviewModify,
                buildJsonObject {
                    put("id", move.id)
                    put("groupId", targetGroup)
                    put("orderId", move.orderId)
                    put("field", move.field)
                    put("price", move.price)
                    put("baseline", move.baseline)
                },
            ).jsonObject
            // Stored right after the preview so a failed execute can still be tracked by its
            // review id.
            unknownReview = review.text("id")
            if (!protectionContext(move.id, targetGroup, targetRevision, targetAccount, move.viewRevision)) {
                handleProtectionCancelled(
                    move,
                    "确认期间图表或授权已变化，未发送改单。",
                    "The chart or authorization changed during review. No modification was sent.",
                )
                return
            }
            val proposal = review.obj("chart")
            // The preview's prices win. If its chart object has no number, the move's own prices
            // are shown.
            val from = proposal.number("from") ?: move.fromPrice
            val to = proposal.number("to") ?: move.price
            val isEntry = proposal.text("role") == "entry"
            // Confirmation is skipped only when the order is not an entry, the preview does not
            // require it, and the policy holds exactly false. Any other value, for example a
            // missing key, asks.
            if (isEntry || review.flag("confirmationRequired") || policy["confirmProtectionChanges"] != JsonPrimitive(false)) {
                val fieldZh = if (move.field == "stopPrice") "触发价" else "限价"
                val fieldEn = if (move.field == "stopPrice") "Trigger price" else "Limit price"
                val contractDisplay = review.text("symbol")
                val accountDisplay = accountName(targetAccount)
                val confirmation = DeskPrompt(
                    action = "protection",
                    title = if (isEntry) {
                        Bilingual("确认图表入场单修改", "Confirm chart entry change")
                    } else {
                        Bilingual("确认图表保护单修改", "Confirm chart protection change")
                    },
                    message = Bilingual(
                        "账户：$accountDisplay\n合约：$contractDisplay\n订单：#${move.orderId}\n" +
                            "$fieldZh：${from.plainDecimal()} → ${to.plainDecimal()}\n\n" +
                            "将修改此订单的价格，数量和关联关系保持原值。",
                        "Account: $accountDisplay\nContract: $contractDisplay\nOrder: #${move.orderId}\n" +
                            "$fieldEn: ${from.plainDecimal()} → ${to.plainDecimal()}\n\n" +
                            "This changes the order's price and preserves its quantity and links.",
                    ),
                    confirm = Bilingual("确认改单", "Confirm modification"),
                )
                if (!ask(confirmation)) {
                    handleProtectionCancelled(move, "已取消，订单价格未修改。", "Cancelled. The order price was not modified.")
                    return
                }
            }

            // Checked again because ask suspends, and the chart or authorization may change while
            // the prompt is open.
            if (!protectionContext(move.id, targetGroup, targetRevision, targetAccount, move.viewRevision)) {
                handleProtectionCancelled(
                    move,
                    "图表或授权已变化，未发送改单。",
                    "The chart or authorization changed. No modification was sent.",
                )
                return
            }
            // Set before the execute call, so any exception from here on counts as possibly having
            // reached the broker.
            sent = true
            val result = call(
                EngineCommand.ChartExecuteModify,
                buildJsonObject {
                    put("id", move.id)
                    put("reviewId", review.text("id"))
                    put("protectionConfirmed", true)
                },
            ).jsonObject
            reportProtection(move, result)
            val state = result.text("state")
            // These states are not final, so the order is kept under observation instead of being
            // treated as done.
            if (state in setOf("queued", "processing", "sending", "pending", "unknown", "held")) {
                observed[result.text("id")] = Observed(move, state)
                refreshProtectionOutcomes()
            }
        } catch (exception: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a rejected change.
            throw exception
        } catch (error: Exception) {
            // Only engine error codes in chartModificationNotSent prove nothing was sent. For
            // example, sent true with such a code is rejected, sent true with any other error is
            // unknown, and sent false is always rejected.
            val notSent = sent && (error as? EngineException)?.code in chartModificationNotSent
            val unknown = sent && !notSent
            val text = if (unknown) {
                Bilingual(
                    "改单结果未知，请核对券商订单；不会自动重发。",
                    "The modification outcome is unknown. Reconcile the broker order; it will not be resent.",
                )
            } else {
                errorText(error)
            }
            chart.protectionResult(move, if (unknown) "unknown" else "rejected", text.zh, text.en)
            notice = if (unknown) DeskNotice(text, tone = "warning") else errorNotice(error)
            if (unknown && unknownReview.isNotEmpty()) {
                observed["review:$unknownReview"] = Observed(move, "unknown", unknownReview)
                refreshProtectionOutcomes()
            }
        } finally {
            // Cleared in finally so that a failed or cancelled change never blocks the next one.
            handlingProtection = false
            publish()
        }
    }

}
