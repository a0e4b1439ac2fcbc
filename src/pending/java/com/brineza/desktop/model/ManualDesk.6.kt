/*
 * Keeps the manual trading desk's selection state for one account: the chosen watch contract, the
 * order ticket and, for continuous symbols, a binding to a resolved main contract. Picking a plain
 * symbol updates the ticket, watchlist and chart directly. A continuous symbol is first confirmed
 * through an engine contracts browse call. The counters selectionGeneration and mainGeneration let
 * pending asynchronous work see that a newer selection or reset has happened and drop its result.
 * refreshMainContractState compares a joined scope key with the last observed one to reset stale
 * bindings and queue at most one automatic main-contract lookup.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ManualDesk(
    private val call: suspend (EngineCommand, JsonObject) -> JsonElement,
    private val tasks: CoroutineScope,
    private val now: () -> Long,
    private val chart: ChartSession,
    private val watch: WatchlistModel,
) {
    private var groupId: String = ""
    private var account: String = ""
    private var ticket: TicketDraft = TicketDraft()
    private var continuous: String = ""
    private var chartId: String = ""
    private var binding: MainContractBinding? = null
    private var bindingRequest: MainContractScope? = null
    private var resolving: Boolean = false
    private var mainState: String = "idle"
    private var mainMessage: Bilingual? = null
    private var mainCode: String = ""
    /**
     * Incremented on every resetMainContract, so lookups queued before a reset can tell they are
     * stale.
     */
    private var mainGeneration: Long = 0L
    private var mainExpiry: Job? = null
    private var mainAutoQueued: Boolean = false
    /**
     * Last scope key seen by refreshMainContractState; it is empty while no continuous symbol is
     * active.
     */
    private var mainObserved: String = ""
    private var ticketPreviewKey: String = ""
    /**
     * Incremented once per selectWatchContract call that passes the first checks; a pending browse
     * compares against it.
     */
    private var selectionGeneration: Long = 0L

    suspend fun selectWatchContract(raw: String) {
        val requested = TradingSymbols.normalize(raw)
        // An unwatchable symbol or an empty account returns quietly without changing anything.
        if (!TradingSymbols.watchable(requested) || account.isEmpty()) return
        val selectedAccount = account
        val identity = text(account(selectedAccount), "identityFingerprint")
        // This is bumped before the online check, so a call that then throws still invalidates an
        // older browse that is in flight.
        selectionGeneration += 1
        val operation = selectionGeneration
        if (!flag(account(selectedAccount), "online")) {
            throw InputProblem(
                "请先连接所选账户。",
                "Connect the selected account first.",
            )
        }
        // For a plain symbol, continuous mode is left and the main contract id is cleared. State
        // is published once after the symbol and watch change, and again after the chart and
        // ticket update.
        if (!TradingSymbols.continuous(requested)) {
            exitContinuous()
            ticket = ticket.copy(mainContractId = "")
            changeSymbol(requested)
            watch.select(requested)
            publish()
            loadChart()
            updateTicket()
            publish()
            return
        }
        val response = call(
            EngineCommand.ContractsBrowse,
            buildJsonObject {
                put("account", selectedAccount)
                put("query", requested)
            },
        ).jsonObject
        // Drop the response if the selection, account or identity changed while it was pending.
        if (
            operation != selectionGeneration ||
            account != selectedAccount ||
            !flag(account(selectedAccount), "online") ||
            text(account(selectedAccount), "identityFingerprint") != identity
        ) {
            return
        }
        // Only a continuous row whose normalized symbol equals the request is accepted; an empty
        // or non-matching list throws.
        val selected = rows(response, "continuous").firstOrNull {
            TradingSymbols.normalize(text(it, "symbol")) == requested
        } ?: throw InputProblem(
            "连续合约尚未核实，请重新选择或刷新。",
            "The continuous contract is unverified. Select it again or refresh.",
        )
        selectInstrument(selected)
        // The scope is checked again after selectInstrument, and the watchlist is left alone
        // unless instrument now equals the request.
        if (
            account != selectedAccount ||
            text(account(selectedAccount), "identityFingerprint") != identity ||
            instrument != requested
        ) {
            return
        }
        watch.select(requested)
        publish()
    }

    private fun resetMainContract(clearTicket: Boolean = true) {
        // The alias comes from the bound scope, then from a pending request, then from the
        // continuous name; bindAlias is then given an empty target.
        val alias = binding?.scope?.alias ?: bindingRequest?.alias ?: continuous
        val hadTarget = binding != null || resolving || continuous.isNotEmpty()
        mainGeneration += 1
        mainExpiry?.cancel()
        mainExpiry = null
        binding = null
        bindingRequest = null
        resolving = false
        mainState = "idle"
        mainMessage = null
        mainCode = ""
        if (alias.isNotEmpty()) bindAlias(alias, "")
        // Prices and protection editing are cleared only when something was bound, resolving or
        // continuous.
        if (hadTarget) {
            ticket = ticket.copy(mainContractId = "").clearPrices()
            chart.setProtectionEditing(false)
            ticketPreviewKey = ""
        }
        if (clearTicket && continuous.isNotEmpty()) ticket = ticket.copy(symbol = "")
    }

    private fun exitContinuous() {
        // The reset runs while continuous is still set, so the reset still sees the continuous
        // symbol for its alias and its check for an active target.
        resetMainContract(clearTicket = false)
        continuous = ""
    }

    private fun refreshMainContractState() {
        val current = binding
        if (current != null && !validTarget) {
            val expired = now() >= current.expiresAt
            resetMainContract()
            // An expired binding gets no message; any other invalid binding is reported as
            // unavailable with an explanation.
            mainState = if (expired) "expired" else "unavailable"
            if (!expired) {
                mainMessage = Bilingual(
                    "图表、账户或组配置已变化，请重新核实主力。",
                    "The chart, account or group configuration changed. Verify the main contract again.",
                )
            }
        } else if (resolving) {
            val request = bindingRequest
            if (request != null && !scopeMatches(request)) {
                resetMainContract()
                mainState = "unavailable"
                mainMessage = Bilingual(
                    "查询期间账户或图表已变化，请重新核实主力。",
                    "The account or chart changed during the lookup. Verify the main contract again.",
                )
            }
        }
        // For example, chart c1, continuous ES, account A, fingerprint f, group g and revision 3
        // give the key "c1|ES|A|f|g|3".
        val observed = if (continuous.isEmpty()) {
            ""
        } else {
            listOf(
                chartId,
                continuous,
                account,
                text(account(account), "identityFingerprint"),
                groupId,
                groupRevision,
            ).joinToString("|")
        }
        // If the chart is not configured, mainObserved stays unchanged, so the same key is
        // considered again on a later call.
        if (observed == mainObserved || !chart.state.value.configured) return
        mainObserved = observed
        // Queue one automatic lookup per observed scope while nothing is bound or resolving.
        if (
            observed.isNotEmpty() &&
            binding == null &&
            !resolving &&
            !mainAutoQueued &&
            ready
        ) {
            mainAutoQueued = true
            val generation = mainGeneration
            tasks.launch {
                // The flag is cleared as soon as the task starts. The lookup runs only if no reset
                // happened since queuing, the symbol is still continuous and nothing is resolving.
                mainAutoQueued = false
                if (generation == mainGeneration && continuous.isNotEmpty() && !resolving) {
                    refreshMainContract()
                }
            }
        }
    }

    /**
     * This is an on-demand lookup for when the chart is in use without a valid target. Unlike the
     * automatic path, it has no queued flag and no generation check.
     */
    fun requestMainContractOnUse() {
        if (
            continuous.isNotEmpty() &&
            chartId.isNotEmpty() &&
            ready &&
            !validTarget &&
            !resolving
        ) {
            tasks.launch { refreshMainContract() }
        }
    }
}
