/*
 * Keeps the manual desk's watchlist quote subscription in step with the selected account, its
 * connection state and the watchlist symbols. refreshWatchContext builds a context key from the
 * account, its identity fingerprint and its online state, then a scope key from that context plus
 * the symbols, and acts only when one of these keys changes. On a scope change it drops the old
 * subscription in the background and clears quotes. If the account is online and at least one
 * exact symbol remains, it then launches a subscribe through call under a fresh id. Generation
 * counters let late results from a superseded scope be ignored or unsubscribed.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * tasks runs the background engine calls, call sends a command with a JSON payload, and store
 * persists the watchlist symbols.
 */
class ManualDesk(
    private val tasks: CoroutineScope,
    private val call: suspend (EngineCommand, JsonObject) -> JsonElement,
    private val store: WatchSymbolStore,
) {
    val watch = WatchlistModel()
    /**
     * Id of the open engine subscription, or empty when none is open; a later scope change
     * unsubscribes it only if it is non-empty.
     */
    private var watchId = ""
        private var watchSequence = 0L
    /**
     * Last scope key; an equal key makes refreshWatchContext return before it touches the
     * subscription.
     */
    private var watchScope = ""
    private var watchFeed = ""
    /**
     * Bumped on every scope change; a launched subscribe captures the value and compares it
     * afterwards to learn whether it is still current.
     */
    private var watchGeneration = 0L
    private var selectionGeneration = 0L
    private var active = false
    private var connected = false
    private var closed = false
    private var account = ""
    private var watchContext = ""
    private var continuous = ""
    /** Continuous alias → the concrete symbol it resolves to. */
    private val aliasTargets = mutableMapOf<String, String>()
    private val quotes = mutableMapOf<String, WatchQuote>()
    private var snapshot = JsonObject(emptyMap())

    private fun refreshWatchContext() {
        // Does nothing after closing or while inactive.
        if (closed || !active) return
        loadSymbolsOnce()
        val selected = account(account)
        val nextOnline = connected && flag(selected, "online")
        // Example: account "A1" with fingerprint "f" while online gives "A1|f|true", so a
        // reconnect that flips the last part counts as a new context.
        val context =
            "$account|${text(selected, "identityFingerprint")}|$nextOnline"
        if (context != watchContext) {
            watchContext = context
            selectionGeneration += 1
            // Alias resolutions and quotes belong to the previous context, so both reset here.
            aliasTargets.clear()
            watch.setAccount(accountName(account), nextOnline)
            quotes.clear()
            if (watch.symbols.isEmpty() && nextOnline) {
                // Seed an empty watchlist from open positions and this account's orders.
                val exposure = buildList {
                    addAll(rows(selected, "positions").map { text(it, "symbol") })
                    addAll(rows(obj(snapshot, "desk"), "orders")
                        .filter { text(it, "account") == account }
                        .map { text(it, "symbol") })
                }.filter { TradingSymbols.exact(it) }.distinct().take(20)
                if (exposure.isNotEmpty()) {
                    watch.setSymbols(exposure)
                    // Save failures are swallowed, and the seeded list still shows for this
                    // session.
                    try {
                        store.save(watch.symbols)
                    } catch (_: Exception) {
                    }
                }
            }
        }
        watch.setAccountLabel(accountName(account))
        // Continuous aliases are quoted through their resolved symbol, if known.
        val resolved = watch.symbols.map { symbol ->
            if (TradingSymbols.continuous(symbol)) aliasTargets[symbol].orEmpty() else symbol
        }
        val baseExact = resolved.filter { TradingSymbols.exact(it) }.distinct().take(20)
        // The key holds both the raw list and the resolved exact symbols, so a newly resolved
        // alias changes the scope even when the list is unchanged.
        val nextScope = "$context|${watch.symbols.joinToString(",")}|${baseExact.joinToString(",")}"
        if (nextScope == watchScope) return
        watchScope = nextScope
        watchGeneration += 1
        val generation = watchGeneration
        val previous = watchId
        watchId = ""
        watchSequence = 0
        watch.clearQuotes()
        quotes.clear()
        watchFeed = if (nextOnline) "connecting" else "offline"
        // The old id is unsubscribed only while connected.
        if (previous.isNotEmpty() && connected) {
            tasks.launch { unsubscribeWatch(previous) }
        }
        if (nextOnline && baseExact.isNotEmpty()) {
            val id = newId()
            watchId = id
            val selectedAccount = account
            tasks.launch {
                try {
                    call(
                        EngineCommand.WatchlistSubscribe,
                        buildJsonObject {
                            put("id", id)
                            put("account", selectedAccount)
                            put("symbols", JsonArray(baseExact.map(::JsonPrimitive)))
                        },
                    )
                    // A newer scope replaced this one while the subscribe was in flight.
                    if (generation != watchGeneration) unsubscribeWatch(id)
                } catch (outcome: CancellationException) {
                    // Cancellation is rethrown so that coroutine cancellation still propagates.
                    throw outcome
                } catch (outcome: Exception) {
                    // Only the current generation reports a failure; an error from a replaced
                    // scope is dropped.
                    if (generation == watchGeneration) {
                        watchFeed = "failed"
                        quotes.clear()
                        watch.setFeedStatus(
                            "failed",
                            outcome.let { it as? InputProblem }?.let { problem ->
                                if (language == "en") problem.en else problem.zh
                            } ?: outcome.message.orEmpty(),
                        )
                        publishTicketPreview()
                        publish()
                    }
                }
            }
            // The return skips the status line below, so on this path the feed stays "connecting".
            return
        }
        // Reached when offline or when no exact symbols remain; an online account with nothing to
        // quote shows "pending".
        watch.setFeedStatus(if (nextOnline) "pending" else "offline", "")
    }

    /**
     * Called both for replaced scopes and for subscribes that finished after being superseded;
     * only cancellation escapes.
     */
    internal suspend fun unsubscribeWatch(id: String) {
        try {
            call(EngineCommand.WatchlistUnsubscribe, buildJsonObject { put("id", id) })
        } catch (outcome: CancellationException) {
            throw outcome
        } catch (_: Exception) {
            // Failures are ignored.
        }
    }
}
