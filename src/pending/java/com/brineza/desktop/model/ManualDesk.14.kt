/*
 * Holds the state of one manual trading desk: the watchlist quote feed, a ticket draft, a chart
 * session, a single pending prompt and a set of running keyed actions. Watch packets enter through
 * receiveWatch, are checked against the current watch id and sequence, cached, fanned out to
 * watched aliases and then published. leave saves account, identity fingerprint, symbol and
 * timeframe and resets the desk; enter restores that target only if the same account is online
 * with the same fingerprint. close ends the desk for good, and later packets, actions and enters
 * are ignored.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

class ManualDesk(
    account: String?,
    watchlist: WatchlistModel,
    private val state: StateFlow<DeskState>
) {
    val chart = ChartSession()
    /**
     * The supervisor keeps one failed launch from cancelling the others, so unsubscribes and
     * actions run on their own.
     */
    private val tasks = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val watch: WatchlistModel = watchlist
    /**
     * At most one prompt is pending; ask replaces it and the UI reads it through prompt.
     */
    private val prompts = MutableStateFlow<DeskPrompt?>(null)
    val prompt: StateFlow<DeskPrompt?> = prompts.asStateFlow()
    var connected = false
    private var closed = false
    var active = false
    private var account = account.orEmpty()
    private var ticket = TicketDraft(account.orEmpty())
    private var selectedOrder = ""
    private var continuous = ""
    private var timeframe = "5m"
    private var chartId = UUID.randomUUID().toString()
    private var mainExpiry: Job? = null
    private var ticketPreviewKey = ""
    internal var notice: DeskNotice? = null
    internal val busy = mutableSetOf<String>()
    private var watchId = ""

    private var watchSequence = 0L
    private var watchScope = ""
    private var watchContext = ""
    private var watchGeneration = 0L
    private var watchFeed = "offline"
    private val aliasTargets = mutableMapOf<String, String>()
    private val quotes = mutableMapOf<String, WatchQuote>()
    private val observed = mutableMapOf<String, Observed>()
    // Remembered target: account, identity fingerprint, symbol, timeframe.
    private var remembered: List<String> = emptyList()

    fun receiveWatch(packet: JsonObject) {
        if (closed) return
        // Packets without a numeric sequence are dropped.
        val sequence = (packet["sequence"] as? JsonPrimitive)?.longOrNull ?: return
        // Only packets for the current, non-empty watch id with a sequence above the last one
        // count; after sequence 7, a repeated 7 or a late 6 is ignored.
        val live = watchId == text(packet, "id") && watchId.isNotEmpty() && sequence > watchSequence
        if (!live) return
        watchSequence = sequence
        when (text(packet, "type")) {
            "quotes" -> {
                // At most 20 rows are read, and only those whose source matches the name given
                // here.
                val incoming = rows(packet, "quotes").take(20).filter { text(it, "source") == "Tradovate" }.map(WatchQuote.Companion::from)
                incoming.forEach { quotes[it.symbol] = it }
                // Each quote is shown under its own symbol and under every watched alias that points to it.
                val displayed = incoming.flatMap { quote ->
                    val exact = if (watch.symbols.contains(quote.symbol)) listOf(quote) else emptyList()
                    // With aliasTargets {A to B} and both A and B watched, a quote for B is shown
                    // twice: as B, and as a copy named A whose sourceSymbol is B.
                    val alternates = aliasTargets.filterValues { it == quote.symbol }.keys.filter(watch.symbols::contains)
                    exact + alternates.map { quote.copy(symbol = it, sourceSymbol = quote.symbol) }
                }
                watch.applyQuotes(displayed)
            }
            "status" -> {
                watchFeed = text(packet, "state")
                // When the feed drops, cached quotes are cleared.
                if (watchFeed in interruptedFeeds) quotes.clear()
                watch.setFeedStatus(watchFeed, text(packet, "message"))
            }
        }
        publishTicketPreview()
        publish()
    }

    fun leave() {
        if (!active) return
        val identity = text(account(account), "identityFingerprint")
        // A continuous symbol wins; a ticket symbol is kept only if it is an exact trading symbol,
        // else an empty symbol is saved and enter will not restore.
        val remembered = when {
            continuous.isNotEmpty() -> continuous
            TradingSymbols.exact(ticket.symbol) -> ticket.symbol
            else -> ""
        }
        this.remembered = listOf(account, identity, remembered, timeframe)
        cancelPrompt()
        invalidateChart()
        exitContinuous()
        ticket = TicketDraft(account)
        selectedOrder = ""
        ticketPreviewKey = ""
        active = false
        val previousWatch = watchId
        watchId = ""
        watchScope = ""
        watchContext = ""
        watchGeneration += 1
        val scope = watchGeneration
        quotes.clear()
        watchFeed = "offline"
        // The old id is captured before clearing, and the unsubscribe runs only if there was a
        // watch and the desk is connected.
        if (previousWatch.isNotEmpty() && connected) tasks.launch { unsubscribeWatch(previousWatch) }
        publish()
    }

    fun enter() {
        if (active || closed) return
        active = true
        refreshWatchContext()
        publish()
        // A saved target with other than four entries ends enter after the first publish.
        val (key, fingerprint, symbol, frame) = remembered.takeIf { it.size == 4 } ?: return
        // Restores only if nothing is shown and the saved account is the current one, has a
        // symbol, is online and keeps the same identity fingerprint.
        if (instrument.isNotEmpty() || key != account || symbol.isEmpty() || !flag(account(key), "online") || text(account(key), "identityFingerprint") != fingerprint) return
        timeframe = frame
        if (TradingSymbols.continuous(symbol)) continuous = symbol else ticket = ticket.copy(symbol = symbol)
        updateTicket()
        publish()
        launchChart()
    }

    private suspend fun ask(prompt: DeskPrompt): Boolean {
        // A prompt still pending is answered false before the new one takes its place.
        prompts.value?.reply?.complete(false)
        prompts.value = prompt
        // The slot is cleared only if it still holds this prompt, so a newer prompt is not wiped.
        return try { prompt.reply.await() } finally { if (prompts.value === prompt) prompts.value = null }
    }

    fun answer(prompt: DeskPrompt, accepted: Boolean) {
        prompt.reply.complete(accepted)
    }

    private fun cancelPrompt(kind: String? = null) {
        prompts.value?.takeIf { kind == null || it.kind == kind }?.reply?.complete(false)
    }

    fun run(key: String, action: suspend () -> Unit) {
        // A second run with a key already busy is ignored until the first finishes.
        if (key in busy || closed) return
        busy += key
        notice = null
        publish()
        tasks.launch {
            try {
                action()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it stops the coroutine instead of showing as a
                // notice.
                throw error
            } catch (error: Throwable) {
                notice = DeskNotice(key, error.message.orEmpty())
            } finally {
                // The key is freed and state published even when the action fails.
                busy -= key
                publish()
            }
        }
    }

    fun close() {
        if (closed) return
        cancelPrompt()
        // Ids are captured before closing so the launched unsubscribes target what was live; the
        // scope is left running so they can finish.
        val sharedChart = chartId
        val sharedWatch = watchId
        closed = true
        mainExpiry?.cancel()
        chart.dispose()
        if (connected) tasks.launch {
            unsubscribeChart(sharedChart)
            if (sharedWatch.isNotEmpty()) unsubscribeWatch(sharedWatch)
        }
    }

    private data class Observed(val move: ProtectionMove, val state: String, val reviewId: String = "")
}
