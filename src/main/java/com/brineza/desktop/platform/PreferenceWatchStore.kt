/*
 * Persists the watchlist through PreferenceStore as a versioned JSON object whose symbols array is
 * capped at twenty entries on both load and save.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.model.WatchSymbolStore
import com.brineza.desktop.model.WatchlistModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

internal class PreferenceWatchStore(private val store: PreferenceStore) : WatchSymbolStore {
    /**
     * A missing or non-array "symbols" value gives an empty list, and non-primitive or JSON null
     * entries are skipped.
     */
    override fun load(): List<String> = ((store.loadWatchlist()["symbols"] as? JsonArray) ?: JsonArray(emptyList()))
        .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        .take(WatchlistModel.MaximumSymbols)

    override fun save(symbols: List<String>) = store.saveWatchlist(
        buildJsonObject {
            put("version", 1)
            put("symbols", JsonArray(symbols.take(WatchlistModel.MaximumSymbols).map(::JsonPrimitive)))
        },
    )
}
