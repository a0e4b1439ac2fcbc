/*
 * Holds shared helpers for the manual desk: feed-phase sets that sort the quote stream into live
 * or interrupted, and the error codes for which a chart modification was not sent. Failures become
 * error-toned notices or bilingual text. JSON fields and preview text are read as numbers only
 * when they are numeric and within range, so strings and huge values yield null.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Feed phases in which the quote stream counts as live. */
internal val liveFeeds = setOf("connected", "ready", "subscribed", "streaming")

/** Feed phases in which the quote stream is interrupted or not yet up. */
internal val interruptedFeeds = setOf("reconnecting", "failed", "stopped", "offline", "connecting", "authorizing")

/** Error codes for which a chart modification was not sent. */
val ChartModificationNotSent = setOf(
    "STALE_REVIEW",
    "SUPERSEDED",
    "INVALID_INPUT",
    "NOT_SYNCED",
    "CHART_CONTEXT_CHANGED",
    "CHART_DATA_UNAVAILABLE",
    "CHART_SPEC_CHANGED",
    "ACCOUNT_IDENTITY_CHANGED",
    "ACCOUNT_NOT_ALLOWED",
    "ORDER_IDENTITY_MISMATCH",
    "ORDER_REQUEST_PENDING",
    "PROTECTION_SCOPE_MISMATCH",
    "INVALID_PRICE_TICK",
    "PROTECTION_CONFIRMATION_REQUIRED",
    "ORDER_CONFIRMATION_REQUIRED",
    "CONFIRMATION_REQUIRED",
    "DESK_NOT_ARMED",
    "DESK_UNRESOLVED",
    "STALE_CONFIGURATION",
    "QUANTITY_LIMIT",
    "DATA_MISSING",
    "HEDGE_BLOCKED",
    "DAILY_LIMIT_LOCKED",
    "GROUP_CLOSING",
    "OPERATION_CANCELLED",
)

/**
 * An InputProblem keeps its own Chinese and English text. An EngineException carries its code and
 * raw message as detail. Any other error passes its message through displayText. A null message
 * becomes an empty string, and every branch uses tone "error" with the given prefix.
 */
fun errorNotice(error: Throwable, prefix: String = ""): DeskNotice = when (error) {
    is InputProblem -> DeskNotice(text = Bilingual(error.zh, error.en), prefix = prefix, tone = "error")
    is EngineException -> DeskNotice(code = error.code, detail = error.message ?: "", prefix = prefix, tone = "error")
    else -> DeskNotice(detail = displayText(error.message ?: ""), prefix = prefix, tone = "error")
}

@JvmName("errorNoticeOf") fun Throwable.errorNotice(prefix: String = ""): DeskNotice = errorNotice(this, prefix)

/**
 * This is errorNotice without the code or prefix. Errors other than InputProblem show the same
 * displayText string in both languages.
 */
internal fun errorText(error: Throwable): Bilingual =
    if (error is InputProblem) Bilingual(error.zh, error.en)
    else displayText(error.message ?: "").let { Bilingual(it, it) }

@JvmName("errorTextOf") internal fun Throwable.errorText(): Bilingual = errorText(this)

