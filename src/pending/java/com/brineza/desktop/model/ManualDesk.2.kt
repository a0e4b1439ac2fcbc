/*
 * ManualDesk keeps the state of a manual trading desk and republishes it as one immutable
 * DeskState after each change. observe takes in the latest engine snapshot, connection flag and
 * selected group, and the user actions selectAccount and editTicket change the account and ticket.
 * Every path ends in publish, which rebuilds the whole state from private fields that are only
 * meaningful together: snapshot, group, account, ticket, chart identity and main-contract binding.
 * Chart loading runs in the supplied tasks scope, and any failure there is shown as a notice
 * instead of being thrown.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The call function sends engine commands, tasks runs background work, and now is the clock that
 * binding expiry is checked against.
 */
class ManualDesk(
    private val call: suspend (EngineCommand, JsonObject) -> JsonElement,
    private val tasks: CoroutineScope,
    private val store: WatchSymbolStore = WatchSymbolStore.None,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // The chart session gets this desk's subscribeChart and idleChart functions as callbacks.
    val chart = ChartSession(::subscribeChart, ::idleChart)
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
    private val aliasTargets = mutableMapOf<String, String>()
    private val quotes = mutableMapOf<String, WatchQuote>()
    private val observed = mutableMapOf<String, Observed>()
    private var handlingProtection = false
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
        Random.nextBytes(16).joinToString("") { it.toString(16).padStart(2, '0') }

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
                continuousAlias = continuous,
                mainView = mainView,
                timeframe = timeframe,
                chartId = chartId,
                chartAccount = chartAccount,
                chartSymbol = chartSymbol,
                chartNotice = chartStatus,
                mainTarget =
                    MainTarget(
                        binding,
                        resolving,
                        mainState,
                        mainMessage,
                        mainCode,
                    ),
                mainReady = validTarget,
                notice = notice,
                busy = busy.toSet(),
                watchQuote = quote,
                watchFeedLive = quote != null &&
                    quote.state == "ready" &&
                    quote.mode != "None" &&
                    watchFeed in liveFeeds,
                protectionAuthorized =
                    panelAuthorized(
                        snapshot,
                        group,
                    ),
                closeInFlight =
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
        val shape = "$groupId#" + accounts.joinToString("|") { key ->
            val row = account(key)
            "$key:${row.text("identityFingerprint")}:${row.flag("online")}"
        }
        // The shape changes when an account goes offline or its fingerprint changes, so the
        // account is re-chosen in that case too. The current account is kept if it is still in the
        // group, otherwise the first account is used, or empty if the group has none.
        if (shape != identityShape) {
            identityShape = shape
            accountChanged(
                when {
                    account in accounts -> account
                    else -> accounts.firstOrNull().orEmpty()
                }
            )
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
    fun editTicket(change: TicketDraft.() -> TicketDraft) {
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

}
