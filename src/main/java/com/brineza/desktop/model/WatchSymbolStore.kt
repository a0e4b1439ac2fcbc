/*
 * Persists the watched symbol list; None loads nothing and discards saves.
 */
package com.brineza.desktop.model

interface WatchSymbolStore {
    fun load(): List<String>

    fun save(symbols: List<String>)

    object None : WatchSymbolStore {
        override fun load(): List<String> = emptyList()

        override fun save(symbols: List<String>) = Unit
    }
}