/** Numeric (non-string) primitive at [key] as a Long, or null. */
internal fun JsonObject.long(key: String): Long? =
    (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

/** Numeric (non-string) primitive at [key] as a finite Double, or null. */
internal fun JsonObject.number(key: String): Double? =
    (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.takeIf { abs(it) <= Double.MAX_VALUE }

@JvmName("longOf") internal fun long(row: JsonObject, key: String): Long? = row.long(key)
@JvmName("numberOf") internal fun number(row: JsonObject, key: String): Double? = row.number(key)

/** Parsed decimal for previews, rejected beyond 1e12 in magnitude. */
internal fun previewNumber(text: String): Double? = decimalOrNull(text)?.takeIf { abs(it) <= 1E12 }

/*
 * ManualDesk keeps the state of a manual trading desk and republishes it as one immutable
 * DeskState after each change. observe takes in the latest engine snapshot, connection flag and
 * selected group, and the user actions selectAccount and editTicket change the account and ticket.
 * Every path ends in publish, which rebuilds the whole state from private fields that are only
 * meaningful together: snapshot, group, account, ticket, chart identity and main-contract binding.
 * Chart loading runs in the supplied tasks scope, and any failure there is shown as a notice
 * instead of being thrown.
 */

/**
 * The call function sends engine commands, tasks runs background work, and now is the clock that
 * binding expiry is checked against.
 * now must use the same unit as a binding's expiresAt, because their difference is passed to delay
 * as milliseconds.
 */
class ManualDesk(
    private val call: suspend (EngineCommand, JsonObject) -> JsonElement,
    private val tasks: CoroutineScope,
    private val store: WatchSymbolStore = WatchSymbolStore.None,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // The chart session reports feed status and new history to this desk through callbacks.
    val chart = ChartSession(::chartStatusChanged, ::chartHistoryReady)
    val watch = WatchlistModel()

    // Only publish writes this flow, and it replaces the value with a full DeskState each time.
    private val mutable = MutableStateFlow(DeskState())
    val state: StateFlow<DeskState> = mutable.asStateFlow()
    private val prompts = MutableStateFlow<DeskPrompt?>(null)
    val prompt: StateFlow<DeskPrompt?> = prompts.asStateFlow()
    var language = "zh"
    // Starting from emptyPayload means the row lookups below find nothing until the first observe.
    private var snapshot: JsonObject = emptyPayload
    private var connected = false
    // Once set, observe ignores every later snapshot.
    private var closed = false
    // When false, account changes neither refresh the watch context nor relaunch the chart.
    private var active = true
    private var groupId = ""
    private var account = ""
    private var identityShape = ""
    private var accountShape = ""
    private var ticket = TicketDraft()
    private var selectedOrder = ""
    private var continuous = ""
    private var mainView = "trade"
    private var timeframe = "1"
    private var chartId = ""
    private var chartAccount = ""
    private var chartGroup = ""
    private var chartSymbol = ""
    private var chartTick = 0.0
    private var chartSource = "Tradovate"
    private var chartStatus: DeskNotice? = null
    private var chartGeneration = 0L
    private var chartViewGeneration = 0L
    private var binding: MainContractBinding? = null
    private var bindingRequest: MainContractScope? = null
    private var resolving = false
    private var mainState = "idle"
    private var mainMessage: Bilingual? = null
    private var mainCode = ""
    private var mainGeneration = 0L
    private var mainExpiry: Job? = null
    private var mainAutoQueued = false
    private var mainObserved = ""
    private var ticketRevision = ""
    private var ticketPreviewKey = ""
    private var notice: DeskNotice? = null
    // publish copies this set, so published states never share it with later mutation.
    private val busy = mutableSetOf<String>()
    private var symbolsLoaded = false
    private var watchId = ""
    private var watchSequence = 0L
    private var watchScope = ""
    private var watchContext = ""
    private var watchFeed = "offline"
    private var watchGeneration = 0L
    private var selectionGeneration = 0L
    // aliasTargets links continuous alias symbols to their
    // execution targets; its keys are kept to symbols still in the watchlist.
    private val aliasTargets = mutableMapOf<String, String>()
    private val quotes = mutableMapOf<String, WatchQuote>()
    private val observed = mutableMapOf<String, Observed>()
    private var handlingProtection = false
    // Remembered target: account, identity fingerprint, symbol, timeframe.
    private var remembered: List<String> = emptyList()

    // Trading is ready only while connected, not closed, and the snapshot is not flagged frozen.
    private val ready: Boolean get() = connected && !closed && !snapshot.flag("frozen")

    // This is null whenever groupId is not among the snapshot's groups.
    private val group: JsonObject?
        get() = snapshot.rows("groups").firstOrNull { it.text("id") == groupId }

    // When the group is missing this is -1, which will not equal a captured revision.
    private val groupRevision: Long
        get() = group?.long("revision") ?: -1L

    // An unknown key gives emptyPayload instead of null, so callers can read fields on the result
    // directly.
    private fun account(key: String): JsonObject =
        snapshot.rows("accounts")
            .firstOrNull { it.text("key") == key }
            ?: emptyPayload

    // One account's part of the identity shape: its key, fingerprint and online flag.
    private fun accountEntry(key: String): String =
        account(key).let { row -> "$key:${row.text("identityFingerprint")}:${row.flag("online")}" }

    fun accountName(key: String): String =
        snapshot.rows("accounts")
            .firstOrNull { it.text("key") == key }
            ?.accountDisplay()
            ?: key.displayText()

    // A continuous alias takes priority, so with continuous empty and symbol " nq " the instrument
    // is "NQ".
    private val instrument: String
        get() = continuous.ifEmpty { ticket.symbol.trim().uppercase() }

    private fun newId(): String =
        Random.nextBytes(16).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

    // An order matches only if it also belongs to the current group, so an order selected in
    // another group yields null.
    val selectedOrderRow: JsonObject?
        get() = snapshot.obj("desk")
            .rows("orders")
            .firstOrNull {
                it.orderKey() == selectedOrder &&
                    it.text("groupId") == groupId
            }

    // A binding stays valid only while every chart, group and account value it captured is
    // unchanged, the group revision has not moved, and the account is still online with the same
    // identity fingerprint.
    private fun scopeMatches(scope: MainContractScope): Boolean {
        if (!ready ||
            chartId != scope.chartId ||
            chartGroup != scope.groupId ||
            groupId != scope.groupId ||
            group?.text("id") != scope.groupId ||
            groupRevision != scope.groupRevision ||
            continuous != scope.alias ||
            chartAccount != scope.account ||
            account != scope.account
        ) return false
        val row = account(scope.account)
        return row.flag("online") &&
            row.text("identityFingerprint") == scope.fingerprint
    }

    // The time window is half-open, so with verifiedAt 1000 and expiresAt 6000 the target is valid
    // at 1000 but not at 6000.
    private val validTarget: Boolean
        get() {
            val value = binding ?: return false
            val time = now()
            return !resolving &&
                scopeMatches(value.scope) &&
                time >= value.verifiedAt &&
                time < value.expiresAt &&
                ticket.symbol == value.target
        }

    // The non-null assertion cannot fail here, because validTarget is already false when binding
    // is null.
    private val mappingId: String
        get() = if (validTarget) binding!!.mappingId else ""

    // In continuous mode the quote follows the ticket symbol; otherwise it follows the chart
    // symbol, falling back to the ticket symbol.
    private fun publish() {
        val symbol =
            if (continuous.isNotEmpty()) ticket.symbol
            else chartSymbol.ifEmpty { ticket.symbol }
        val quote = quotes[symbol]
        mutable.value =
            DeskState(
                ready = ready,
                groupId = groupId,
                accounts = group.deskAccounts(),
                ticket = ticket,
                selectedOrder = selectedOrder,
                continuous = continuous,
                mainView = mainView,
                timeframe = timeframe,
                chartId = chartId,
                chartAccount = chartAccount,
                chartSymbol = chartSymbol,
                chartStatus = chartStatus,
                main =
                    MainTarget(
                        binding,
                        resolving,
                        mainState,
                        mainMessage,
                        mainCode,
                    ),
                validTarget = validTarget,
                notice = notice,
                busy = busy.toSet(),
                quote = quote,
                quoteUsable = quote != null &&
                    quote.state == "ready" &&
                    quote.mode != "None" &&
                    watchFeed in liveFeeds,
                authorized =
                    panelAuthorized(
                        snapshot,
                        group,
                    ),
                flattening =
                    (snapshot.obj("groupClose")["active"] as? JsonArray ?: emptyList<JsonElement>())
                        .any { (it as? JsonPrimitive)?.contentOrNull == groupId },
            )
    }

    // snapshot, connected and groupId must be assigned before group is read below, because the
    // group getter depends on them.
    fun observe(
        state: JsonObject,
        connected: Boolean,
        selectedGroup: String,
    ) {
        if (closed) return
        val wasConnected = this.connected
        snapshot = state
        this.connected = connected
        groupId = selectedGroup
        // The chart is invalidated only when a connection drops, not when it comes back.
        if (wasConnected && !connected) invalidateChart()
        val accounts = group.deskAccounts()
        // The account is re-chosen only when the group's account identities change.
        val shape = "$groupId#" + accounts.joinToString("|", transform = ::accountEntry)
        // The shape changes when an account goes offline or its fingerprint changes, so the
        // account is re-chosen in that case too. The current account is kept if it is still in the
        // group, otherwise the first account is used, or empty if the group has none.
        if (shape != identityShape) {
            identityShape = shape
            val next = when {
                account in accounts -> account
                else -> accounts.firstOrNull().orEmpty()
            }
            // The change is applied only when the chosen account or its own identity differs.
            if (next != account || "$groupId#" + accountEntry(next) != accountShape) accountChanged(next)
        }
        // Every refresh step runs before publish, so the published state reflects all of them.
        if (active) refreshWatchContext()
        updateTicket()
        refreshProtectionPermission()
        refreshProtectionOutcomes()
        publish()
    }

    // Choosing the current account again, or a key outside the group, does nothing.
    fun selectAccount(key: String) {
        if (key == account || key !in group.deskAccounts()) {
            return
        }
        accountChanged(key)
        publish()
    }

    // wasContinuous is read before any step below runs, so it records the mode the old account was
    // in.
    private fun accountChanged(next: String) {
        val wasContinuous = continuous.isNotEmpty()
        account = next
        accountShape = "$groupId#" + accountEntry(next)
        // Symbol and loaded order belonged to the previous account, so they are cleared.
        ticket =
            ticket.copy(
                account = next,
                symbol = "",
                loadedOrder = "",
            )
        invalidateChart()
        if (active) refreshWatchContext()
        updateTicket()
        // The chart is relaunched only if the old account was in continuous mode, the new account
        // is online, and the desk is active.
        if (
            wasContinuous &&
            account(next).flag("online") &&
            active
        ) {
            launchChart()
        }
    }

    // Cancellation is rethrown so the job still stops. Any other failure becomes the notice and is
    // published.
    private fun launchChart(): Job =
        tasks.launch {
            try {
                loadChart()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notice = error.errorNotice()
                publish()
            }
        }

    // Account, symbol and loadedOrder are restored after the change, so the lambda cannot alter
    // them. Changing the side also drops the loaded order.
    fun editTicket(change: (TicketDraft) -> TicketDraft) {
        val next =
            change(ticket).copy(
                account = account,
                symbol = ticket.symbol,
                loadedOrder = ticket.loadedOrder,
            )
        ticket =
            if (next.side != ticket.side) {
                next.copy(loadedOrder = "")
            } else {
                next
            }
        updateTicket()
        publish()
    }

    /*
     * Keeps the state of a manual order ticket and its price chart, and talks to the engine only
     * through the injected suspend `call`, with background work launched on `tasks`. Selecting or
     * loading an order feeds the ticket, then `updateTicket` and `publish` run. A symbol or timeframe
     * change goes through `invalidateChart`, which bumps the generation counters, clears every chart
     * field, resets `chart` and, when connected, unsubscribes the old chart id without waiting.
     */
    /**
     * Steps the quantity through TicketDraft.stepQuantity, so qty "3" with step -1 becomes "2".
     */
    fun stepQuantity(step: Int) = editTicket { it.stepQuantity(step) }
    /**
     * A null argument keeps the current flag. The protection prompt is cancelled only when a flag
     * was already on before this edit.
     */
    fun setProtection(takeProfit: Boolean? = null, stopLoss: Boolean? = null) = editTicket { if (it.takeProfitEnabled || it.stopLossEnabled) cancelPrompt("protection"); it.copy(takeProfitEnabled = takeProfit ?: it.takeProfitEnabled, stopLossEnabled = stopLoss?:it.stopLossEnabled) }
    fun selectOrder(key: String) {
        // Reselecting the same key returns early, so nothing is republished.
        if (key == selectedOrder) return
        selectedOrder = key; updateTicket(); publish() }
    fun loadOrder() {
        val row = selectedOrderRow ?: throw InputProblem("请选择订单", "Select an order")
        exitContinuous()
        // The symbol is switched before the row is applied. Otherwise the ticket would already
        // hold the row's symbol, `changeSymbol` would return early and the chart would not be
        // invalidated.
        if (text(row, "symbol") != ticket.symbol) changeSymbol(text(row, "symbol"))
        // The desk's current account replaces whatever account the row carries.
        ticket = ticket.loaded(row).copy(account = account)
        ticketPreviewKey = ""
        updateTicket()
        publish()
        launchChart()
    }
    /**
     * Only five timeframes are accepted, so "30" or a repeat of the current value does nothing.
     */
    fun setTimeframe(value: String) { if (value !in setOf("1","5","15","60","1D") || value == timeframe) return
        timeframe = value; invalidateChart(); publish(); if (instrument.isNotEmpty()) launchChart() }
    internal fun updateTicket() { refreshMainContractState(); publishTicketPreview() }
    /**
     * With `selecting` true, continuous mode is left as it is.
     */
    private fun changeSymbol(symbol: String, selecting: Boolean = false) { if (symbol == ticket.symbol) return
        if (!selecting) exitContinuous()
        ticket = ticket.copy(symbol = symbol)
        ticketPreviewKey = ""
        invalidateChart()
        updateTicket() }
    private fun invalidateChart() {
        // This is read before any reset and passed to `resetMainContract`.
        val wasContinuous = continuous.isNotEmpty()
        selectionGeneration++
        resetMainContract(wasContinuous)
        cancelPrompt("protection")
        // Each invalidation adds one to all three generation counters, so every reset gets a new
        // number.
        chartGeneration++
        chartViewGeneration++
        val previous = chartId
        chartId = ""
        chartAccount = ""
        chartGroup = ""
        chartSymbol = ""
        chartTick = 0.0
        chartSource = "Tradovate"
        chart.setProtectionEditing(false)
        chart.reset("", "", timeframe, 0.01)
        chartStatus = DeskNotice(Bilingual("选择账户，再从合约列表中选择。", "Choose an account, then select a contract from the list."))
        // The old id is captured before clearing, and an unsubscribe is launched only if a chart
        // existed and the desk is connected.
        if (previous.isNotEmpty() && connected) tasks.launch { unsubscribeChart(previous) }
    }
    internal suspend fun unsubscribeChart(id: String) {
        try {
            call(EngineCommand.ChartUnsubscribe, buildJsonObject { put("id", id) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Unsubscribing is best effort; failures are ignored.
        }
    }

    /*
     * Loads and tracks a trading desk's chart. loadChart checks the selected account, group,
     * instrument and timeframe, puts the ChartSession into a loading state, subscribes through the
     * injected engine call, then configures the session from the reply. A generation counter lets a
     * newer load discard the reply or failure of an older one. Later status callbacks and incoming
     * packets update the bilingual status notice, the ticket preview and the session, each ending with
     * publish.
     */
    suspend fun loadChart() {
        val selectedAccount = account
        val selectedGroup = groupId
        val selectedSymbol = instrument
        val selectedTimeframe = timeframe
        // The reply's instrumentType must later equal this kind, or the load fails.
        val kind = if (TradingSymbols.continuous(selectedSymbol)) "continuous" else "exact"
        // Only a continuous symbol viewed in "trade" mode is seeded from the current main
        // contract; its provisional source symbol and snapshotMainContract then stay empty.
        val seedCurrentMainContract = kind == "continuous" && mainView == "trade"
        // Runs before invalidateChart, so rejected input leaves the current chart as it was.
        if (selectedAccount.isEmpty() || selectedSymbol.isEmpty()) {
            throw InputProblem(
                "请选择账户，并从合约列表中选择合约。",
                "Choose an account and select a contract from the list.",
            )
        }
        invalidateChart()
        val generation = chartGeneration
        val id = newId()
        chartId = id
        chartAccount = selectedAccount
        chartGroup = selectedGroup
        chartSymbol = selectedSymbol
        chartStatus = DeskNotice(Bilingual("正在加载 Tradovate 行情…", "Loading Tradovate market data…"))
        // The 0.01 tick and the source symbol are placeholders until the reply arrives. For a
        // continuous symbol "XY!" not seeded from the main contract, the source becomes "@XY".
        chart.reset(id, selectedSymbol, selectedTimeframe, 0.01, kind, if (seedCurrentMainContract) "" else if (kind == "continuous") "@${selectedSymbol.dropLast(1)}" else selectedSymbol, 0, seedCurrentMainContract)
        // Published before the await so the loading notice shows while the engine call is pending.
        publish()
        try {
            val result = call(EngineCommand.ChartSubscribe, buildJsonObject {
                put("id", id); put("account", selectedAccount); put("groupId", selectedGroup)
                put("symbol", selectedSymbol); put("timeframe", selectedTimeframe)
                if (kind == "continuous") put("initialView", mainView)
            }).jsonObject
            // A newer chart load has started meanwhile; drop this subscription.
            if (generation != chartGeneration) { unsubscribeChart(id); return }
            chartSymbol = text(result, "symbol")
            chartTick = number(result, "tickSize") ?: 0.0
            chartSource = "Tradovate ${text(result, "environment")}"
            // A missing tickSize becomes 0.0 and is rejected here. The throw lands in the catch
            // below, which unsubscribes the chart and resets the session.
            if (chartTick <= 0) throw InputProblem("合约最小变动价位不可用。", "Contract tick size is unavailable.")
            if (text(result, "instrumentType") != kind) throw InputProblem("图表标的类型与所选合约不一致。", "The chart instrument type does not match the selection.")
            val snapshotMainContract = if (seedCurrentMainContract) "" else text(result, "sourceSymbol")
            chart.configure(id, chartSymbol, selectedTimeframe, chartTick, kind, snapshotMainContract, long(result, "viewRevision") ?: 0L, seedCurrentMainContract)
            refreshProtectionPermission()
            if (kind == "exact") rememberWatchContract(result)
            updateTicket()
            chartStatus = DeskNotice(Bilingual("等待行情", "Awaiting market data"), prefix = "$chartSymbol · Tradovate ${text(result, "environment")} · ")
            publish()
            // Only a continuous chart follows a main contract.
            if (kind == "continuous") refreshMainContract()
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not shown as an error notice.
            throw error
        } catch (error: Exception) {
            // A failure from a superseded load is ignored, because the newer load now owns the
            // chart state.
            if (generation != chartGeneration) return
            unsubscribeChart(id)
            chartId = ""
            chartGroup = ""
            // An empty id and seeding set to false leave the session with no live subscription.
            chart.reset("", selectedSymbol, selectedTimeframe, 0.01, kind, if (kind == "continuous") "@${selectedSymbol.dropLast(1)}" else selectedSymbol, 0, false)
            chartStatus = errorNotice(error)
            publish()
        }
    }

    internal fun chartStatusChanged(state: String, message: String) {
        val label = when (state) {
            "stopped" -> Bilingual("已停止", "Stopped")
            "failed" -> Bilingual("行情不可用", "Feed unavailable")
            "subscribed" -> Bilingual("已订阅", "Subscribed")
            "reconnecting" -> Bilingual("行情中断，重连中", "Feed interrupted; reconnecting")
            else -> Bilingual("连接行情中", "Connecting to market data")
        }
        // Uses the symbol and source from the last successful subscribe, which may still be empty
        // while loading.
        val prefix = "$chartSymbol · $chartSource · "
        // A non-empty message replaces the state label; an unknown state falls back to
        // "Connecting".
        chartStatus = if (message.isNotEmpty()) {
            DeskNotice(detail = message.displayText(), prefix = prefix)
        } else {
            DeskNotice(label, prefix = prefix)
        }
        // Main-contract data for a continuous selection is cleared when the feed fails or stops,
        // and the ticket is recomputed from what remains.
        if (continuous.isNotEmpty() && state in setOf("failed", "stopped")) {
            resetMainContract()
            updateTicket()
        }
        publishTicketPreview()
        publish()
    }

    internal fun chartHistoryReady() {
        refreshProtectionPermission()
        publishTicketPreview()
        publish()
    }

    fun receiveChart(packet: JsonObject) {
        // Packets arriving after the desk is closed are dropped.
        if (closed) return
        chart.receive(packet)
    }

    /*
     * Coordinates the manual desk's chart, watchlist and order ticket through one engine call
     * function. Selecting an instrument resets the chart state and then loads the chart. A view switch
     * sends ChartSetView and keeps the answer only if the chart, generations and contract still match
     * what was captured before the call. Picking a contract first requires the same online account
     * with an unchanged identity fingerprint.
     */
    /**
     * Only "trade" or "history" is accepted, and only while a continuous symbol and a chart exist.
     * Trade view without a valid target starts refreshMainContract, unless a resolve is already
     * running, and makes no ChartSetView call.
     */
    suspend fun switchView(mode:String){if(mode !in setOf("trade","history") || continuous.isEmpty()||chartId.isEmpty())return;mainView=mode;publish();if(mode=="trade"&&!validTarget){if(!resolving)refreshMainContract();return}
        // These snapshots are taken before suspending, so the reply can be checked against the
        // state that produced the request.
        val owner=chartId;val transitionGeneration=chartGeneration;val transitionViewGeneration=++chartViewGeneration
        val expectedContinuous=continuous
        val expectedBinding=binding?.data
        val expectedMapping=mappingId
        cancelPrompt("protection");chart.beginViewChange();publishTicketPreview();chartStatus=DeskNotice(Bilingual("正在切换图表…","Switching chart…"));publish()
        try{val result=call(EngineCommand.ChartSetView,buildJsonObject{put("id",owner);put("groupId",groupId);if(mode=="trade")put("mappingId",expectedMapping);put("view",mode)}).jsonObject
            // A newer chart load or view change has replaced this request; drop the stale answer.
            if(transitionGeneration!=chartGeneration||transitionViewGeneration!=chartViewGeneration||owner!=chartId||expectedContinuous!=continuous)return
            val kind=if(mode=="trade")"exact" else "continuous";val tick=result.number("tickSize")
            // The reply must match the id, the requested symbol and the kind ("exact" for trade,
            // "continuous" for history), and its tick size must be positive. Its viewRevision must
            // be strictly newer: if the chart holds 7, a reply of 7 is rejected. Trade also needs
            // the captured mappingId, and a symbol and contractId equal to the binding's. History
            // needs the symbol to equal the continuous symbol.
            if(result.text("id")!=owner||result.text("requestedSymbol")!=expectedContinuous||result.text("instrumentType")!=kind||(result.long("viewRevision")?:0)<=chart.state.value.viewRevision||mode=="trade"&&(!validTarget||mappingId!=expectedMapping||result.text("symbol")!=expectedBinding?.text("targetSymbol")||result.long("contractId")!=expectedBinding.long("contractId"))||mode=="history"&&result.text("symbol")!=expectedContinuous||tick==null||tick<=0.0)throw InputProblem("图表与已核实的合约不一致，请重新选择。","The chart does not match the verified contract. Select it again.")
            chartSymbol=result.text("symbol");chartTick=tick;chart.configure(owner,chartSymbol,timeframe,tick,kind,result.text("sourceSymbol"),result.long("viewRevision")!!);refreshProtectionPermission();updateTicket()
            chartStatus=DeskNotice(Bilingual("等待行情","Awaiting market data"),prefix=displayText(expectedContinuous+if(mode=="trade")" → "+chartSymbol else "")+" · ");publish()}
        catch(error:CancellationException){throw error}
        catch(error:Exception){if(transitionGeneration!=chartGeneration||transitionViewGeneration!=chartViewGeneration)return;chartStatus=errorNotice(error);publishTicketPreview();publish()}
    }
    /**
     * A continuous pick needs brokerSymbol equal to "@" plus the symbol minus its last character,
     * a positive productId and the analysisOnly flag. An exact pick needs a positive id.
     */
    suspend fun selectInstrument(selection:JsonObject){val symbol=selection.text("symbol");val isContinuous=selection.text("instrumentType")=="continuous";val valid=if(isContinuous)TradingSymbols.continuous(symbol)&&selection.text("brokerSymbol")=="@"+symbol.dropLast(1)&&(selection.long("productId")?:0)>0&&selection.flag("analysisOnly")else(selection.long("id")?:0)>0&&TradingSymbols.exact(symbol);if(!valid)throw InputProblem("合约选择资料不完整，请重新选择。","The instrument selection is incomplete. Select it again.")
        // A continuous pick forces the trade view and passes an empty symbol to changeSymbol. Only
        // exact picks are remembered as watch contracts.
        exitContinuous();invalidateChart();ticketPreviewKey="";continuous=if(isContinuous)symbol else "";if(isContinuous)mainView="trade";changeSymbol(if(isContinuous)"" else symbol,true);updateTicket();publish();if(!isContinuous)rememberWatchContract(selection);loadChart()}
    suspend fun pickContract(selection: JsonObject, forWatchlist:Boolean,pickedAccount:String,fingerprint:String) {
        if(account!=pickedAccount||!account(pickedAccount).flag("online")||account(pickedAccount).text("identityFingerprint")!=fingerprint)throw InputProblem("账户已变化，请重新选择合约。","The account changed. Choose the contract again.")
        // symbolsChanged runs only when addContract reports a change; publish runs in both
        // branches.
        if(forWatchlist){if(watch.addContract(selection))symbolsChanged()} else selectInstrument(selection);publish()
    }
    /**
     * The returned pair is what pickContract later checks, so a pick fails if the account or its
     * fingerprint changed in between.
     */
    fun pickerAccount(): Pair<String, String>? { val data = account(account); return if(ready && account.isNotEmpty() && data.flag("online")) account to data.text("identityFingerprint") else null }

    /*
     * Keeps the manual trading desk's selection state for one account: the chosen watch contract, the
     * order ticket and, for continuous symbols, a binding to a resolved main contract. Picking a plain
     * symbol updates the ticket, watchlist and chart directly. A continuous symbol is first confirmed
     * through an engine contracts browse call. The counters selectionGeneration and mainGeneration let
     * pending asynchronous work see that a newer selection or reset has happened and drop its result.
     * refreshMainContractState compares a joined scope key with the last observed one to reset stale
     * bindings and queue at most one automatic main-contract lookup.
     */
    suspend fun selectWatchContract(raw: String) {
        val requested = TradingSymbols.normalize(raw)
        // An unwatchable symbol or an empty account returns quietly without changing anything.
        if (!TradingSymbols.watchable(requested) || account.isEmpty()) return
        val selectedAccount = account
        val identity = text(account(selectedAccount), "identityFingerprint")
        // This is bumped before the online check, so a call that then throws still invalidates an
        // older browse that is in flight.
        selectionGeneration += 1
        val generation = selectionGeneration
        if (!flag(account(selectedAccount), "online")) {
            throw InputProblem(
                "请先连接所选账户。",
                "Connect the selected account first.",
            )
        }
        // For a plain symbol, continuous mode is left. State
        // is published once after the symbol and watch change, and again after the chart and
        // ticket update.
        if (!TradingSymbols.continuous(requested)) {
            exitContinuous()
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
            generation != selectionGeneration ||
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
            ticket = ticket.clearPrices()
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

    /*
     * Holds the manual trading desk's state: the selected account, the order ticket draft, the chart
     * binding and the verified main contract behind a continuous chart. refreshMainContract asks the
     * engine, through the injected call, to resolve the continuous chart's trade target. It binds the
     * answer, schedules its expiry on the tasks scope, then updates the ticket, chart and view.
     * mainGeneration guards every suspended step so that late answers are dropped.
     * publishTicketPreview turns the draft into a chart ticket, and chart gestures come back through
     * gesture; most changes end with updateTicket and then publish.
     */
    suspend fun refreshMainContract() {
        resetMainContract()
        if (continuous.isEmpty()) {
            publish()
            return
        }
        // Captures every input the answer depends on, so scopeMatches can later tell whether the
        // chart, account, group or group revision changed during the engine call.
        val scope = MainContractScope(chartId, account, text(account(account), "identityFingerprint"), continuous, groupId, groupRevision)
        // An empty chart id or account fingerprint marks the contract unavailable without calling
        // the engine.
        if (scope.chartId.isEmpty() || scope.fingerprint.isEmpty() || !scopeMatches(scope)) {
            mainState = "unavailable"
            mainMessage = Bilingual("请先连接所选账户并加载连续图表。", "Connect the selected account and load its continuous chart first.")
            publish()
            return
        }
        val generation = mainGeneration
        bindingRequest = scope
        resolving = true
        mainState = "loading"
        // The desk status line changes only while the chart is waiting for a target; the chart's
        // own target banner is always updated.
        if (chart.state.value.awaitingTarget) chartStatus = DeskNotice(Bilingual("正在核实成交量主力…", "Verifying the volume leader…"))
        chart.showTarget("connecting", Bilingual("正在核实成交量主力…", "Verifying the volume leader…"))
        publish()
        try {
            val mapping = call(EngineCommand.ChartResolveTradeTarget, buildJsonObject {
                put("id", scope.chartId)
                put("groupId", scope.groupId)
            }).jsonObject
            // A newer request or a changed scope makes this answer stale.
            if (generation != mainGeneration || !scopeMatches(scope)) return
            // A mapping that bind rejects throws into the failure branch below, just as an engine
            // error does.
            val verified = MainContracts.bind(mapping, scope, now())
            // The loaded order and prices are cleared before the symbol switches, so prices from
            // the old contract never carry over; clearing the preview key forces a new ticket
            // revision.
            ticket = ticket.copy(loadedOrder = "").clearPrices()
            ticketPreviewKey = ""
            binding = verified
            resolving = false
            mainState = "ready"
            mainMessage = null
            ticket = ticket.copy(symbol = verified.target)
            bindAlias(scope.alias, verified.target)
            watch.select(scope.alias)
            // With expiresAt 60000 ms after now, the timer fires after 60 s and resets the binding
            // only if no newer request has replaced it.
            val delayMillis = verified.expiresAt - now()
            // Drop the binding once it expires.
            mainExpiry = tasks.launch {
                delay(delayMillis)
                if (generation == mainGeneration) {
                    resetMainContract()
                    publish()
                }
            }
            updateTicket()
            publish()
            switchView(mainView)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            if (generation != mainGeneration || !scopeMatches(scope)) return
            binding = null
            resolving = false
            mainState = "unavailable"
            val detail: Bilingual = failure.errorText()
            mainMessage = Bilingual("主力合约核实失败：${detail.zh}", "Main-contract verification failed: ${detail.en}")
            // Non-engine failures leave the code empty.
            mainCode = (failure as? EngineException)?.code ?: ""
            if (chart.state.value.awaitingTarget) {
                chartStatus = DeskNotice(mainMessage, prefix = "${displayText(scope.alias)} · ")
            }
            chart.showTarget("failed", mainMessage!!)
            val next = chart.state.value
            // Once the chart is configured and no longer awaiting a target, the view falls back to
            // history for continuous charts and to trade otherwise.
            if (next.configured && !next.awaitingTarget) mainView = if (next.continuous) "history" else "trade"
            updateTicket()
            publish()
        } finally {
            // Also runs after the stale early returns, where the generation check keeps it from
            // clearing a newer request's resolving flag.
            if (generation == mainGeneration) {
                resolving = false
                publish()
            }
        }
    }

    private fun publishTicketPreview() {
        val snapshot = chart.state.value
        val ticketType = ticket.type
        val side = ticket.side
        // Prices are shown only on an exact-contract chart with history for the ticket's own
        // symbol, and only with a valid target when a continuous chart is selected.
        val hasExactHistory = chartId.isNotEmpty() && !snapshot.continuous && snapshot.hasHistory && chartSymbol == ticket.symbol && (continuous.isEmpty() || validTarget)
        val editable = hasExactHistory && ticket.loadedOrder.isEmpty()
        // Stop previews at its stop price, and the limit-priced types at their limit price. Market
        // and TrailingStop start with no entry.
        var entry = when (ticketType) {
            "Limit" -> previewNumber(ticket.price)
            "Stop" -> previewNumber(ticket.stopPrice)
            "StopLimit" -> previewNumber(ticket.price)
            "TrailingStopLimit" -> previewNumber(ticket.price)
            else -> null
        }
        val quote = quotes.get(ticket.symbol)
        // Market orders preview at the live quote of the side being traded.
        if (ticketType == "Market" && hasExactHistory && quote?.state == "ready" && quote.mode == "RealTime" && watchFeed in liveFeeds) {
            // Any side other than Buy takes the bid, so a Sell previews at the bid and a Buy at
            // the offer.
            entry = if (side != "Buy") quote.bid else quote.offer
        }
        val takeProfit = if (editable && ticket.takeProfitEnabled) previewNumber(ticket.takeProfit) else null
        val stopLoss = if (editable && ticket.stopLossEnabled) previewNumber(ticket.stopLoss) else null
        // The key leaves out the market entry, so a moving live quote never mints a new revision;
        // the revision changes only when a real input such as quantity changes.
        val key = listOf(chartId, snapshot.viewRevision, ticket.symbol, side, ticketType, if (ticketType == "Market") null else entry, takeProfit, stopLoss, editable, ticket.quantity, ticket.takeProfitEnabled, ticket.stopLossEnabled).toString()
        if (key != ticketPreviewKey) {
            ticketPreviewKey = key
            ticketRevision = newId()
        }
        // The ticket is sent only when the chart's snapshot is the desk's chart. It can be dragged
        // only if editable and of type Limit, Stop or StopLimit.
        chart.setTicket(if (chartId.isNotEmpty() && snapshot.id == chartId) ChartTicket(ticketRevision, ticket.symbol, side, if (hasExactHistory) entry else null, if (hasExactHistory) takeProfit else null, if (hasExactHistory) stopLoss else null, editable, editable && ticketType in setOf("Limit", "Stop", "StopLimit")) else null)
    }

    fun gesture(value: ChartGesture) {
        when (value) {
            is ChartGesture.Price -> fillChartPrice(value)
            is ChartGesture.Ticket -> ticketMoved(value)
            is ChartGesture.Protection -> tasks.launch { handleProtection(value.move) }
        }
    }

    private fun fillChartPrice(gesture: ChartGesture.Price) {
        // On a continuous chart without a valid target, a click asks for the main contract instead
        // of filling a price.
        if (continuous.isNotEmpty() && !validTarget) return requestMainContractOnUse()
        val snapshot = chart.state.value
        // A mismatched chart id or view revision drops clicks made on an older view, and a
        // positive tick size is needed for snapping.
        if (gesture.id != chartId || gesture.viewRevision != snapshot.viewRevision || !snapshot.hasHistory || snapshot.continuous || chartSymbol != ticket.symbol || chartTick <= 0 || account != chartAccount) return
        val price = gesture.price.snapToTick(chartTick) ?: return
        if (ticket.type in setOf("TrailingStop", "TrailingStopLimit")) {
            notice = DeskNotice(Bilingual("追踪单请填写追踪距离。", "Enter a trailing distance for trailing orders."))
            publish()
            return
        }
        val text = price.plainDecimal()
        // Stop and StopLimit take the click as a stop price, and a Market ticket becomes Limit; a
        // Market ticket clicked at 4500.25 becomes a Limit at "4500.25".
        ticket = if (ticket.type in setOf("Stop", "StopLimit")) ticket.copy(stopPrice = text) else ticket.copy(type = if (ticket.type == "Market") "Limit" else ticket.type, price = text)
        notice = DeskNotice(Bilingual("图表价格已填入订单表单，请核对后提交。", "Chart price filled into the order ticket. Review before submitting."))
        updateTicket()
        publish()
    }

    /*
     * Keeps a draft order ticket in step with a chart session. Drags on the chart move the ticket's
     * entry, take-profit or stop-loss price, and protection editing is allowed only while the chart,
     * account, group and ticket symbol still agree. ticketMoved ignores a gesture whose subscription
     * id, ticket revision or view revision is stale, snaps the price to the chart tick, then clears
     * the preview key and republishes. refreshProtectionPermission and protectionContext apply the
     * same agreement test, and the latter also needs a panel authorization for that exact group
     * revision.
     */
    private fun ticketMoved(move: ChartGesture.Ticket) {
        val current = chart.state.value
        // A move is also dropped when the chart is continuous or has no history, when the ticket
        // already holds a loaded order, or when the price's magnitude is above 1e12.
        if (
            move.id != chartId ||
            move.revision != ticketRevision ||
            move.viewRevision != current.viewRevision ||
            current.continuous ||
            !current.hasHistory ||
            chartSymbol != ticket.symbol ||
            ticket.loadedOrder.isNotEmpty() ||
            (continuous.isNotEmpty() && !validTarget) ||
            abs(move.price) > 1e12 ||
            chartTick <= 0
        ) return
        val snapped = snapToTick(move.price, chartTick) ?: return
        val price = plainDecimal(snapped)
        // An entry drag sets stopPrice on Stop tickets and price on Limit and StopLimit
        // tickets. Any other type, or a disabled take-profit or stop-loss, leaves the ticket
        // unchanged.
        val next = when (move.field) {
            "entryPrice" -> when (ticket.type) {
                "Stop" -> ticket.copy(stopPrice = price)
                "StopLimit", "Limit" -> ticket.copy(price = price)
                else -> return
            }
            "takeProfit" -> if (ticket.takeProfitEnabled) ticket.copy(takeProfit = price) else return
            "stopLoss" -> if (ticket.stopLossEnabled) ticket.copy(stopLoss = price) else return
            else -> return
        }
        ticket = next
        ticketPreviewKey = ""
        publishTicketPreview()
        publish()
    }

    private fun refreshProtectionPermission() {
        // A chart launched for a different group is torn down. It is relaunched only when
        // instrument, account and active allow it, and this happens before the permission is
        // worked out again.
        val instanceChanged = chartId.isNotEmpty() && chartGroup != groupId
        if (instanceChanged) {
            invalidateChart()
            if (instrument.isNotEmpty() && account.isNotEmpty() && active) launchChart()
        }
        val current = chart.state.value
        val editing = ready &&
            panelAuthorized(snapshot, group) &&
            (continuous.isEmpty() || validTarget) &&
            !current.continuous &&
            current.hasHistory &&
            chartSymbol == ticket.symbol &&
            chartGroup == groupId &&
            chartId.isNotEmpty() &&
            chartAccount == account
        chart.setProtectionEditing(editing)
        if (!editing) cancelPrompt("protection")
    }

    private fun protectionContext(subscriptionId: String, targetGroup: String, groupRevision: Long, account: String, viewRevision: Long): Boolean {
        val current = chart.state.value
        // targetGroup must equal both the chart's group and the desk's current group. Likewise,
        // account must equal both the chart's account and the desk's own account.
        return chartId == subscriptionId &&
            chartGroup == targetGroup &&
            groupId == targetGroup &&
            this.groupRevision == groupRevision &&
            chartAccount == account &&
            this.account == account &&
            ready &&
            current.hasHistory &&
            current.viewRevision == viewRevision &&
            !current.continuous &&
            chartSymbol == ticket.symbol &&
            (continuous.isEmpty() || validTarget) &&
            // Only a panel authorization for this group at this revision counts.
            rows(obj(snapshot, "desk"), "authorizations").any {
                text(it, "source") == "panel" &&
                    text(it, "groupId") == targetGroup &&
                    long(it, "revision") == groupRevision
            }
    }

    /*
     * Carries a chart price change for an existing order through an engine preview, an optional user
     * confirmation and an engine execute call. Before each step it checks that the group, its
     * revision, the chart account and the chart view are still the ones captured at the start. Open
     * outcomes are kept in observed so that refreshProtectionOutcomes can follow them. Only one change
     * runs at a time, and the finally block resets that guard and publishes on every path.
     */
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
                    kind = "protection",
                    title = if (isEntry) {
                        Bilingual("确认图表入场单修改", "Confirm chart entry change")
                    } else {
                        Bilingual("确认图表保护单修改", "Confirm chart protection change")
                    },
                    body = Bilingual(
                        "账户：$accountDisplay\n合约：$contractDisplay\n订单：#${move.orderId}\n" +
                            "$fieldZh：${from.plainDecimal()} → ${to.plainDecimal()}\n\n" +
                            "将修改此订单的价格，数量和关联关系保持原值。",
                        "Account: $accountDisplay\nContract: $contractDisplay\nOrder: #${move.orderId}\n" +
                            "$fieldEn: ${from.plainDecimal()} → ${to.plainDecimal()}\n\n" +
                            "This changes the order's price and preserves its quantity and links.",
                    ),
                    accept = Bilingual("确认改单", "Confirm modification"),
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
            // Only engine error codes in ChartModificationNotSent prove nothing was sent. For
            // example, sent true with such a code is rejected, sent true with any other error is
            // unknown, and sent false is always rejected.
            val notSent = sent && (error as? EngineException)?.code in ChartModificationNotSent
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

    // Reports a change that was never sent as cancelled, with the reason shown on the chart.
    private fun handleProtectionCancelled(move: ProtectionMove, zh: String, en: String) {
        chart.protectionResult(move, "cancelled", zh, en)
    }

    /*
     * Turns state changes of tracked protection commands, as seen in the latest desk snapshot, into
     * chart results and a bilingual notice. refreshProtectionOutcomes looks up each observed entry
     * among the snapshot's unresolved and command rows. When an entry's state differs, it calls
     * reportProtection, which maps the raw state, informs the chart and replaces notice.
     */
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
        notice = DeskNotice(text, tone = if (state == "confirmed") "success" else "warning")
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

    /*
     * ManualDesk keeps a desk's group, chart, ticket draft and continuous-contract value, and turns a
     * manual order into two engine calls. A preview call returns a review, and the execute call must
     * quote that review's id. A "place" order with a non-empty continuous value goes through both
     * chart entry commands; every other order goes through the desk commands. Between preview and
     * execute, up to two confirmations may be asked, and declining either one returns before execute,
     * leaving notice unchanged.
     */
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
                accept = Bilingual("按当前输入提交", "Submit as entered"),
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
            notice = DeskNotice(detail = displayText(result.text("error")), outcome = result.text("state"), tone = "error")
        } else {
            notice = DeskNotice(detail = "", outcome = result.text("state"), tone = "success")
        }
    }

    // A chart entry goes on only while the chart and verified mapping captured before the preview
    // are still the current, valid ones; desk orders have nothing to recheck.
    private fun submitMappingStable(placing: Boolean, mappedChart: String, mapping: String) {
        if (placing && (chartId != mappedChart || !validTarget || mappingId != mapping)) throw InputProblem(
            "图表或主力合约已变化，未提交订单，请重新提交。",
            "The chart or main contract changed. No order was submitted; submit it again.",
        )
    }

    /*
     * Runs a manual trading desk: it builds bilingual order confirmation prompts, sends authorize and
     * stop commands through the injected engine call, and keeps a watchlist capped at 20 symbols. The
     * watchlist loads from the store once. Every change to the list removes alias bindings for symbols
     * that are gone, saves the list and refreshes the watch context. A failed save becomes a warning
     * notice instead of an exception, so editing can continue.
     */
    /**
     * Builds a confirmation prompt only when a warning exists and the comparison's second part is
     * non-empty; otherwise it throws so the user previews again.
     */
    private fun comparisonPrompt(review: JsonObject): DeskPrompt {
        val mapping = review.obj("mapping")
        val body = review.obj("body")
        val warn = MainContracts.warning(mapping)
        if (warn == null || MainContracts.comparison(mapping)?.second.isNullOrEmpty())
            throw InputProblem(
                "订单的主力比较范围无效，请重新预览。",
                "The order's comparison scope is invalid. Preview it again.",
            )
        // Buy and Sell get Chinese wording; any other action shows its display text in both
        // languages.
        val side = body.text("action").let {
            when (it) {
                "Buy" -> "买" to "Buy"
                "Sell" -> "卖" to "Sell"
                else -> it.displayText() to it.displayText()
            }
        }
        var zh = "账户：${accountName(mapping.text("account"))}\n实际下单合约：${mapping.text("targetSymbol")}\n" +
            "方向 / 数量：${side.first} / ${body.text("orderQty")} 手\n" +
            "类型：${body.text("orderType")}\n比较交易日：${mapping.text("tradeDate")}"
        var en = "Account: ${accountName(mapping.text("account"))}\nExecution contract: ${mapping.text("targetSymbol")}\n" +
            "Side / quantity: ${side.second} / ${body.text("orderQty")} contracts\nType: ${body.text("orderType")}\n" +
            "Compared trading day: ${mapping.text("tradeDate")}"
        // Price lines are added only when present, so a market order shows neither limit nor
        // trigger.
        body.number("price")?.also { zh += "\n限价: ${plainDecimal(it)}"; en += "\nLimit price: ${plainDecimal(it)}" }
        body.number("stopPrice")?.also { zh += "\n触发价: ${plainDecimal(it)}"; en += "\nTrigger price: ${plainDecimal(it)}" }
        return DeskPrompt(
            "order", Bilingual("确认主力比较范围", "Confirm comparison scope"), Bilingual(zh.displayText(), en.displayText()),
            Bilingual("确认按此范围下单", "Confirm order with this scope"), warn,
        )
    }

    /**
     * Needs a selected group; its revision is sent as JSON null when missing, and the mode is
     * always live.
     */
    suspend fun authorize(confirmationName: String) {
        val group = this.group ?: throw InputProblem("请先选择跟单组。", "Select a copy group first.")
        call(EngineCommand.DeskAuthorize, buildJsonObject {
            put("groupId", group.text("id")); put("mode", "live")
            put("revision", group["revision"] ?: JsonNull)
            put("confirmationName", confirmationName)
        })
    }

    suspend fun stopPanel() {
        call(EngineCommand.DeskStop, buildJsonObject { put("groupId", groupId) })
    }

    private fun loadSymbolsOnce() {
        if (!symbolsLoaded) {
            symbolsLoaded = true
            // Normalizing before distinct merges spellings that normalize to the same symbol; 25
            // stored entries that reduce to 22 unique watchable ones keep the first 20.
            watch.setSymbols(store.load().map(TradingSymbols::normalize).filter(TradingSymbols::watchable).distinct().take(WatchlistModel.MaximumSymbols))
        }
    }

    private fun symbolsChanged() {
        aliasTargets.keys.retainAll(watch.symbols.toSet())
        try {
            store.save(watch.symbols)
        } catch (error: Exception) {
            notice = DeskNotice(
                Bilingual("自选品种未能保存：", "Could not save the watchlist: "),
                detail = error.message ?: "",
                tone = "warning",
            )
        }
        // Runs even when saving failed, so the visible context still matches the list in memory.
        refreshWatchContext()
    }

    fun removeWatchSelected() {
        if (watch.removeSelected()) {
            symbolsChanged()
            publish()
        }
    }

    fun filterWatch(value: String) {
        watch.filter(value)
    }

    suspend fun refreshWatch() {
        watchScope = ""
        refreshWatchContext()
        publish()
        val symbol = watch.state.value.selected
        // After publishing, a selected continuous symbol with no bound target gets a contract
        // chosen for it.
        if (TradingSymbols.continuous(symbol) && !aliasTargets.containsKey(symbol))
            selectWatchContract(symbol)
    }

    private fun rememberWatchContract(contract: JsonObject) {
        val symbol = TradingSymbols.normalize(contract.text("symbol"))
        if (!TradingSymbols.watchable(symbol)) return
        // New symbols are added only while fewer than 20 are watched, but selection happens
        // anyway.
        if (symbol !in watch.symbols && watch.symbols.size < WatchlistModel.MaximumSymbols && watch.addContract(contract)) symbolsChanged()
        watch.select(symbol)
    }

    /**
     * Ignores non-continuous aliases, an offline account and targets that aliasTarget rejects; an
     * empty target removes the binding.
     */
    private fun bindAlias(rawAlias: String, rawTarget: String) {
        val alias = TradingSymbols.normalize(rawAlias)
        val target = TradingSymbols.normalize(rawTarget)
        if (!TradingSymbols.continuous(alias)) return
        refreshWatchContext()
        if (!account(account).flag("online")) return
        if (target.isEmpty()) aliasTargets.remove(alias)
        else {
            if (!TradingSymbols.aliasTarget(alias, target)) return
            if (alias !in watch.symbols && watch.symbols.size < WatchlistModel.MaximumSymbols)
                if (watch.addContract(buildJsonObject { put("symbol", alias)
                        put("description", if (language == "en") "Volume-led continuous contract" else "成交量主力连续合约") })) symbolsChanged()
            // If the list was full and the alias was absent, no binding is stored.
            if (alias in watch.symbols) aliasTargets[alias] = target
        }
        watchScope = ""
        refreshWatchContext()
    }

    /*
     * Keeps the manual desk's watchlist quote subscription in step with the selected account, its
     * connection state and the watchlist symbols. refreshWatchContext builds a context key from the
     * account, its identity fingerprint and its online state, then a scope key from that context plus
     * the symbols, and acts only when one of these keys changes. On a scope change it drops the old
     * subscription in the background and clears quotes. If the account is online and at least one
     * exact symbol remains, it then launches a subscribe through call under a fresh id. Generation
     * counters let late results from a superseded scope be ignored or unsubscribed.
     */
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
                }.filter { TradingSymbols.exact(it) }.distinct().take(WatchlistModel.MaximumSymbols)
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
        val baseExact = resolved.filter { TradingSymbols.exact(it) }.distinct().take(WatchlistModel.MaximumSymbols)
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

    /*
     * Holds the state of one manual trading desk: the watchlist quote feed, a ticket draft, a chart
     * session, a single pending prompt and a set of running keyed actions. Watch packets enter through
     * receiveWatch, are checked against the current watch id and sequence, cached, fanned out to
     * watched aliases and then published. leave saves account, identity fingerprint, symbol and
     * timeframe and resets the desk; enter restores that target only if the same account is online
     * with the same fingerprint. close ends the desk for good, and later packets, actions and enters
     * are ignored.
     */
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
                    // twice: as B, and as a copy named A whose executionSymbol is B.
                    val alternates = aliasTargets.filterValues { it == quote.symbol }.keys.filter(watch.symbols::contains)
                    exact + alternates.map { quote.copy(symbol = it, executionSymbol = quote.symbol) }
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
                notice = errorNotice(error)
            } finally {
                // The key is freed and state published even when the action fails.
                busy -= key
                publish()
            }
        }
    }

    // Routes a chart or watchlist event frame to its receiver; other events are ignored.
    fun handle(packet: JsonObject) {
        when (text(packet, "event")) {
            "chart" -> receiveChart(packet)
            "watchlist" -> receiveWatch(packet)
        }
    }

    fun dispose() = close()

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
