/*
 * Immutable snapshot of the watchlist screen, holding its symbols, quotes, selection, feed status,
 * filter and notice, with derived views for filtering and feed interruption.
 */
package com.brineza.desktop.model

data class WatchlistState(
    val symbols: List<String> = emptyList(),
    val descriptions: Map<String, String> = emptyMap(),
    val quotes: Map<String, WatchQuote> = emptyMap(),
    val selected: String = "",
    val accountLabel: String = "",
    val online: Boolean = false,
    val feedState: String = "offline",
    val feedMessage: String = "",
    val filter: String = "",
    val notice: Bilingual? = null
) {
    /**
     * A blank filter keeps every symbol; otherwise a symbol stays if it or its description
     * contains the trimmed filter, ignoring case.
     */
    val visible: List<String> get() = symbols.filter { it.contains(filter.trim(), true) || descriptions[it].orEmpty().contains(filter.trim(), true) || filter.isBlank() }
    val interrupted: Boolean get() = !online || feedState in setOf("offline", "failed", "unavailable", "stale", "stopped", "reconnecting", "connecting", "authorizing", "subscribing")
}
