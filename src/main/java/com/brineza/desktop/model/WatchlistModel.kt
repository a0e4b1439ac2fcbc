/*
 * Keeps the watchlist in one state flow, and every change reads the current snapshot, copies it
 * with new values and writes it back, so observers of state always receive a whole snapshot. The
 * symbol list is normalized and capped at twenty entries. Descriptions, quotes and the selection
 * are pruned to match it. An account change resets quotes and the selection, feed status changes
 * can mark quotes stale, and quote batches are merged only while online.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject

class WatchlistModel {
    companion object {
        const val MaximumSymbols = 20
    }

    private val mutable = MutableStateFlow(WatchlistState())
    val state: StateFlow<WatchlistState> = mutable.asStateFlow()

    val symbols: List<String>
        get() = mutable.value.symbols

    /**
     * Normalizes each value, drops empty results and duplicates, then keeps the first twenty; for
     * 25 distinct symbols the last five are discarded along with their descriptions and quotes,
     * and the selection is cleared if its symbol is gone.
     */
    fun setSymbols(values: List<String>) {
        val symbols =
            values
                .map(TradingSymbols::normalize)
                .filter(String::isNotEmpty)
                .distinct()
                .take(MaximumSymbols)
        val current = mutable.value
        mutable.value =
            current.copy(
                symbols = symbols,
                descriptions = current.descriptions.filterKeys { it in symbols },
                quotes = current.quotes.filterKeys { it in symbols },
                selected = current.selected.takeIf { it in symbols }.orEmpty(),
            )
    }

    /**
     * Returns true only when a new symbol is appended. Adding a symbol already listed refreshes
     * its description but returns false, and an invalid or refused contract only sets a notice.
     */
    fun addContract(contract: JsonObject): Boolean {
        val symbol = TradingSymbols.normalize(contract.text("symbol"))
        val current = mutable.value
        if (symbol.isEmpty()) {
            mutable.value = current.copy(notice = Bilingual("所选合约无效，请重新选择。", "The selected contract is invalid. Choose it again."))
            return false
        }
        val alreadyPresent = symbol in current.symbols
        // With twenty symbols a new one is refused, but an already listed symbol still passes so
        // its description can be updated.
        if (!alreadyPresent && current.symbols.size >= MaximumSymbols) {
            mutable.value = current.copy(notice = Bilingual("品种表最多添加 20 个合约。", "The watchlist can contain up to 20 contracts."))
            return false
        }
        // Falls back to productName when description is empty, and cuts the text to 240 characters
        // before it is formatted for display.
        val description = contract.text("description").ifEmpty { contract.text("productName") }.take(240)
        mutable.value =
            current.copy(
                symbols = if (alreadyPresent) current.symbols else current.symbols + symbol,
                descriptions = current.descriptions + (symbol to description.displayText()),
            )
        return !alreadyPresent
    }

    fun select(symbol: String) {
        val normalized = TradingSymbols.normalize(symbol)
        // A symbol not in the list clears the selection to an empty string rather than keeping the
        // old one.
        mutable.value = mutable.value.copy(selected = normalized.takeIf { it in mutable.value.symbols }.orEmpty())
    }

    fun filter(value: String) {
        mutable.value = mutable.value.copy(filter = value.take(64))
    }

    /**
     * Returns false when nothing is selected. Otherwise it removes the symbol with its description
     * and quote, and clears the selection.
     */
    fun removeSelected(): Boolean {
        val selected = mutable.value.selected
        if (selected.isEmpty()) return false
        val current = mutable.value
        mutable.value =
            current.copy(
                symbols = current.symbols - selected,
                descriptions = current.descriptions - selected,
                quotes = current.quotes - selected,
                selected = "",
            )
        return true
    }

    /**
     * Quotes and the selection from the previous account are dropped. The feed starts as pending
     * when online or offline otherwise, and any notice is cleared.
     */
    fun setAccount(
        label: String,
        online: Boolean,
    ) {
        val current = mutable.value
        mutable.value =
            current.copy(
                quotes = emptyMap(),
                selected = "",
                accountLabel = label.displayText(),
                online = online,
                feedState = if (online) "pending" else "offline",
                feedMessage = "",
                notice = null,
            )
    }

    fun setAccountLabel(label: String) {
        val current = mutable.value
        mutable.value = current.copy(accountLabel = label.displayText())
    }

    fun clearQuotes() {
        mutable.value = mutable.value.copy(quotes = emptyMap())
    }

    fun notice(value: Bilingual?) {
        mutable.value = mutable.value.copy(notice = value)
    }

    fun setFeedStatus(
        state: String,
        message: String,
    ) {
        val current = mutable.value
        // In these feed states the existing quotes are no longer live.
        val stale = state in setOf("reconnecting", "failed", "stopped", "offline", "connecting", "authorizing")
        mutable.value =
            current.copy(
                quotes = if (stale) current.quotes.mapValues { it.value.copy(state = "stale") } else current.quotes,
                feedState = state,
                feedMessage = message.take(500).displayText(),
            )
    }

    fun applyQuotes(quotes: List<WatchQuote>) {
        val current = mutable.value
        // Batches arriving while offline are ignored. Quotes for unlisted symbols are filtered
        // out, a later quote for the same symbol replaces an earlier one, and symbols missing from
        // the batch keep their previous quote.
        if (!current.online) return
        val acceptedQuotes =
            quotes
                .filter { it.symbol in current.symbols }
                .associateBy(WatchQuote::symbol)
                .values
                .take(MaximumSymbols)
                .associateBy(WatchQuote::symbol)
        mutable.value =
            current.copy(
                quotes = current.quotes + acceptedQuotes,
            )
    }
}
