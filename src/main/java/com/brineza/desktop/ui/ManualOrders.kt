/*
 * Turns desk and order data into display strings for the manual orders screen. Known state, source
 * and broker request codes map to bilingual labels through UiText.tr, and any other value falls
 * back to displayText. Order prices and desk notices are assembled from JSON row fields and
 * DeskNotice fields, and a private helper adds thousands separators to numbers.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.Bilingual
import com.brineza.desktop.model.ContractCatalog
import com.brineza.desktop.model.DeskNotice
import com.brineza.desktop.model.DeskPrompt
import com.brineza.desktop.model.DeskState
import com.brineza.desktop.model.InputProblem
import com.brineza.desktop.model.MainContractBinding
import com.brineza.desktop.model.MainContracts
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.TicketDraft
import com.brineza.desktop.model.WatchlistModel
import com.brineza.desktop.model.WatchlistState
import com.brineza.desktop.model.accountDisplay
import com.brineza.desktop.model.orderKey
import com.brineza.desktop.model.plainDecimal
import com.brineza.desktop.model.ticketTypes
import com.brineza.desktop.model.workingOrder
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlin.math.abs
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

val ManualStackWidth = 760.dp
val ManualWideMinimum = 660.dp

/**
 * Several codes share one label: "processing" and "sending" both show as processing, and "failed"
 * and "incomplete" both show as incomplete.
 */
fun deskState(value: String, text: UiText): String = when (value)
{
    "processing", "sending" -> text.tr("处理中", "Processing")
    "running" -> text.tr("执行中", "Running")
    "interrupted" -> text.tr("已中断，请核对", "Interrupted; review")
    "dry-run" -> text.tr("演练未发送", "Dry run; not sent")
    "confirmed" -> text.tr("已核实", "Confirmed")
    "held" -> text.tr("券商暂挂，入场激活后生效", "Held by the broker until the entry activates")
    "failed", "incomplete" -> text.tr("未完成，请核对", "Incomplete; review")
    "completed" -> text.tr("已确认全平", "Flat confirmed")
    "late-evidence" -> text.tr("已解除的请求出现后续回报", "Later evidence for a released request")
    "released" -> text.tr("已解除，未重发", "Released; not resent")
    "unknown" -> text.tr("结果未知", "Unknown outcome")
    "pending" -> text.tr("等待核实", "Awaiting evidence")
    "queued" -> text.tr("排队中", "Queued")
    "rejected" -> text.tr("已拒绝", "Rejected")
    "superseded" -> text.tr("已失效", "Superseded")
    "cancelled" -> text.tr("后续操作已停止", "Further work stopped")
    else -> displayText(value)
}

fun deskSource(value: String, text: UiText): String =
    when (value)
    {
        "panel" -> text.tr("手动", "Panel")
        "schedule" -> text.tr("定时", "Schedule")
        "pine" -> text.tr("Pine 策略", "Pine strategy")
        "relay" -> text.tr("组内复制", "Group copy")
        "relay-cleanup" -> text.tr("复制保护清理", "Copy-protection cleanup")
        "flatten" -> text.tr("组内全平", "Group flatten")
        "webhook" -> "Webhook"
        else -> displayText(value)
    }

/// Translate a known broker request name; any other value goes through displayText.
fun requestName(value: String, text: UiText): String =
    when (value)
    {
        "placeOrder" -> text.tr("下单", "Place order")
        "modifyOrder" -> text.tr("改单", "Modify")
        "cancelOrder" -> text.tr("撤单", "Cancel")
        "liquidatePosition" -> text.tr("平仓", "Flatten")
        "placeOSO" -> text.tr("入场及关联保护", "Entry with linked protection")
        "placeOCO" -> text.tr("二选一关联订单", "Linked OCO orders")
        else -> displayText(value)
    }

/**
 * Both prices present gives the limit, a slash, the translated stop word and the stop. With one
 * present only that one shows. Missing or non-numeric fields fall through to a dash.
 */
fun orderPrices(row: JsonObject, text: UiText): String
{
    val limit = (row["price"] as? JsonPrimitive)?.doubleOrNull
    val stop = (row["stopPrice"] as? JsonPrimitive)?.doubleOrNull
    return if (limit != null && stop != null) "${limit.plainDecimal()} / ${text.tr("触发", "stop")} ${stop.plainDecimal()}"
    else (limit ?: stop)?.plainDecimal() ?: "—"
}

fun deskNoticeText(notice: DeskNotice, text: UiText): String
{
    // The first non-empty field wins, in this order: outcome, translated text, code, then raw
    // detail. Detail joins differently in each branch: after " · " through reasonText, appended
    // raw, or passed into engineMessage.
    val message = when
    {
        notice.outcome.isNotEmpty() -> deskState(notice.outcome, text) +
            if (notice.detail.isNotEmpty()) " · ${reasonText(notice.detail, text)}" else ""
        notice.text != null -> text.tr(notice.text.zh, notice.text.en) + notice.detail
        notice.code.isNotEmpty() -> engineMessage(notice.code, notice.detail, text.language)
        else -> notice.detail
    }
    // The prefix is prepended even when the message is empty.
    return notice.prefix + message
}

/**
 * A position's signed net size as a side and a grouped count ("Long 2", "Short 1,200"), or with
 * signed set as a signed count ("+2", "-1,200"); a flat or missing size reads as flat.
 */
fun positionQuantity(position: JsonObject, text: UiText, signed: Boolean = false): String
{
    val net = (position["net"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
    return when
    {
        net == 0.0 -> text.tr("无持仓", "Flat")
        signed -> (if (net > 0) "+" else "") + grouped(net)
        else -> (if (net > 0) text.tr("多 ", "Long ") else text.tr("空 ", "Short ")) + grouped(abs(net))
    }
}

/** The display name of an account key in the engine state, or the key itself when it is unknown. */
fun accountName(state: JsonObject, key: String): String =
    state.rows("accounts").firstOrNull { it.text("key") == key }?.let(::accountDisplay) ?: key

/** An order's action as a side label; any other value goes through displayText. */
fun orderSide(value: String, text: UiText): String = when (value)
{
    "Buy" -> text.tr("买入", "Buy")
    "Sell" -> text.tr("卖出", "Sell")
    else -> displayText(value)
}

@JvmName("orderSideOf") fun String.orderSide(text: UiText): String = orderSide(this, text)

/** A ticket or order type as its label; any other value goes through displayText. */
fun orderType(value: String, text: UiText): String = when (value)
{
    "Market" -> text.tr("市价", "Market")
    "Limit" -> text.tr("限价", "Limit")
    "Stop" -> text.tr("止损", "Stop")
    "StopLimit" -> text.tr("止损限价", "Stop limit")
    "TrailingStop" -> text.tr("追踪止损", "Trailing stop")
    "TrailingStopLimit" -> text.tr("追踪止损限价", "Trailing stop limit")
    else -> displayText(value)
}

/** A broker order status as its label; any other value goes through displayText. */
fun orderStatus(value: String, text: UiText): String = when (value)
{
    "Working" -> text.tr("工作中", "Working")
    "Filled" -> text.tr("已成交", "Filled")
    "Canceled" -> text.tr("已撤销", "Canceled")
    "Rejected" -> text.tr("已拒绝", "Rejected")
    "Expired" -> text.tr("已过期", "Expired")
    "Completed" -> text.tr("已完成", "Completed")
    else -> displayText(value)
}

/*
 * The manual orders page: the group's action row, the desk notice, then the chart with its dock
 * beside (or above) the watchlist and ticket, laid out by manualOrdersPageContent from the space
 * available, and the dialogs for picking a contract, enabling the panel and answering the desk's
 * prompts. Its data comes from three ManualDesk flows (desk state, watchlist state and the
 * pending prompt), collected as Compose state, and from the engine snapshot passed in as state.
 * Remembered holders (dockTab, dockExpanded, dockTouched, sideTab, picker, authorizing) connect
 * the panels to the dialogs: a panel sets picker or authorizing, and the matching dialog stays
 * open until the value is cleared. Commands go out through run, which returns nothing, or through
 * the suspending invoke, which returns the reply.
 */
/**
 * Declared on ColumnScope so the desk area can use Modifier.weight(1f) and fill the height left
 * below the action row and the notice.
 */
@Composable
internal fun ColumnScope.ManualOrdersPage(
    state: JsonObject,
    desk: ManualDesk,
    groupId: String,
    query: String,
    text: UiText,
    connected: Boolean,
    dark: Boolean,
    run: (EngineCommand, JsonObject) -> Unit,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement?,
    open: (SetupDialog) -> Unit,
    services: DesktopServices,
    request: NavigationRequest?,
    selectGroup: (String) -> Unit,
) {
    // Collecting these flows makes the page recompose whenever the desk, the watchlist or the
    // pending prompt changes.
    val deskState = desk.state.collectAsState()
    val watchState = desk.watch.state.collectAsState()
    val prompt = desk.prompt.collectAsState()
    // Null when groupId matches no row in groups; the enable button is then disabled.
    val group = state.rows("groups").firstOrNull { it.text("id") == groupId }
    val dockTab = remember { mutableStateOf(DeskTab.Orders) }
    val dockExpanded = remember { mutableStateOf(true) }
    // Set once the dock has been chosen or toggled explicitly, by the user or by a navigation
    // request, so the page height no longer decides it.
    val dockTouched = remember { mutableStateOf(false) }
    // Chooses the panel shown in the short side column: 0 shows the watchlist and 1 the ticket.
    val sideTab = remember { mutableStateOf(1) }
    val picker = remember { mutableStateOf<Pair<Boolean, Pair<String, String>>?>(null) }
    // Holds the group row being enabled; a non-null value shows the enable dialog below.
    val authorizing = remember { mutableStateOf<JsonObject?>(null) }
    // Keyed on the request serial, so a repeated request for the same target applies the tab
    // again. Only requests for the Manual page whose tab names a DeskTab entry open that tab.
    LaunchedEffect(request?.serial) {
        val target = request?.target ?: return@LaunchedEffect
        if (target.page != "Manual") return@LaunchedEffect
        DeskTab.entries.firstOrNull { it.name == target.tab }?.let {
            writeDockTab(dockTab, it); writeDockExpanded(dockExpanded, true); writeDockTouched(dockTouched, true)
        }
    }
    val frozen = state.flag("frozen")
    val selectedRow = desk.selectedOrderRow
    val working = workingOrder(selectedRow)
    val wpf = LocalWpf.current
    // The pieces below expect a reply for every call; a call that brings none back gives JSON
    // null, which they refuse as they would any other malformed reply.
    val send: suspend (EngineCommand, JsonObject) -> JsonElement = remember(invoke) { { command, payload -> invoke(command, payload) ?: JsonNull } }
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
        Actions(state, groupId, selectGroup, text, group, desk, open, connected, frozen, deskState, authorizing)
    }
    // Notices with tone error or warning use the Error colour, all others use Primary, and the
    // text is capped at three lines.
    readDeskState(deskState).notice?.let {
        WText(deskNoticeText(it, text), 12, if (it.tone == "error" || it.tone == "warning") "Error" else "Primary", modifier = Modifier.padding(bottom = 6.dp).testTag("manual-notice"), maxLines = 3)
    }
    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
        manualOrdersPageContent(
            dockTouched, dockExpanded, desk, text, connected, dark, run, wpf, deskState, picker, state, groupId, query,
            services, group, send, open, dockTab, selectedRow, working, sideTab, frozen, watchState,
        )
    }
    // Emergency stop shared by the dialogs below: disarms everything that is armed.
    val stopAll: suspend () -> Unit = { invoke(EngineCommand.GroupDisarmAll, emptyPayload) }
    // The picker holds the account and its identity fingerprint captured when it opened, and
    // pickContract checks both again. A pick made for orders rather than the watchlist switches
    // the short side column to the ticket.
    readPicker(picker)?.let { (forWatchlist, captured) ->
        val (account, fingerprint) = captured
        ContractPickerDialog(
            account, desk.accountName(account), forWatchlist, send, text, connected, stopAll, { writePicker(picker, null) },
        ) { contract ->
            desk.pickContract(contract, forWatchlist, account, fingerprint)
            if (!forWatchlist) writeSideTab(sideTab, 1)
        }
    }
    // The user types the exact group name before the panel is enabled for that group.
    readAuthorizing(authorizing)?.let { row ->
        key(row) {
            val name = row.text("name")
            var typed by remember { mutableStateOf("") }
            FormDialog(
                text.tr("启用手动下单面板", "Enable the manual order panel"), text, text.tr("启用面板", "Enable panel"),
                typed == name, connected, { writeAuthorizing(authorizing, null) }, { desk.authorize(typed) }, stopAll,
                icon = "shield",
            ) { enabled ->
                WText(
                    text.tr("该面板可向「$name」组内参与账户发送真实订单。输入完整组名：", "This panel may send real orders to the participating accounts of \"$name\". Type the exact group name:"),
                    13, "OnSurfaceVariant", modifier = Modifier.padding(bottom = 12.dp),
                )
                TextInput(text.tr("组名", "Group name"), typed, "manual-authorize-name", enabled, focus = rememberInitialFocus()) { typed = it }
            }
        }
    }
    // A prompt the desk is waiting on: confirming answers true, and closing the dialog any other
    // way answers false.
    readPrompt(prompt)?.let { p ->
        key(p) {
            FormDialog(
                text.tr(p.title.zh, p.title.en), text, text.tr(p.accept.zh, p.accept.en), true, connected,
                { desk.answer(p, false) }, { desk.answer(p, true) }, stopAll, icon = "alert", width = 720.dp, height = 500.dp,
            ) {
                PromptBody(p, text)
            }
        }
    }
}

/*
 * Builds the manual orders page's action row and the small helpers that feed its order and
 * position lists. The row holds a group selector, enable and stop panel buttons gated by
 * connection, freeze and desk state, and a help dialog. The remaining functions turn order and
 * position JSON objects into display text. The handlers pass desk work to desk.run under a short
 * label and move the dock or side tab through shared MutableState.
 */
// Group selector and panel authorization actions shown above the manual orders page.
@Composable
private fun FlowRowScope.Actions(
    state: JsonObject,
    groupId: String,
    selectGroup: (String) -> Unit,
    tr: UiText,
    group: JsonObject?,
    desk: ManualDesk,
    onHelp: (SetupDialog.Help) -> Unit,
    connected: Boolean,
    frozen: Boolean,
    deskState: State<DeskState>,
    authorizing: MutableState<JsonObject?>
) {
    GroupSelector(
        state = state,
        groupId = groupId,
        onGroupId = selectGroup,
        uiText = tr,
        modifier = Modifier
            .width(IntrinsicSize.Max).padding(end = 4.dp, bottom = 8.dp),
        testTag = "manual-group"
    )

    // Enabling also requires a selected group and no flattening in progress, so the button stays
    // disabled while group is null.
    WButton(
        tr.tr("启用面板", "Enable panel"), { writeAuthorizing(authorizing, group) }, Modifier.padding(bottom = 8.dp),
        WStyle.Tonal, "unlock",
        isEnabled(connected, frozen, deskState, "authorize") &&
            group != null && !deskState.value.flattening,
        "manual-authorize",
    )
    // Stop is only enabled while the desk state reports the panel as authorized.
    WButton(
        tr.tr("停止面板", "Stop panel"), { desk.run("revoke") { stopPanelAction(desk) } }, Modifier.padding(bottom = 8.dp),
        WStyle.Text, "stop",
        isEnabled(connected, frozen, deskState, "revoke") &&
            deskState.value.authorized,
        "manual-revoke",
    )
    HelpAction(
        SetupDialog.Help(
            "手动下单说明",
            "About manual orders",
            "面板按跟单组授权：启用后可向该组的主账户和已启用跟随账户下单、改单、撤单。修改组配置、退出程序或全部停止都会使授权失效。每个请求先核对账户、合约、价格与数量再发送；结果未知的请求不会重发。",
            "The panel is authorized per copy group: once enabled it can place, modify and cancel orders on that group's leader and enabled followers. Configuration changes, closing the app or Stop all revoke the authorization. Every request is checked for account, contract, price and quantity before it is sent; unknown outcomes are never resent."
        ),
        tr,
        onHelp
    )
}

// The copy groups of the state by name; picking one hands its id on.
@Composable
private fun GroupSelector(state: JsonObject, groupId: String, onGroupId: (String) -> Unit, uiText: UiText, modifier: Modifier, testTag: String) {
    WCombo(
        groupId, state.rows("groups").map { Choice(it.text("id"), it.text("name")) }, onGroupId, modifier,
        tag = testTag, label = uiText.tr("跟单组", "Copy group"), minWidth = 190.dp,
    )
}

// An icon button that opens the given help text.
@Composable
private fun HelpAction(help: SetupDialog.Help, tr: UiText, onHelp: (SetupDialog.Help) -> Unit) {
    WButton(tr.tr(help.zh, help.en), { onHelp(help) }, Modifier.padding(bottom = 8.dp), WStyle.Icon, "help", tag = "manual-help")
}

// Dock tabs are identified by their enum name.
private fun selectDockTab(dockTab: MutableState<DeskTab>, it: String) {
    // valueOf throws IllegalArgumentException when the text matches no DeskTab constant.
    dockTab.value = DeskTab.valueOf(it)
}

/**
 * Builds two lines: with symbol "ES" and id "42", the result is "ES " plus the side label, then
 * "#42 " plus the type label.
 */
private fun orderTitle(tr: UiText, it: JsonObject): String =
    it.text("symbol") + " " +
        orderSide(it.text("action"), tr) + "\n#" +
        it.text("id") + " " +
        orderType(it.text("orderType"), tr)

// Orders of an offline account are shown from the cache.
private fun orderStatusLabel(online: Boolean, tr: UiText, it: JsonObject): String =
    if (online) orderStatus(it.text("status"), tr)
    else tr.tr("缓存", "Cached")

/**
 * Joins the raw text fields, so filled "2" and quantity "5" give "2 / 5".
 */
private fun orderFill(it: JsonObject): String =
    it.text("filled") + " / " + it.text("quantity")

private fun orderPriceLabel(tr: UiText, it: JsonObject): String =
    orderPrices(it, tr)

/**
 * The switch to side tab 1 sits inside the block given to desk.run, so it only happens when that
 * block runs.
 */
private fun loadOrder(desk: ManualDesk, sideTab: MutableState<Int>, it: String) {
    desk.run("load") {
        loadOrderAndShowTab(desk, sideTab)
    }
}

private fun orderSymbol(it: JsonObject): String =
    it.text("symbol")

/**
 * Position selections are accepted and discarded.
 */
private fun ignorePositionSelection(it: String) {
}

private fun positionSymbol(it: JsonObject): String =
    it.text("symbol")

private fun positionQuantityLabel(tr: UiText, it: JsonObject): String =
    positionQuantity(it, tr)

/**
 * The label depends only on the online argument; the position object is not read.
 */
private fun positionSyncLabel(online: Boolean, tr: UiText, it: JsonObject): String =
    if (online) tr.tr("已同步", "Synced")
    else tr.tr("缓存 · 账户离线", "Cached · account offline")

/**
 * Switches to side tab 1 inside the desk.run block, after the symbol's contract is selected.
 */
private fun showPositionChart(desk: ManualDesk, sideTab: MutableState<Int>, symbol: String) {
    desk.run("position-chart") {
        selectWatchContractAndShowTab(desk, symbol, sideTab)
    }
}

// Side tabs are identified by their index as text.
private fun selectSideTab(sideTab: MutableState<Int>, it: String) {
    // toInt throws NumberFormatException for text that is not an integer.
    sideTab.value = it.toInt()
}

/*
 * Renders a desk prompt's body and wraps the manual orders page's Compose state holders in small
 * read and write helpers. Text is localized by passing both variants to text.tr. isEnabled gates
 * an action on the connection, the freeze flag and the desk's busy set. openPicker either stores
 * the picker state or raises an InputProblem through desk.run.
 */
// Prompt body: an optional warning line above the prompt text.
@Composable
private fun PromptBody(prompt: DeskPrompt, text: UiText) {
    // The warning line appears only when the prompt has one, in error tone, bolder and slightly
    // smaller than the body.
    prompt.warning?.let { warning ->
        WText(text.tr(warning.zh, warning.en), 13, "Error", true,
            modifier = Modifier.padding(bottom = 8.dp).testTag("prompt-warning"))
    }
    // The body is always rendered, whether or not a warning was shown above it.
    WText(text.tr(prompt.body.zh, prompt.body.en), size = 14, lineHeight = 23.sp, modifier = Modifier.testTag("prompt-body"))
}

// Readers and writers for the manual orders page state.
private fun readDeskState(deskState: State<DeskState>): DeskState = deskState.value
private fun readWatchState(watchState: State<WatchlistState>): WatchlistState = watchState.value
private fun readPrompt(prompt: State<DeskPrompt?>): DeskPrompt? = prompt.value
private fun readDockTab(dockTab: MutableState<DeskTab>): DeskTab = dockTab.value
private fun writeDockTab(dockTab: MutableState<DeskTab>, value: DeskTab) { dockTab.value = value }
private fun readDockExpanded(dockExpanded: MutableState<Boolean>): Boolean = dockExpanded.value
private fun writeDockExpanded(dockExpanded: MutableState<Boolean>, value: Boolean) { dockExpanded.value = value }
private fun readDockTouched(dockTouched: MutableState<Boolean>): Boolean = dockTouched.value
private fun writeDockTouched(dockTouched: MutableState<Boolean>, value: Boolean) { dockTouched.value = value }
private fun readSideTab(sideTab: MutableState<Int>): Int = sideTab.value
private fun writeSideTab(sideTab: MutableState<Int>, value: Int) { sideTab.value = value }
/**
 * A non-null picker value pairs a watchlist flag with the string pair returned by
 * desk.pickerAccount.
 */
private fun readPicker(picker: MutableState<Pair<Boolean, Pair<String, String>>?>): Pair<Boolean, Pair<String, String>>? = picker.value
private fun writePicker(picker: MutableState<Pair<Boolean, Pair<String, String>>?>, value: Pair<Boolean, Pair<String, String>>?) { picker.value = value }
private fun readAuthorizing(authorizing: MutableState<JsonObject?>): JsonObject? = authorizing.value
private fun writeAuthorizing(authorizing: MutableState<JsonObject?>, value: JsonObject?) { authorizing.value = value }
/**
 * An action is enabled only when connected, not frozen, and its key is absent from busy; for
 * example, connected, unfrozen, with busy holding "buy", gives false for "buy".
 */
private fun isEnabled(connected: Boolean, frozen: Boolean, deskState: State<DeskState>, key: String): Boolean =
    connected && !frozen && key !in readDeskState(deskState).busy

// Opens the account picker, or reports an input problem when no connected account is available.
private fun openPicker(desk: ManualDesk, picker: MutableState<Pair<Boolean, Pair<String, String>>?>, forWatchlist: Boolean) {
    val captured = desk.pickerAccount()
    if (captured == null) {
        // The problem is thrown inside the block handed to desk.run under the "picker" key, not
        // directly to this function's caller.
        desk.run("picker") {
            throw InputProblem("\u8bf7\u5148\u9009\u62e9\u5df2\u8fde\u63a5\u7684\u8d26\u6237\u3002", "Select a connected account first.")
        }
    } else {
        // For example, opening from the watchlist writes true paired with the captured account
        // pair.
        writePicker(picker, forWatchlist to captured)
    }
}

/*
 * Lays out the manual orders page inside a size-aware box, choosing between a stacked column and a
 * side-by-side row from the available width and height. The same Center and side panels appear in
 * both arrangements with the same state objects, so switching layout on resize keeps their state.
 * The page height also decides whether the dock starts expanded.
 */
/**
 * Only the modifier passed to Center and ManualOrdersSide differs between the two branches; every
 * other argument is forwarded unchanged.
 */
@Composable
private fun BoxWithConstraintsScope.manualOrdersPageContent(
    dockTouched: MutableState<Boolean>,
    dockExpanded: MutableState<Boolean>,
    desk: ManualDesk,
    text: UiText,
    connected: Boolean,
    dark: Boolean,
    run: (EngineCommand, JsonObject) -> Unit,
    wpf: WpfTheme,
    deskState: State<DeskState>,
    picker: MutableState<Pair<Boolean, Pair<String, String>>?>,
    state: JsonObject,
    groupId: String,
    query: String,
    services: DesktopServices,
    group: JsonObject?,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    open: (SetupDialog) -> Unit,
    dockTab: MutableState<DeskTab>,
    selectedRow: JsonObject?,
    working: Boolean,
    sideTab: MutableState<Int>,
    frozen: Boolean,
    watchState: State<WatchlistState>,
) {
    // Narrow windows stack the center above the side panel; wider ones lay them out in a row.
    val stacked = maxWidth < ManualStackWidth
    // Only the row layout can be short: once stacked, shortSide is always false, whatever the
    // height.
    val shortSide = !stacked && maxHeight < 610.dp
    val roomy = maxHeight >= 520.dp || stacked
    // Runs on first composition and again whenever roomy flips. For example, a 500dp-tall row
    // layout collapses the dock. Once dockTouched is true, the user's own choice is never
    // overridden.
    LaunchedEffect(roomy) {
        expandDockIfUntouched(roomy, dockTouched, dockExpanded)
    }
    if (stacked) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The weights split the column height 640:760, so Center gets about 46% and Side about
            // 54%.
            Center(desk, text, connected, dark, run, wpf, deskState, { openPicker(desk, picker, it) }, dockExpanded, dockTouched, state, groupId, query, services, group, invoke, open, dockTab, selectedRow, working, sideTab, { isEnabled(connected, frozen, deskState, it) }, Modifier.fillMaxWidth().weight(640f))
            ManualOrdersSide(shortSide, text, desk, connected, state, sideTab, watchState, picker, deskState, wpf, Modifier.fillMaxWidth().weight(760f))
        }
    } else {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // Center takes all width left after the 8dp divider and the 360dp side panel, but
            // never less than 280dp.
            Center(desk, text, connected, dark, run, wpf, deskState, { openPicker(desk, picker, it) }, dockExpanded, dockTouched, state, groupId, query, services, group, invoke, open, dockTab, selectedRow, working, sideTab, { isEnabled(connected, frozen, deskState, it) }, Modifier.weight(1f).widthIn(min = 280.dp).fillMaxHeight())
            Box(
                Modifier.width(8.dp).fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                // A 6dp bar centred in the 8dp slot leaves 1dp of space on each side.
                Box(Modifier.width(6.dp).fillMaxHeight().background(wpf.c("OutlineVariant")))
            }
            ManualOrdersSide(shortSide, text, desk, connected, state, sideTab, watchState, picker, deskState, wpf, Modifier.width(360.dp).fillMaxHeight())
        }
    }
}

/*
 * Renders the manual-orders desk: a chart toolbar, the trading chart, and a collapsible dock below
 * it with tabs for orders, positions, flatten settings and request history. Center reads DeskState through a State holder and changes dock-open, dock-touched,
 * dock-tab and side-tab values through MutableState holders passed in by the caller, so those
 * choices live outside this composable and survive recomposition. User actions go either to
 * ManualDesk methods or to the run callback with an EngineCommand. The tables read JSON rows from
 * the state object through the text, rows and flag helpers.
 */
/** Chart area of the manual orders page with the collapsible orders/positions dock below it. */
@Composable
private fun Center(
    desk: ManualDesk,
    text: UiText,
    connected: Boolean,
    dark: Boolean,
    run: (EngineCommand, JsonObject) -> Unit,
    wpf: WpfTheme,
    deskStateHolder: State<DeskState>,
    openPicker: (Boolean) -> Unit,
    dockExpandedHolder: MutableState<Boolean>,
    dockTouchedHolder: MutableState<Boolean>,
    state: JsonObject,
    groupId: String,
    query: String,
    services: DesktopServices,
    group: JsonObject?,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    open: (SetupDialog) -> Unit,
    dockTabHolder: MutableState<DeskTab>,
    selectedRow: JsonObject?,
    working: Boolean,
    sideTabHolder: MutableState<Int>,
    enabled: (String) -> Boolean,
    modifier: Modifier
) {
    // These delegates read and write through the caller's holders, so assigning dockExpanded or
    // dockTouched below updates state the caller owns.
    val deskState by deskStateHolder
    var dockExpanded by dockExpandedHolder
    var dockTouched by dockTouchedHolder
    val dockTab by dockTabHolder

    Column(modifier) {
        // The picker lambda is remembered per desk, so recomposition passes the same instance and
        // opens the picker with false.
        ChartToolbar(deskState, desk, text, connected, remember(desk) { { openPicker(false) } })
        // Shows the chart notice when DeskState has one, otherwise a hint to choose an account and
        // then a contract.
        WText(
            deskState.chartStatus?.let { deskNoticeText(it, text) }
                ?: text.tr("选择账户，再从合约列表中选择。", "Choose an account, then select a contract from the list."),
            11, "OnSurfaceVariant", false, Modifier.padding(bottom = 4.dp).testTag("manual-chart-status"),
            2
        )
        // The chart gets the desk's gesture handler and a callback that sends GroupDisarmAll with
        // an empty payload; it takes the spare height but never less than 300dp.
        TradingChartView(
            desk.chart, text, dark,
            remember(desk) { desk::gesture },
            remember(run) { { run(EngineCommand.GroupDisarmAll, emptyPayload) } },
            Modifier.weight(1f).fillMaxWidth().heightIn(min = 300.dp)
        )
        // A 4dp divider between the chart and the dock.
        Box(Modifier.fillMaxWidth().height(4.dp).background(wpf.c("OutlineVariant")))
        // The label and chevron both follow dockExpanded, so the button always names the action
        // the next click will take.
        WButton(
            if (dockExpanded) text.tr("收起订单与持仓", "Collapse orders & positions")
            else text.tr("展开订单与持仓", "Show orders & positions"),
            remember {
                {
                    // Flips the dock and records in dockTouched that the user toggled it by hand.
                    dockExpanded = !dockExpanded
                    dockTouched = true
                }
            },
            Modifier.padding(top = 4.dp), WStyle.Text,
            if (dockExpanded) "chevron-down" else "chevron-up",
            true, "manual-dock-toggle",
            contentPadding = PaddingValues(8.dp, 3.dp), height = 28.dp, minWidth = 0.dp
        )
        // The dock content is composed only while expanded, in a fixed 240dp area.
        if (dockExpanded) {
            Column(Modifier.fillMaxWidth().height(240.dp)) {
                // Only the Orders tab shows a count, taken from the size of deskOrders for the
                // current state.
                WTabs(
                    DeskTab.entries.map { tab ->
                        tab.name to if (tab == DeskTab.Orders) {
                            text.tr(
                                "订单 (${deskOrders(state, deskState).size})",
                                "Orders (${deskOrders(state, deskState).size})"
                            )
                        } else {
                            text.tr(tab.zh, tab.en)
                        }
                    },
                    dockTab.name,
                    remember { { key: String -> selectDockTab(dockTabHolder, key) } },
                    tag = "manual-tab"
                )
                Spacer(Modifier.height(14.dp))
                // The account is matched against the ticket's account key, not the toolbar's
                // selected account, and a miss falls back to an empty payload, giving an empty
                // positions table.
                val account = rows(state, "accounts").firstOrNull {
                    text(it, "key") == deskState.ticket.account
                } ?: emptyPayload
                // Orders and positions count as synchronized only when the app is connected and
                // the account row's "online" flag is set.
                val online = connected && flag(account, "online")
                when (dockTab) {
                    DeskTab.Orders -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Enabled only while a row is selected.
                            WButton(
                                text.tr("编辑选中订单", "Edit selected"),
                                remember(desk) {
                                    {
                                        // Loads the selected order inside desk.run tagged "load",
                                        // then switches the side panel to tab 1 so the loaded
                                        // order is shown in the ticket.
                                        desk.run("load") {
                                            loadOrderAndShowTab(desk, sideTabHolder)
                                        }
                                    }
                                },
                                Modifier.padding(bottom = 4.dp), WStyle.Text, "edit", selectedRow != null,
                                "manual-load", fontSize = 11, contentPadding = PaddingValues(8.dp, 2.dp), height = 28.dp, minWidth = 0.dp
                            )
                            // Cancel needs all three: the "cancel" action enabled, an authorized
                            // desk and working set to true.
                            WButton(
                                text.tr("撤销选中订单", "Cancel selected"),
                                remember(desk) { { desk.run("cancel") { submitCancel(desk) } } },
                                Modifier.padding(bottom = 4.dp), WStyle.Text, "close",
                                enabled("cancel") && deskState.authorized && working,
                                "manual-cancel", fontSize = 11, contentPadding = PaddingValues(8.dp, 2.dp), height = 28.dp, minWidth = 0.dp
                            )
                        }
                        // Order rows are keyed by orderKey ("account|id"), the key the desk selects
                        // by, highlighted from deskState.selectedOrder, and keep the first column
                        // frozen while scrolling sideways.
                        DataTable(
                            deskOrders(state, deskState),
                            orderKeySelector,
                            deskState.selectedOrder,
                            remember(desk) { desk::selectOrder },
                            listOf(
                                TableColumn(
                                    text.tr("订单", "Order"), 170,
                                    value = remember(text) {
                                        { row: JsonObject -> orderTitle(text, row) }
                                    }
                                ),
                                TableColumn(
                                    text.tr("状态", "State"), 92, color = CellColor.Status,
                                    value = remember(online, text) { { row: JsonObject -> orderStatusLabel(online, text, row) } }
                                ),
                                TableColumn(
                                    text.tr("成交 / 数量", "Filled / qty"), 100,
                                    value = remember {
                                        { row: JsonObject -> orderFill(row) }
                                    }
                                ),
                                TableColumn(
                                    text.tr("价格", "Prices"), 130,
                                    value = remember(text) { { row: JsonObject -> orderPriceLabel(text, row) } }
                                )
                            ),
                            "", "manual-orders",
                            frozen = 1,
                            rowSize = TableRows.Dock,
                            // Opening a row (which first selects it) loads it into the ticket and
                            // switches the side panel to tab 1, like Edit.
                            onOpen = remember(desk) {
                                { id: String -> loadOrder(desk, sideTabHolder, id) }
                            },
                            modifier = Modifier.weight(1f).fillMaxWidth()
                        )
                    }
                    DeskTab.Positions -> {
                        WText(
                            "${desk.accountName(deskState.ticket.account)} · " + if (online) {
                                text.tr("券商持仓已同步", "Broker positions synchronized")
                            } else {
                                text.tr("账户未同步，所示持仓仅为缓存", "Account not synchronized; displayed positions are cached")
                            },
                            11, "OnSurfaceVariant", false, Modifier
                        )
                        // Positions are keyed by symbol, with an empty selection and a no-op
                        // select, so no row is highlighted; the State column tells synced from
                        // cached.
                        DataTable(
                            rows(account, "positions"),
                            remember { { row: JsonObject -> positionSymbol(row) } },
                            "",
                            remember { { id: String -> ignorePositionSelection(id) } },
                            listOf(
                                TableColumn(
                                    text.tr("合约", "Contract"), 140,
                                    value = remember { { row: JsonObject -> positionSymbol(row) } }
                                ),
                                TableColumn(
                                    text.tr("净持仓", "Net position"), 110,
                                    value = remember(text) { { row: JsonObject -> positionQuantityLabel(text, row) } }
                                ),
                                TableColumn(
                                    text.tr("状态", "State"), 150, color = CellColor.Status,
                                    value = remember(online, text) {
                                        { row: JsonObject -> positionSyncLabel(online, text, row) }
                                    }
                                )
                            ),
                            "", "manual-positions",
                            rowSize = TableRows.Dock,
                            onOpen = remember(desk) {
                                { symbol: String ->
                                    // Opening a position selects its contract on the desk and
                                    // switches the side panel to tab 1.
                                    showPositionChart(desk, sideTabHolder, symbol)
                                }
                            },
                            modifier = Modifier.weight(1f).fillMaxWidth()
                        )
                    }
                    DeskTab.Requests -> RequestHistoryPanel(state, groupId, query, text, connected, run, services)
                    DeskTab.Flatten -> FlattenPanel(state, group ?: emptyPayload, text, connected && group != null, invoke, run, open, services)
                }
            }
        }
    }
}

/*
 * Renders the manual-desk chart toolbar in a wrapping row. It holds an instrument box with a
 * contract picker, a period combo, an optional view combo and a reload button. Every value is read
 * from DeskState, and every change goes back through ManualDesk, so the composable keeps no state
 * of its own. The caller's choose callback is shared by the picker button and the F4 and Enter
 * keys. The view change and the chart reload both go through controller.run with a string key.
 */
/**
 * connected is passed to both the picker button and the reload button, so both follow the
 * connection state.
 */
@Suppress("LongParameterList")
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChartToolbar(
    desk: DeskState,
    controller: ManualDesk,
    text: UiText,
    connected: Boolean,
    choose: () -> Unit,
) {
    // FlowRow moves the controls onto a new line when the window is too narrow to fit them side by
    // side.
    FlowRow {
        // The key handler sits on the whole instrument row, so F4 works whether focus is in the
        // text box or on the button.
        Row(
            Modifier
                .width(180.dp)
                .padding(bottom = 8.dp)
                // F4 or Enter opens the contract picker from the instrument box; the key event is
                // consumed, so the child controls never receive it.
                .onPreviewKeyEvent(ChartToolbarChooseKeyFilter(choose)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The change handler is empty, so the box always shows desk.instrumentLabel, and text
            // typed into it is not stored. The weight sits on a Box around it, since the tooltip
            // would keep a weight given to the box itself from reaching this Row.
            Box(Modifier.weight(1f)) {
                WTextBox(
                    displayText(desk.instrumentLabel),
                    {},
                    Modifier.fillMaxWidth(),
                    tag = "manual-instrument",
                    tooltip = text.tr("所选图表标的，按 F4 选择", "Selected chart instrument; press F4 to choose"),
                )
            }
            WButton(
                text.tr("选择合约", "Choose contract"),
                choose,
                Modifier.padding(start = 4.dp).width(32.dp),
                WStyle.Icon,
                "search",
                connected,
                "manual-choose",
                contentPadding = PaddingValues(6.dp),
                minWidth = 30.dp,
            )
        }
        // Each choice maps a stored value to its label. For example, picking "1h" passes "60" to
        // setTimeframe.
        WCombo(
            desk.timeframe,
            listOf(
                Choice("1", "1m"),
                Choice("5", "5m"),
                Choice("15", "15m"),
                Choice("60", "1h"),
                Choice("1D", "1D"),
            ),
            { controller.setTimeframe(it) },
            Modifier.width(IntrinsicSize.Max).padding(bottom = 8.dp),
            tag = "manual-timeframe",
            label = text.tr("周期", "Period"),
            minWidth = 80.dp,
        )
        // The view combo appears only when desk.continuous has entries.
        if (desk.continuous.isNotEmpty()) {
            WCombo(
                desk.mainView,
                listOf(
                    Choice("trade", text.tr("主力交易", "Trade main")),
                    Choice("history", text.tr("连续历史", "Continuous history")),
                ),
                { controller.run("view") { switchChartView(controller, it) } },
                Modifier.width(132.dp).padding(bottom = 8.dp),
                tag = "manual-view",
                label = text.tr("视图", "View"),
                minWidth = 0.dp,
            )
        }
        // The button's flag is true only when connected, an instrument is set, and "chart-load" is
        // absent from desk.busy. That is the same key that is passed to controller.run.
        WButton(
            text.tr("刷新", "Reload"),
            { controller.run("chart-load") { loadChartAction(controller) } },
            Modifier.padding(bottom = 8.dp),
            WStyle.Text,
            "refresh",
            connected && "chart-load" !in desk.busy && desk.instrument.isNotEmpty(),
            "manual-chart-load",
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 5.dp),
            minWidth = 60.dp,
        )
    }
}

/*
 * Builds the side column of the manual order screen from a watchlist and an order ticket. When
 * shortSide is true, the two share one slot behind tabs whose selected index lives in sideTab;
 * otherwise both are stacked with a divider between them. The watchlist callback passes the shared
 * picker state to openPicker.
 */
@Composable
private fun ManualOrdersSide(
    shortSide: Boolean,
    text: UiText,
    desk: ManualDesk,
    connected: Boolean,
    state: JsonObject,
    sideTab: MutableState<Int>,
    watchState: State<WatchlistState>,
    picker: MutableState<Pair<Boolean, Pair<String, String>>?>,
    deskState: State<DeskState>,
    wpf: WpfTheme,
    modifier: Modifier
) {
    Column(modifier = modifier) {
        if (shortSide) {
            // the side stack tabs Watchlist | Trade
            val sideTabs = listOf("0" to text.tr("品种表", "Watchlist"), "1" to text.tr("交易", "Trade"))
            // Tab keys are the strings "0" and "1", so the Int state is turned into a string to
            // mark the selection and parsed back on click.
            WTabs(sideTabs, sideTab.value.toString(), { selectSideTab(sideTab, it) }, tag = "manual-side")
            Spacer(Modifier.height(14.dp))
            // Any index other than 0 shows the ticket.
            if (sideTab.value == 0) {
                // Inside the Column, weight(1f) gives the panel all height left after the tabs and
                // the 14dp spacer.
                WatchlistPanel(desk, watchState.value, text, connected, Modifier.weight(1f)) { openPicker(desk, picker, true) }
            } else {
                TicketPanel(desk, deskState.value, state, text, connected, Modifier.weight(1f))
            }
        } else {
            // tall layout: watchlist on top (240dp), 8dp splitter, order form fills rest
            WatchlistPanel(desk, watchState.value, text, connected, Modifier.height(240.dp)) { openPicker(desk, picker, true) }
            // A 6dp bar centered in an 8dp box leaves 1dp of space above and below it.
            Box(Modifier.fillMaxWidth().height(8.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.fillMaxWidth().height(6.dp).background(wpf.c("OutlineVariant")))
            }
            TicketPanel(desk, deskState.value, state, text, connected, Modifier.weight(1f))
        }
    }
}

/*
 * Renders the manual order desk's ticket panel, plus a caption that reports how a continuous
 * instrument was mapped to its tradable main contract. Both composables read a DeskState snapshot
 * and the raw JsonObject state, take colours from LocalWpf, and pick Chinese or English strings
 * through UiText.tr. The ManualDesk controller holds the mutable pieces (the selected order row)
 * and every action a button fires; the confirmations it asks for show as the page's prompt
 * dialog.
 */
// Orders that belong to the desk's group and the ticket's account.
private fun deskOrders(state: JsonObject, desk: DeskState) = rows(obj(state, "desk"), "orders").filter {
    // Both tests must pass, so an order from the desk's group placed under a different account is
    // dropped; the rows keep their original order.
    it.text("groupId") == desk.groupId && it.text("account") == desk.ticket.account
}

/**
 * Decides whether the ticket may submit or modify, then lays out TicketPanelContent in a card. Any
 * pointer press on the card, and any key press, asks the controller to resolve the main contract.
 */
@Composable
private fun TicketPanel(
    controller: ManualDesk,
    desk: DeskState,
    state: JsonObject,
    text: UiText,
    connected: Boolean,
    modifier: Modifier
) {
    val ticket = desk.ticket
    val wpf = LocalWpf.current
    // The frozen flag comes from the raw state rather than from DeskState, and it gates only
    // submit and modify.
    val frozen = state.flag("frozen")
    val selected = controller.selectedOrderRow
    // Whether the action named by key may run right now.
    fun enabled(key: String) = isTicketEnabled(connected, frozen, desk, key)
    // A ticket with an empty continuous symbol can submit without any target check; a continuous
    // ticket also needs validTarget to be true.
    val canSubmit = enabled("submit") && desk.authorized &&
            (desk.continuous.isEmpty() || desk.validTarget)
    // All five conditions must hold. For example, a ticket whose loaded order is A while the desk
    // has order B selected fails the last test, and the modify button is disabled.
    val canModify = enabled("modify") && desk.authorized &&
            desk.continuous.isEmpty() &&
            workingOrder(selected) &&
            ticket.loadedOrder.isNotEmpty() &&
            ticket.loadedOrder == desk.selectedOrder
    WCard(
        modifier = modifier.fillMaxWidth().pointerInput(Unit) {
            // The Initial pass sees each press before the card's children do, and nothing is
            // consumed, so buttons and fields inside the card still get their clicks.
            awaitPointerEventScope { requestMainContractOnPress(controller) }
        }.onPreviewKeyEvent {
            // The handler returns false so the key event continues on to focused text fields;
            // asking for the main contract is only a side effect of typing.
            if (it.type == KeyEventType.KeyDown) controller.requestMainContractOnUse()
            false
        },
        contentPadding = PaddingValues(12.dp)
    ) { TicketPanelContent(text, desk, ticket, controller, connected, wpf, canSubmit, canModify) }
}

/**
 * Shows the continuous symbol, with its verified target or a status line, in one short row, and
 * puts the full verification details in a tooltip.
 */
@Composable
private fun MainContractCaption(desk: DeskState, text: UiText) {
    val main = desk.main
    // A binding counts only while the desk reports a valid target, so a stale binding is shown as
    // unverified.
    val binding = main.binding?.takeIf { desk.validTarget }
    // A message attached to the main state takes priority over the text derived from the state,
    // and it is localized from its own zh and en fields.
    val status = main.message
        ?.let { text.tr(it.zh, it.en) }
        ?: when {
            main.state == "loading" -> text.tr("正在核实成交量主力…", "Verifying the volume leader…")
            // A ready state without a usable binding falls through to the generic hint in the else
            // branch, not to the verified wording.
            main.state == "ready" && binding != null -> text.tr("交易目标已核实，提交时仍会检查。", "Trading target verified; submission checks it again.")
            main.state == "expired" -> text.tr("主力映射已到期，继续操作时自动核实。", "The mapping expired; it will be verified when you continue.")
            main.state == "unavailable" -> text.tr("主力尚未核实，暂不能从连续合约票据下单。", "The main contract is unverified; this continuous-chart ticket cannot submit orders.")
            else -> text.tr("选择连续合约后自动核实交易目标。", "Selecting a continuous instrument automatically verifies its trading target.")
        }
    PlatformTooltip(
        buildString {
            append(
                when {
                    // verifiedAt is read as epoch milliseconds. Its ISO-8601 text is cut to 19
                    // characters, and T is replaced by a space, so the value shows as
                    // year-month-day hour:minute:second with fractions and the zone marker
                    // removed, then labelled UTC.
                    binding != null -> text.tr(
                        "成交量 ${grouped(binding.volume)} · 交易日 ${binding.tradeDate} · 比较 ${binding.comparedCount}/${binding.candidateCount} 个合约",
                        "Volume ${grouped(binding.volume)} · trading day ${binding.tradeDate} · ${binding.comparedCount}/${binding.candidateCount} contracts compared"
                    ) + "\n" + text.tr("Tradovate · 核实于 ", "Tradovate · verified ") +
                        Instant.fromEpochMilliseconds(binding.verifiedAt).toString().take(19).replace('T', ' ') + " UTC"
                    else -> text.tr(
                        "各候选最近完整交易日须一致，再比较真实成交量；资料缺失或并列时不指定交易合约。",
                        "Candidates must share the same latest completed trading day before actual volumes are compared; missing data or a tie leaves the trading target unset."
                    )
                }
            )
            // Every tooltip ends with the same status text that the row shows when there is no
            // binding.
            append("\n$status")
            // The error code line appears only when a code is present.
            if (main.errorCode.isNotEmpty()) append("\n${main.errorCode.displayText()}")
        }
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The green chart icon means a usable binding exists; anything else shows the warning
            // icon in the warning colour.
            Icon(
                if (binding != null) Icons.Default.ShowChart else Icons.Default.Warning,
                null,
                tint = if (binding != null) LocalWpf.current.c("Success") else LocalWpf.current.c("Warning"),
                modifier = Modifier.size(13.dp)
            )
            // With a binding the caption reads as "continuous → target" above the volume details;
            // without one it reads as "continuous · status". A warning line appears only when
            // MainContracts.warning returns a warning for the binding's data.
            mainContractCaptionColumn(
                text,
                binding?.let { "${desk.continuous.displayText()} → ${it.target.displayText()}" }
                    ?: "${desk.continuous.displayText()} · $status",
                binding,
                binding?.let {
                    text.tr(
                        "成交量 ${grouped(it.volume)} · 交易日 ${it.tradeDate} · 比较 ${it.comparedCount}/${it.candidateCount} 个合约",
                        "Volume ${grouped(it.volume)} · trading day ${it.tradeDate} · ${it.comparedCount}/${it.candidateCount} contracts compared"
                    )
                }.orEmpty(),
                binding?.let { MainContracts.warning(it.data) },
            )
        }
    }
}

/*
 * Renders the manual order ticket as a card. The form reads its values from DeskState and
 * TicketDraft snapshots and never writes to them directly: every edit goes back through
 * ManualDesk, via editTicket, the field change helpers or run with a "submit" or "modify" key. The
 * form fields sit in a weighted, scrollable column, and the submit area stays fixed beneath it.
 * The caller decides canSubmit and canModify. Once an order is loaded, the protection controls are
 * disabled and a separate modify button appears.
 */
// Card content of the order ticket: account, side, order type, quantity, prices, protection and submit.
@Composable
private fun ColumnScope.TicketPanelContent(
    text: UiText,
    desk: DeskState,
    ticket: TicketDraft,
    controller: ManualDesk,
    connected: Boolean,
    wpf: WpfTheme,
    canSubmit: Boolean,
    canModify: Boolean
) {
    WText(text.tr("交易面板", "Order ticket"), 14, bold = true, modifier = Modifier.padding(bottom = 8.dp))
    // weight(1f) makes this column take the card height left over after the title and the action
    // column, so the form scrolls while the buttons stay visible.
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        WLabel(text.tr("账户", "Account"), Modifier.fillMaxWidth()) { accountField(ticket, desk, controller, connected, text) }
        // The first match wins. A verified continuous symbol shows as a mapping, such as
        // "<continuous> → <ticket.symbol>". An unverified continuous symbol gets the warning
        // suffix instead of a target. Without a continuous symbol, the plain ticket symbol or a
        // prompt is shown.
        val displaySymbol = when {
            desk.continuous.isNotEmpty() && desk.validTarget ->
                "${desk.continuous} → ${ticket.symbol}"
            desk.continuous.isNotEmpty() ->
                desk.continuous + text.tr(" · 主力合约未核实", " · main contract unverified")
            ticket.symbol.isNotEmpty() -> ticket.symbol
            else -> text.tr("从品种表选择合约", "Choose a watchlist contract")
        }
        WText(displaySymbol, 16, bold = true, modifier = Modifier.padding(top = 2.dp, bottom = 8.dp).testTag("manual-ticket-symbol"))
        if (desk.continuous.isNotEmpty()) MainContractCaption(desk, text)
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.Top) {
            val buyLabel = text.tr("买入", "Buy")
            val sellLabel = text.tr("卖出", "Sell")
            // Each triple holds the side key compared with ticket.side, the localized label and
            // the price shown on that button. Buy shows the offer and Sell shows the bid, which
            // matches the caption near the end of the form. If there is no quote, null is passed
            // through.
            listOf(Triple("Buy", buyLabel, desk.quote?.offer), Triple("Sell", sellLabel, desk.quote?.bid)).forEach { (side, label, quote) ->
                val chosen = ticket.side == side
                // The tone builds the theme colour keys. A chosen Buy uses "SuccessContainer",
                // "OnSuccessContainer" and "Success". A button that is not chosen always uses
                // SurfaceHigh, OnSurfaceVariant and OutlineVariant, whatever its side.
                val tone = if (side == "Buy") "Success" else "Error"
                WButton(
                    label, { controller.editTicket { copyWithSide(side, it) } },
                    Modifier.weight(1f).padding(end = 6.dp).testTag("manual-side-$side").semantics { selectedSemantics(chosen, this) },
                    style = WStyle.Tonal, container = SolidColor(wpf.c(if (chosen) "${tone}Container" else "SurfaceHigh")), contentColor = wpf.c(if (chosen) "On${tone}Container" else "OnSurfaceVariant"), outline = wpf.c(if (chosen) tone else "OutlineVariant"),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    minHeight = 48.dp,
                    minWidth = 0.dp,
                    content = { color -> TicketPanelLabel(wpf, label, quote, desk, color) }
                )
            }
        }
            Row(Modifier.fillMaxWidth(), verticalAlignment =  Alignment.Top) {
                Box(Modifier.weight(1f).padding(end = 8.dp)) {
                    WLabel(text.tr("订单类型", "Order type"), Modifier.fillMaxWidth()) { OrderTypeField(ticket, controller, text) }
                }
                Box(Modifier.weight(1f)) {
                    WLabel(text.tr("手数", "Quantity"), Modifier.fillMaxWidth()) { QuantityRow(text, controller, ticket) }
                }
            }
            // Each price input appears only when the draft's visibility flag asks for it. Typed
            // text goes through the controller helpers, and each field is capped at 24 characters.
            if (ticket.limitVisible) TextInput(text.tr("限价", "Limit price"), ticket.price, "manual-price", maxLength = 24, onChange = { priceChanged(controller, it) })
            if (ticket.stopVisible) TextInput(text.tr("触发价", "Stop price"), ticket.stopPrice, "manual-stop-price", maxLength = 24, onChange = { stopPriceChanged(controller, it) })
            if (ticket.trailVisible) TextInput(text.tr("追踪距离", "Trailing distance"), ticket.trail, "manual-trail", maxLength = 24, onChange = { trailChanged(controller, it) })
            // Take profit and stop loss can be edited only while no order is loaded. A non-empty
            // loadedOrder disables both checkboxes and passes the same flag to their price
            // tooltips.
            val protectionEnabled = ticket.loadedOrder.isEmpty()
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                // true renders take profit in the left half with end padding, and false renders
                // stop loss in the right half with start padding.
                listOf(true, false).forEach { target ->
                    Column(Modifier.weight(1f).padding(start = if (target) 0.dp else 4.dp, end = if (target) 4.dp else 0.dp)) {
                        val checked = if (target) ticket.takeProfitEnabled else ticket.stopLossEnabled
                        val label = if (target) text.tr("止盈", "Take profit") else text.tr("止损", "Stop loss")
                        // Both checkboxes call applyProtection. The target flag tells that
                        // function which one changed: true for take profit, false for stop loss.
                        WCheckBox(
                            label, checked,
                            onCheckedChange = { applyProtection(target, controller, it) },
                            modifier = Modifier.padding(bottom = 4.dp),
                            enabled = protectionEnabled,
                            tag = if (target) "manual-tp-enabled" else "manual-sl-enabled"
                        )
                        PlatformTooltip(text.tr("实际下单合约的绝对价格，可在图上拖动预览线调整。", "Absolute price of the execution contract. Drag its chart preview line to adjust it.")) {
                            priceField(target, ticket, controller, protectionEnabled, checked, text)
                        }
                    }
                }
            }
        // This maps the quote's mode string to a label. A null quote or any other string shows
        // "Data mode unconfirmed".
        val bidAskMode = when(desk.quote?.mode) { "Delayed" -> text.tr("延迟","Delayed"); "RealTime" -> text.tr("实时","Real-time"); "EndOfDay" -> text.tr("日终","End of day"); else -> text.tr("行情类型未确认","Data mode unconfirmed") }
        // The mode label appears only when quoteUsable is true. Otherwise the whole line reads
        // "Bid/ask not ready".
        WText(if (desk.quoteUsable) text.tr("买入侧为卖价，卖出侧为买价","Buy uses ask; sell uses bid") + " · " + bidAskMode else text.tr("买卖报价未就绪","Bid/ask not ready"), 11, color = "OnSurfaceVariant")
    }
    // This column sits outside the scrolling column, so the submit and modify buttons never scroll
    // away.
    Column(Modifier.padding(top = 8.dp)) {
        if (ticket.loadedOrder.isNotEmpty()) WText(text.tr("已载入订单 · 修改仅作用于该订单","Loaded order · changes apply to this order"), 11, color = "OnSurfaceVariant")
        val side = if (ticket.buy) text.tr("买入","Buy") else text.tr("卖出","Sell")
        // The symbol is appended only in the verified continuous case, giving a label such as
        // "Submit Buy <symbol> · 2". In every other case the label stays "Submit Buy · 2".
        val target = if (desk.continuous.isNotEmpty() && desk.validTarget) " ${displayText(ticket.symbol)}" else ""
        val tone = if (ticket.buy) "Success" else "Error"
        // The label switches to "Working…" while desk.busy contains "submit", the same key passed
        // to controller.run. Only canSubmit decides whether the button is enabled.
        WButton(
            if (desk.busy.contains("submit")) text.tr("处理中…","Working…") else text.tr("提交$side$target · ${ticket.quantity} 手","Submit $side$target · ${ticket.quantity}"),
            { controller.run("submit") { submitPlace(controller) } }, Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 4.dp),
            style = WStyle.Filled, icon = "play", enabled = canSubmit, tag = "manual-submit", container = SolidColor(wpf.c("${tone}Container")), contentColor = wpf.c("On${tone}Container")
        )
        // The modify button exists only for a loaded order. canModify gates it, and it runs
        // submitModify under the "modify" key.
        if (ticket.loadedOrder.isNotEmpty()) {
            WButton(
                text.tr("提交订单修改", "Submit order changes"), { controller.run("modify") { submitModify(controller) } },
                Modifier.fillMaxWidth(), WStyle.Tonal, icon = "edit", enabled = canModify, tag = "manual-modify"
            )
        }
    }
}

/*
 * Draws a one-line ticket label: the given text, two spaces, then the quote formatted by
 * priceText against the desk state.
 */
@Composable
private fun RowScope.TicketPanelLabel(wpf: WpfTheme, label: String, quote: Double?, desk: DeskState, color: Color) {
    // The theme's 13/SemiBold role supplies the font size in sp, the weight and the letter
    // spacing.
    val sideRole = wpf.role(13, FontWeight.SemiBold)
    // maxLines = 1 keeps a long price from wrapping onto a second line in the row.
    Text(
        "$label  ${priceText(desk, quote)}",
        color = color,
        fontSize = sideRole.size.sp,
        fontWeight = sideRole.weight,
        letterSpacing = sideRole.tracking,
        maxLines = 1,
    )
}

/*
 * Builds the manual order ticket's type select and quantity row in Compose and routes every edit
 * to a ManualDesk controller. The UI never changes a TicketDraft itself: it hands
 * controller.editTicket a function that takes the current draft and returns a changed copy, and
 * the step buttons call controller.stepQuantity with -1 or 1. Callbacks are remembered per
 * controller, so recomposition reuses the same lambdas until the controller changes. priceText
 * formats a quote price, or a dash when there is none.
 */
/** Makes the given account the active one in the desk. */
private fun selectAccount(controller: ManualDesk, accountId: String) {
    controller.selectAccount(accountId)
}

/** Sets the ticket side. */
private fun copyWithSide(side: String, draft: TicketDraft): TicketDraft =
    draft.copy(side = side)

/** Marks a side button as selected for accessibility. */
private fun selectedSemantics(chosen: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.selected = chosen
}

/** The price as plain decimal text, or a dash when there is no usable quote. */
fun priceText(desk: DeskState, value: Double?): String =
    if (!desk.quoteUsable || value == null) "—" else plainDecimal(value)

/** Picks an entry type from the ticket panel's select. */
private fun copyWithType(value: String, draft: TicketDraft): TicketDraft {
    return draft.copy(type = value)
}

/**
 * Passes a lambda rather than a finished draft, so the new type is applied to whatever draft the
 * controller holds when editTicket runs, not to the ticket this screen last drew.
 */
private fun editType(controller: ManualDesk, value: String) {
    controller.editTicket { draft -> copyWithType(value, draft) }
}

/**
 * Sets the quantity. Input longer than five characters is ignored.
 */
private fun copyWithQuantity(value: String, draft: TicketDraft): TicketDraft {
    return draft.copy(quantity = value)
}

private fun editQuantity(controller: ManualDesk, value: String) {
    // Text longer than five characters never reaches the controller, so the field keeps its
    // previous value; typing a sixth digit into "12345" leaves "12345". Nothing is parsed here, so
    // non-numeric text of five characters or fewer still goes into the draft.
    if (value.length <= 5) {
        controller.editTicket { draft -> copyWithQuantity(value, draft) }
    }
}

/** The ticket panel's order type select. */
@Composable
private fun OrderTypeField(
    ticket: TicketDraft,
    controller: ManualDesk,
    text: UiText,
) {
    val type = ticket.type
    // Each choice keeps the raw type string as its value and gets its label from orderType with
    // the current UiText, so switching language changes only the label.
    val choices = ticketTypes.map { Choice(it, orderType(it, text)) }
    // Keyed on controller, so WCombo gets the same callback across recompositions.
    val onTypeChange = remember(controller) { { value: String -> editType(controller, value) } }
    WCombo(
        type,
        choices,
        onTypeChange,
        Modifier.fillMaxWidth(),
        tag = "manual-type",
        label = text.tr("订单类型", "Order type"),
        minWidth = 0.dp,
    )
}

@Composable
private fun QuantityRow(text: UiText, controller: ManualDesk, ticket: TicketDraft) {
    // The row is a fixed 48.dp high; the text box fills that height and both buttons are 28.dp
    // wide.
    Row(Modifier.height(48.dp)) {
        // Steps through stepQuantity instead of editing the text, so this path skips the length
        // check in editQuantity.
        WButton(
            text.tr("减少一手", "Decrease quantity"),
            remember(controller) { { controller.stepQuantity(-1) } },
            Modifier.padding(end = 8.dp, bottom = 8.dp).width(28.dp),
            style = WStyle.Text,
            tag = "manual-quantity-down",
            contentPadding = PaddingValues(3.dp),
            iconSize = 28.dp,
            // The glyph is the Unicode minus sign (U+2212), not an ASCII hyphen, in the button's
            // foreground colour.
            content = {
                Text("\u2212", color = it, fontFamily = FontFamily.Monospace)
            },
        )
        // weight(1f) gives the text box all width the two buttons leave, and each keystroke goes
        // through editQuantity.
        WTextBox(
            ticket.quantity,
            remember(controller) { { value: String -> editQuantity(controller, value) } },
            Modifier.weight(1f).fillMaxHeight(),
            tag = "manual-quantity",
            label = text.tr("手数", "Quantity"),
            textAlign = TextAlign.Center,
        )
        WButton(
            text.tr("增加一手", "Increase quantity"),
            remember(controller) { { controller.stepQuantity(1) } },
            Modifier.padding(end = 8.dp, bottom = 8.dp).width(28.dp),
            style = WStyle.Text,
            tag = "manual-quantity-up",
            contentPadding = PaddingValues(3.dp),
            iconSize = 28.dp,
            content = {
                Text("+", color = it, fontFamily = FontFamily.Monospace)
            },
        )
    }
}

/*
 * Builds the manual order ticket's input fields and sends every edit through
 * ManualDesk.editTicket, passing a function that returns a changed copy of the current
 * TicketDraft. Both price fields share one composable, and a Boolean picks the side: true means
 * take-profit and false means stop-loss. Change callbacks are kept with remember, keyed on the
 * controller (and on the side), so recomposition reuses the same lambda until those keys change.
 */
/**
 * Price field of the ticket: take-profit when [target] is true, stop-loss otherwise.
 */
@Composable
private fun priceField(
    target: Boolean,
    ticket: TicketDraft,
    controller: ManualDesk,
    protection: Boolean,
    checked: Boolean,
    text: UiText,
) {
    val price = if (target) ticket.takeProfit else ticket.stopLoss
    // The callback is rebuilt only when the controller or the side changes, so the take-profit and
    // stop-loss fields each keep their own lambda.
    val onValueChange = remember(controller, target) { { value: String -> setPrice(controller, target, value) } }
    // The box can be edited only when protection for this side is on and checked is true.
    WTextBox(
        price,
        onValueChange,
        Modifier.fillMaxWidth(),
        protection && checked,
        tag = if (target) "manual-tp" else "manual-sl",
        placeholder = if (target) text.tr("止盈价格", "Take-profit price") else text.tr("止损价格", "Stop-loss price"),
    )
}

private fun ticketWithPrice(target: Boolean, value: String, ticket: TicketDraft): TicketDraft = if (target) ticket.copy(takeProfit = value) else ticket.copy(stopLoss = value)

// Input longer than 24 characters is ignored.
private fun setPrice(controller: ManualDesk, target: Boolean, value: String) {
    // A value of exactly 24 characters is accepted, but a 25-character paste leaves the ticket
    // unchanged, so the box keeps showing the old value it reads from the ticket.
    if (value.length <= 24) controller.editTicket { ticket -> ticketWithPrice(target, value, ticket) }
}

// The limit, stop and trailing fields of the ticket; TextInput already caps each at 24
// characters.
private fun priceChanged(controller: ManualDesk, value: String) {
    controller.editTicket { ticket -> ticket.copy(price = value) }
}

private fun stopPriceChanged(controller: ManualDesk, value: String) {
    controller.editTicket { ticket -> ticket.copy(stopPrice = value) }
}

private fun trailChanged(controller: ManualDesk, value: String) {
    controller.editTicket { ticket -> ticket.copy(trail = value) }
}

/**
 * Only the flag for the chosen side is passed to setProtection, as a named argument.
 */
private fun applyProtection(target: Boolean, controller: ManualDesk, value: Boolean) {
    if (target) {
        controller.setProtection(takeProfit = value)
    } else {
        controller.setProtection(stopLoss = value)
    }
}

@Composable
private fun accountField(
    ticket: TicketDraft,
    desk: DeskState,
    controller: ManualDesk,
    connected: Boolean,
    text: UiText,
) {
    val account = ticket.account
    // Each account number is paired with its display name from the controller, and the list is
    // rebuilt on every recomposition.
    val choices = desk.accounts.map { number ->
        Choice(number, controller.accountName(number))
    }
    val onSelect = remember(controller) { { value: String -> selectAccount(controller, value) } }
    WCombo(
        account,
        choices,
        onSelect,
        Modifier.fillMaxWidth(),
        connected,
        "manual-account",
        text.tr("账户", "Account"),
        0.dp,
    )
}

/**
 * A busy entry for key disables the ticket even while connected and not frozen.
 */
private fun isTicketEnabled(connected: Boolean, frozen: Boolean, desk: DeskState, key: String): Boolean =
    connected && !frozen && !desk.busy.contains(key)

/*
 * Builds pieces of the manual trading panel in Compose: a caption column for the
 * continuous-contract trading target, compact icon buttons, and the watchlist list with its status
 * line. Small helpers set accessibility semantics and format row values for the watchlist. Row
 * selection comes from WatchlistState, and filter text is passed on to ManualDesk. All user-facing
 * text goes through UiText.tr, which takes Chinese and English forms.
 */
/**
 * The details line appears only when binding is non-null, even though the details text is passed
 * in separately. A non-null warning is translated from its zh/en pair and tagged for tests.
 */
@Composable
private fun mainContractCaptionColumn(text: UiText, caption: String, binding: MainContractBinding?, details: String, warning: Bilingual?) {
    Column(
        Modifier.padding(bottom = 8.dp).testTag("manual-main-contract").semantics {
            contentDescription = text.tr("连续合约交易目标", "Continuous chart trading target")
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WText(caption, 12, maxLines = 2)
        binding?.let { WText(details, 11, color = "OnSurfaceVariant") }
        warning?.let { WText(text.tr(it.zh, it.en), 11, color = "Error", modifier = Modifier.testTag("manual-comparison-warning")) }
    }
}

/**
 * A fixed 30×28 dp size with 4 dp padding keeps the icon button compact, and the 28 dp minimums
 * keep its default sizing from enlarging it.
 */
@Composable
private fun smallWatchButton(label: String, glyph: String, tag: String, enabled: Boolean, onClick: () -> Unit) {
    WButton(
        label, onClick, enabled = enabled, style = WStyle.Icon, icon = glyph,
        contentPadding = PaddingValues(4.dp), modifier = Modifier.size(width = 30.dp, height = 28.dp),
        minWidth = 28.dp, minHeight = 28.dp, tag = tag,
    )
}

// Queries longer than 64 characters are ignored.
private fun watchFilterChanged(desk: ManualDesk, query: String) { if (query.length <= 64) desk.filterWatch(query) }

private fun watchlistDescription(text: UiText, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = text.tr("自选合约行情", "Watchlist market data")
}

/**
 * Each symbol is its own item key, so rows must hold distinct symbols.
 */
private fun LazyListScope.watchlistItems(
    rows: List<String>,
    watch: WatchlistState,
    text: UiText,
    desk: ManualDesk,
) = items(rows, key = { it }, itemContent = watchlistItemContent(rows, watch, text, desk))

/**
 * One watchlist row per symbol; selecting it selects that symbol's contract on the desk, under the
 * "watch-select" key, without changing the side tab.
 */
private fun watchlistItemContent(
    rows: List<String>,
    watch: WatchlistState,
    text: UiText,
    desk: ManualDesk,
): @Composable LazyItemScope.(String) -> Unit = { symbol ->
    WatchRow(symbol, watch, text) { desk.run("watch-select") { selectWatchSymbol(desk, symbol) } }
}

@Composable
private fun watchStatusText(status: String) {
    WText(status, 10, "OnSurfaceVariant", maxLines = 1, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp).testTag("watch-status"))
}

private fun watchRowSelected(watch: WatchlistState, symbol: String, semantics: SemanticsPropertyReceiver) {
    // Only the row whose symbol equals watch.selected is marked selected.
    semantics.selected = watch.selected == symbol
}

/**
 * Hidden or missing prices show an em dash; for example, show=true with value=null still gives
 * "—".
 */
private fun watchRowPrice(show: Boolean, value: Double?): String = if (!show || value == null) "—" else plainDecimal(value)

private fun watchRowHovered(hovered: State<Boolean>): Boolean = hovered.value

/*
 * Renders the manual-trading watchlist panel. From top to bottom it shows a header with a symbol
 * count and add, refresh and remove buttons, then a filter box, a column header, a lazily built
 * quote table and a status line at the bottom. Every value comes from WatchlistState, and every
 * action goes back through ManualDesk or the caller's add callback, so the panel keeps no state of
 * its own. Each visible string goes through text.tr with a Chinese and an English variant.
 */
/**
 * Add is the only action delegated to the caller. Refresh, remove and filter edits go straight to
 * desk.
 */
@Composable
private fun WatchlistPanel(
    desk: ManualDesk,
    watch: WatchlistState,
    text: UiText,
    connected: Boolean,
    modifier: Modifier,
    add: () -> Unit,
) {
    val wpf = LocalWpf.current
    Column(
        modifier.fillMaxWidth().heightIn(min = 180.dp).background(wpf.c("Surface")),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = 3.dp, end = 4.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WText(text.tr("品种表", "Watchlist"), 14, bold = true, modifier = Modifier.weight(1f))
            // The count is shown against the same fixed cap of 20 that disables the add button.
            WText("${watch.symbols.size}/${WatchlistModel.MaximumSymbols}", 11, "OnSurfaceVariant", modifier = Modifier.padding(horizontal = 8.dp))
            // Add needs a connected account, an online watchlist and fewer than 20 symbols. For
            // example, 19 symbols leaves it enabled and 20 disables it.
            smallWatchButton(text.tr("添加合约", "Add contract"), "add", "watch-add", connected && watch.online && watch.symbols.size < WatchlistModel.MaximumSymbols, add)
            // Refresh has the same connection gates as Add and is also disabled when no symbols
            // are added, since there is nothing to quote.
            smallWatchButton(text.tr("刷新报价", "Refresh quotes"), "refresh", "watch-refresh", connected && watch.online && watch.symbols.isNotEmpty()) {
                // The request is wrapped in desk.run under the same key as the button's test tag.
                desk.run("watch-refresh") { refreshWatchlist(desk) }
            }
            // Remove depends only on a non-empty selection, so it stays usable while offline or
            // disconnected.
            smallWatchButton(text.tr("移除选中合约", "Remove selected contract"), "close", "watch-remove", watch.selected.isNotEmpty()) {
                desk.removeWatchSelected()
            }
        }
        Box(Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 5.dp).height(30.dp)) {
            WTextBox(
                watch.filter,
                { watchFilterChanged(desk, it) },
                Modifier.fillMaxSize(),
                tag = "watch-filter",
                contentPadding = PaddingValues(horizontal = 7.dp, vertical = 4.dp),
            )
            // This placeholder is drawn over the text box inside the Box and disappears as soon as
            // the filter holds any character.
            if (watch.filter.isEmpty()) {
                WText(
                    text.tr("筛选已添加合约", "Filter added contracts"),
                    11,
                    "OnSurfaceVariant",
                    modifier = Modifier.align(Alignment.CenterStart).padding(horizontal = 8.dp),
                    maxLines = 1,
                )
            }
        }
        // Header widths must match the rows below. The contract column takes the remaining weight,
        // and Last, Bid and Ask are each 68 dp wide and right-aligned.
        Row(
            Modifier.fillMaxWidth().height(25.dp).background(wpf.c("TableHeader"))
                .bottomRule(wpf.c("OutlineVariant")),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WText(
                text.tr("合约", "Contract"),
                11,
                "OnSurfaceVariant",
                true,
                Modifier.weight(1f).padding(start = 8.dp),
            )
            listOf(
                text.tr("最新", "Last"),
                text.tr("买价", "Bid"),
                text.tr("卖价", "Ask"),
            ).forEach { label ->
                WText(label, 11, "OnSurfaceVariant", true, Modifier.width(68.dp).padding(start = 3.dp, end = 5.dp), textAlign = TextAlign.End)
            }
        }
        // The visible list is read once so the table and the empty-state check work from the same
        // rows.
        val rows = watch.visible
        Box(Modifier.weight(1f).fillMaxWidth().background(wpf.c("SurfaceLowest"))) {
            LazyColumn(Modifier.fillMaxSize().testTag("watch-table").semantics { watchlistDescription(text, this) }) {
                watchlistItems(rows, watch, text, desk)
            }
            // The empty message separates two cases: no symbols added at all, or symbols present
            // but none matching the filter.
            if (rows.isEmpty()) {
                WText(
                    when {
                        watch.symbols.isEmpty() -> text.tr("点击 + 从账户可用品种中添加合约。", "Use + to add a contract available to this account.")
                        else -> text.tr("没有匹配的已添加合约。", "No added contracts match the filter.")
                    },
                    11,
                    "OnSurfaceVariant",
                    modifier = Modifier.align(Alignment.Center).padding(start = 14.dp, top = 24.dp, end = 14.dp, bottom = 8.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Several live states share one label, and any state not listed, including an unexpected
        // string, falls back to the awaiting text.
        val feedChinese = when (watch.feedState) {
            "subscribed", "connected", "streaming", "ready" -> "账户行情"
            "reconnecting" -> "行情中断，重连中"
            "failed", "unavailable" -> "行情不可用"
            "stopped" -> "已停止"
            "offline" -> "请选择已连接账户"
            "stale" -> "行情已过时"
            else -> "等待行情"
        }
        val feedEnglish = when (watch.feedState) {
            "subscribed", "connected", "streaming", "ready" -> "Account market data"
            "reconnecting" -> "Data interrupted; reconnecting"
            "failed", "unavailable" -> "Data unavailable"
            "stopped" -> "Stopped"
            "offline" -> "Choose a connected account"
            "stale" -> "Market data is stale"
            else -> "Awaiting market data"
        }
        val feedDescription = text.tr(feedChinese, feedEnglish)
        // Empty strings become null through takeIf and are dropped, so no stray separators appear.
        // For example, with a blank account label and message, state "stale" and no notice, the
        // English status is just "Market data is stale".
        val status = listOfNotNull(
            watch.accountLabel.takeIf { it.isNotEmpty() },
            feedDescription,
            watch.feedMessage.takeIf { it.isNotEmpty() },
            watch.notice?.let { text.tr(it.zh, it.en) },
        ).joinToString(" · ")
        PlatformTooltip(status) {
            watchStatusText(status)
        }
    }
}

/*
 * Renders one watch-list row for a symbol and reduces the list's interrupted and online flags,
 * plus the symbol's quote, to a state string. That state picks the row label, whether prices are
 * shown and the status dot colour. The same values are joined into a multi-line tooltip. The row
 * is highlighted when it is the selected symbol or is hovered, and clicking it calls onSelect.
 * Symbols ending in '!' also show the dated contract the quote came from, when one is known.
 */
// One watch-list row: state label, price summary and a hover tooltip with the full details.
@Composable
internal fun WatchRow(symbol: String, watch: WatchlistState, text: UiText, onSelect: () -> Unit) {
    val quote = watch.quotes[symbol]
    val wpf = LocalWpf.current
    // When interrupted, a quote with any last, bid or offer is "stale". With no prices the state
    // is "unavailable" if still online, else "offline". Otherwise the quote's own state is used,
    // and a missing quote or empty state becomes "pending".
    val state = when { watch.interrupted -> if (quote != null && (quote.last != null || quote.bid != null || quote.offer != null)) "stale" else if (watch.online) "unavailable" else "offline"; else -> quote?.state.orEmpty() }.ifEmpty { "pending" }
    val mode = when (quote?.mode) { "RealTime" -> text.tr("实时", "Real-time"); "Delayed" -> text.tr("延迟", "Delayed"); "EndOfDay" -> text.tr("日终", "End of day"); "None" -> text.tr("无行情", "No data"); else -> text.tr("类型未确认", "Mode unconfirmed") }
    val isAggregate = symbol.endsWith('!')
    val executionSymbol = quote?.executionSymbol.orEmpty()
    // Only "ready" shows the bare mode and "stale" prefixes it with the cached word. "pending" and
    // any unrecognised state fall to the else branch.
    val label = when (state) { "offline" -> text.tr("未连接", "Offline"); "unavailable" -> text.tr("不可用", "Unavailable"); "ready" -> mode; "stale" -> text.tr("缓存", "Cached") + " · " + mode; else -> if (isAggregate) text.tr("主力待核实", "Leader unverified") else text.tr("等待行情", "Awaiting data") }
    // A stale or ready quote whose mode is "None" still counts as having no price, so all three
    // price slots and the dot treat it as unpriced.
    val hasPrice = state in setOf("ready", "stale") && quote?.mode != "None"
    // Instant.toString gives ISO-8601 text. Its first 19 characters are the date and time to the
    // second, dropping fractional seconds and the zone. An unparsable timestamp becomes null via
    // runCatching, which yields the "Quote time unknown" line below.
    val quotedAt = quote?.timestamp?.let { runCatching { Instant.parse(it).toString().take(19).replace('T', ' ') + " UTC" }.getOrNull() }
    // Empty entries are filtered out before joining, so a missing description or the blank
    // non-aggregate line leaves no empty line in the tooltip.
    val details = listOf(
        symbol,
        watch.descriptions[symbol].orEmpty(),
        "Tradovate · ${watch.accountLabel}",
        label,
        if (isAggregate) {
            if (executionSymbol.isNotEmpty()) text.tr("报价来自到期合约：", "Quoted dated contract: ") + displayText(executionSymbol) else text.tr("点击此行核实主力合约并查看图表。", "Select this row to verify the main contract and view the chart.")
        } else "",
        text.tr("最新 / 买价 / 卖价：", "Last / bid / ask: ") + watchRowPrice(hasPrice, quote?.last) + " / " + watchRowPrice(hasPrice, quote?.bid) + " / " + watchRowPrice(hasPrice, quote?.offer),
        quotedAt?.let { text.tr("报价时间：", "Quote time: ") + it } ?: text.tr("报价时间未知", "Quote time unknown"),
    ).filter { it.isNotEmpty() }.joinToString("\n")
    // The remembered source survives recomposition and is shared with clickable below, so hover is
    // tracked on the whole row.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered = watchRowHovered(interactionSource.collectIsHoveredAsState())
    PlatformTooltip(details) {
        // Selection colour wins over hover colour. Padding placed after clickable keeps the inner
        // spacing inside the clickable area, and indication = null removes the press ripple.
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp).scale(if (hovered) 1.018f else 1f).background(if (watch.selected == symbol) wpf.c("Primary").copy(0.24f) else if (hovered) Color.White.copy(0.075f) else Color.White.copy(0.05f), RoundedCornerShape(12.dp)).clickable(interactionSource, indication = null, onClick = onSelect).padding(horizontal = 10.dp, vertical = 8.dp).semantics { watchRowSelected(watch, symbol, this) }.testTag("manual_symbol_$symbol"),
            verticalAlignment = Alignment.CenterVertically) {
            // The dot is green when prices are shown, red when offline, and amber otherwise.
            Box(Modifier.size(8.dp).background(if (hasPrice) wpf.c("Success") else if (!watch.online) wpf.c("Error") else wpf.c("Warning"), CircleShape)); Spacer(Modifier.width(8.dp))
            // The weighted column takes the width left over after the fixed 112 dp price column.
            Column(Modifier.weight(1f)) {
                Text(displayText(symbol), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(label, color = wpf.c("OnSurfaceVariant"), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End, modifier = Modifier.width(112.dp)) {
                if (isAggregate && executionSymbol.isNotEmpty()) Text(displayText(executionSymbol), color = wpf.c("Primary"), fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(watchRowPrice(hasPrice, quote?.last), fontFamily = FontFamily.Monospace, fontSize = 11.sp); Text(watchRowPrice(hasPrice, quote?.bid) + " / " + watchRowPrice(hasPrice, quote?.offer), color = wpf.c("OnSurfaceVariant"), fontFamily = FontFamily.Monospace, fontSize = 10.sp)
            }
        }
    }
}

/*
 * Shows a dialog where the user browses an account's contracts through the engine's
 * ContractsBrowse command and picks one instrument, which is passed to chosen. User actions such
 * as typing, Search, Show all products or a product button bump a generation counter and set a
 * Lookup. A LaunchedEffect keyed on that Lookup runs one browse at a time under a mutex, and it
 * keeps the response only if its generation is still current. The left column lists products, and
 * the right column lists continuous instruments first, then dated contracts, from the current
 * response. Confirming is enabled only while the selected row is still present in those results.
 */
@Composable
fun ContractPickerDialog(account: String, accountLabel: String, forWatchlist: Boolean, invoke: suspend (EngineCommand, JsonObject) -> JsonElement, text: UiText, connected: Boolean, stopAll: suspend () -> Unit, dismiss: () -> Unit, chosen: suspend (JsonObject) -> Unit) {
    var query by remember { mutableStateOf("") }
    // Counter bumped by every user action that makes earlier results obsolete. A response or
    // failure whose Lookup carries a different generation is discarded.
    var generation by remember { mutableStateOf(0L) }
    // Starts as an empty lookup with generation 0, which matches the initial counter, so opening
    // the dialog immediately loads the product list.
    var lookup by remember { mutableStateOf<ContractPickerLookup?>(ContractPickerLookup(0L, "", null)) }
    var browseResponse by remember { mutableStateOf<JsonObject?>(null) }
    // Generation of the response held in browseResponse. Starting at -1 means no response counts
    // as current before the first load.
    var responseGeneration by remember { mutableStateOf(-1L) }
    // Product list for the left column. Browsing a single product keeps it, so the list stays
    // visible while contract months load.
    var products by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Product whose months were last loaded. It drives the highlight in the product column.
    var selectedProductId by remember { mutableStateOf<Long?>(null) }
    // Row the user clicked. It is cleared by new searches and product choices, and rechecked
    // against the current results before confirming.
    var selected by remember { mutableStateOf<JsonObject?>(null) }
    var status by remember { mutableStateOf(text.tr("正在加载品种…", "Loading products…")) }
    var error by remember { mutableStateOf("") }
    // Ensures only one ContractsBrowse call runs at a time, so a newer lookup waits for an older
    // request to finish before it checks its generation.
    val browseMutex = remember { Mutex() }
    val scope = rememberCoroutineScope()
    var submitRequest by remember { mutableStateOf(0L) }

    // Restarts whenever lookup changes, because ContractPickerLookup is a data class compared by
    // value.
    // Restarting cancels the previous run, which then stops at its await or at the lock.
    LaunchedEffect(lookup) {
        val request = lookup ?: return@LaunchedEffect
        // Rejects a request before calling the engine. For example, a 65-character query or a
        // product id of 0 (from an id that failed to parse) only sets an explanatory status.
        if (request.query.length > 64 || request.productId?.let { it <= 0 } == true) {
            status = if (request.query.length > 64) text.tr("搜索内容最多 64 个字符。", "Search text is limited to 64 characters.") else text.tr("所选品种无效，请重新选择。", "The selected product is invalid. Choose it again.")
            return@LaunchedEffect
        }
        if (request.generation != generation) return@LaunchedEffect
        // Chooses the progress text by request kind: a product id means months are loading, a
        // query means a search, and neither means the product list.
        status = when {
            request.productId != null -> text.tr("正在加载到期合约…", "Loading contract months…")
            request.query.isNotEmpty() -> text.tr("正在搜索合约…", "Searching contracts…")
            else -> text.tr("正在加载品种…", "Loading products…")
        }
        browseMutex.withLock {
            try {
                // Skip requests superseded while waiting for the lock.
                if (request.generation != generation) return@withLock
                // Sends the account with at most one filter. productId takes precedence over
                // query, and an empty query sends neither, which asks for products.
                val response = invoke(EngineCommand.ContractsBrowse, buildJsonObject {
                    put("account", account)
                    if (request.productId != null) put("productId", request.productId) else if (request.query.isNotEmpty()) put("query", request.query)
                }).jsonObject
                // Checked again after the await, because the user may have started another action
                // while the engine was answering.
                if (request.generation != generation) return@withLock
                // Refuses a response that ContractCatalog says belongs to another account. The
                // thrown InputProblem is reported by the catch below.
                if (!ContractCatalog.accepts(response, account)) throw InputProblem("合约列表与所选账户不一致，请重新加载。", "The contract list does not match the selected account. Load it again.")
                // Keeps product rows whose id is a positive integer and whose name is not empty,
                // then keeps the first row per id text. For example, rows with ids 7, 7 and -1
                // (all named) leave one product with id 7.
                val fetchedProducts = rows(response, "products").filter { (it["id"] as? JsonPrimitive)?.longOrNull.let { id -> id != null && id > 0 && text(it, "name").isNotEmpty() } }.distinctBy { text(it, "id") }
                // A product-month request replaces the list only when it is still empty. A search
                // or full product load always replaces it.
                if (request.productId == null || products.isEmpty()) products = fetchedProducts
                selectedProductId = request.productId
                browseResponse = response
                error = ""
                // Recording the generation together with the response lets results and
                // validSelection ignore it once the counter moves on.
                responseGeneration = request.generation
                // These lists repeat the filtering used for results, so the status counts describe
                // exactly what the right column shows.
                val continuous = rows(response, "continuous").filter(ContractCatalog::continuous).filter(ContractCatalog::validInstrument).distinctBy(ContractCatalog::key)
                val contracts = rows(response, "contracts").filterNot(ContractCatalog::continuous).filter(ContractCatalog::validInstrument).distinctBy(ContractCatalog::key)
                // Status cases in order: the plain product list, then no dated contracts
                // (ContractCatalog.unavailableDated decides the text, given whether continuous
                // rows exist), then continuous rows present, and otherwise a count of dated
                // contracts. The truncated flag appends a hint either way.
                status = when {
                    request.productId == null && request.query.isEmpty() -> if (fetchedProducts.isEmpty()) text.tr("该账户暂无可浏览品种。", "No products are available for this account.") else text.tr("选择品种查看到期月份与连续历史，也可搜索代码或名称。", "Choose a product to view expiry months and continuous history, or search by code or name.")
                    contracts.isEmpty() -> { val unavailable = ContractCatalog.unavailableDated(response, continuous.isNotEmpty()); text.tr(unavailable.zh, unavailable.en) }
                    continuous.isNotEmpty() -> text.tr("连续图表保留跨月历史；订单面板将核实成交量主力，并显示实际下单的到期合约。", "Continuous charts retain cross-month history. The order ticket verifies the volume leader and shows the exact contract to trade.")
                    else -> text.tr("找到 ${contracts.size} 个到期合约；请选择所需月份。", "Found ${contracts.size} dated contracts. Select the required month.")
                } + if (flag(response, "truncated")) text.tr(" 当前只显示部分结果，请缩小搜索范围。", " Only part of the results is shown. Refine the search.") else ""
            } catch (failure: CancellationException) {
                // Rethrown so a run cancelled by a newer lookup ends quietly instead of reporting
                // a load failure.
                throw failure
            } catch (failure: Exception) {
                // A failure from a request the user has already moved past is not shown.
                if (request.generation != generation) return@withLock
                // InputProblem already carries both languages. Other failures go through
                // engineMessage with the EngineException code, or an empty code for any other
                // exception.
                error = if (failure is InputProblem) text.tr(failure.zh, failure.en) else engineMessage((failure as? EngineException)?.code.orEmpty(), failure.message.orEmpty(), text.language)
                status = text.tr("加载失败。可调整搜索内容，或重新选择品种。", "Loading failed. Change the search or choose a product again.")
            }
        }
    }
    // Empty unless the stored response belongs to the current generation, so typing or starting a
    // new lookup clears the right column at once. Continuous rows come before dated ones, and each
    // group is deduplicated by key.
    val results = browseResponse?.takeIf { responseGeneration == generation }?.let { response ->
        (rows(response, "continuous").filter(ContractCatalog::continuous).filter(ContractCatalog::validInstrument).distinctBy(ContractCatalog::key) +
            rows(response, "contracts").filterNot(ContractCatalog::continuous).filter(ContractCatalog::validInstrument).distinctBy(ContractCatalog::key))
    }.orEmpty()
    val selectedRow = selected
    // True only when a selection exists, the response is current, the row passes validInstrument,
    // and a row with the same key is among the current results.
    val validSelection = selectedRow?.takeIf { responseGeneration == generation && ContractCatalog.validInstrument(it) }?.let { row -> results.any { ContractCatalog.key(it) == ContractCatalog.key(row) } } == true
    // onSubmit repeats the selection check and throws InputProblem rather than calling chosen
    // with a stale or invalid row.
    FormDialog(title = if (forWatchlist) text.tr("添加到品种表", "Add to watchlist") else text.tr("选择合约", "Choose a contract"), text = text, submitLabel = if (forWatchlist) text.tr("添加到品种表", "Add to watchlist") else text.tr("选择合约", "Choose contract"), canSubmit = validSelection, connected = connected, onDismiss = dismiss, onSubmit = { val instrument = selected; if (instrument == null || !validSelection) throw InputProblem("请先选择一个到期合约或连续历史标的。", "Select a dated contract or continuous-history instrument first."); chosen(instrument) }, stopAll = stopAll, width = 900.dp, height = 620.dp, submitRequest = submitRequest) {
        WText(text.tr("账户：$accountLabel", "Account: $accountLabel"), 12, "OnSurfaceVariant")
        WLabel(text.tr("搜索代码 / 名称", "Search code / name"), Modifier.fillMaxWidth()) { WSearch(text.tr("可输入部分名称或代码，如 ES、NQ、GC", "Type part of a name or code, such as ES, NQ, or GC"), query, {
            // Editing the text invalidates everything shown without starting a request. The reset
            // lookup has generation 0, so if the effect restarts it stops at the generation check.
            // A search waits for the Search button.
            query = it; generation++; lookup = ContractPickerLookup(0, "", null)
            selected = null; browseResponse = null; responseGeneration = -1
            status = ""; error = ""
        }, Modifier.fillMaxWidth()) }
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            // Captures the current text into a fresh lookup. An empty query means the button asks
            // for the product list.
            Button({ generation++; lookup = ContractPickerLookup(generation, query, null); selected = null }) { Text(if (query.isEmpty()) text.tr("显示品种", "Products") else text.tr("搜索", "Search")) }
            // Clears the text and reloads all products under a new generation.
            if (query.isNotEmpty()) OutlinedButton({ query = ""; generation++; lookup = ContractPickerLookup(generation, "", null) }) { Text(text.tr("显示全部品种", "Show all products")) }
        }
        if (status.isNotEmpty()) WText(status, 12, "OnSurfaceVariant")
        if (error.isNotEmpty()) WText(error, 12, "Error")
        Row(Modifier.fillMaxWidth().weight(1f), Arrangement.spacedBy(16.dp)) {
            if (products.isNotEmpty()) Column(Modifier.weight(.36f).fillMaxHeight().verticalScroll(rememberScrollState()), Arrangement.spacedBy(4.dp)) {
                Text(if (query.isEmpty()) text.tr("全部品种", "All products") else text.tr("搜索结果品种", "Matching products"), style = MaterialTheme.typography.titleSmall)
                products.forEach { product ->
                    val active = selectedProductId == text(product, "id").toLongOrNull()
                    Surface(shape = RoundedCornerShape(7.dp), color = if (active) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent) {
                        // Clears the search and requests this product's months. An id that does
                        // not parse becomes 0, which the effect rejects with the invalid-product
                        // status.
                        OutlinedButton({ generation++; query = ""; lookup = ContractPickerLookup(generation, "", text(product, "id").toLongOrNull() ?: 0); selected = null }, Modifier.fillMaxWidth()) { Text(text(product, "name"), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    }
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // Text for the empty state depends on whether products have loaded. Without them
                // the user is told to wait or change the search, and with them to pick a product.
                if (results.isEmpty()) WEmpty("search", text.tr("暂无可选标的", "No selectable instruments"), if (products.isEmpty()) text.tr("稍等或更换搜索词。", "Wait a moment or change the search.") else text.tr("选择左侧品种查看到期合约；也可搜索代码。", "Choose a product on the left to view contracts, or search by code."), null) {}
                else LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Rows are keyed by ContractCatalog.key, the same key used for deduplication
                    // and for matching the selection.
                    items(results, key = ContractCatalog::key) { instrument ->
                        Surface(shape = RoundedCornerShape(8.dp), color = if (selected?.let { ContractCatalog.key(it) } == ContractCatalog.key(instrument)) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, if (selected?.let { ContractCatalog.key(it) } == ContractCatalog.key(instrument)) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)) {
                            // Clicking a row selects it and clears any earlier error so the
                            // confirm state is not shadowed.
                            Row(Modifier.fillMaxWidth().clickable { selected = instrument; error = "" }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                if (selected?.let { ContractCatalog.key(it) } == ContractCatalog.key(instrument)) { Icon(Icons.Outlined.CheckCircle, null); Spacer(Modifier.width(8.dp)) }
                                // Title joins the symbol with the contract id prefixed by #,
                                // dropping empty parts; symbol ES with contractId 42 gives "ES
                                // #42". The second line joins name and description with a dot,
                                // omitting an empty description.
                                Column(Modifier.weight(1f)) { Text(listOf(text(instrument, "symbol"), (instrument["contractId"] as? JsonPrimitive)?.content?.let { "#$it" }.orEmpty()).filter(String::isNotEmpty).joinToString(" "), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis); Text(listOfNotNull(text(instrument, "name"), text(instrument, "description").ifEmpty { null }).joinToString(" · "), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                // Shows entryTime and expiry joined by an arrow, leaving out
                                // whichever is empty.
                                Text(listOf(text(instrument, "entryTime").ifEmpty { null }, text(instrument, "expiry").ifEmpty { null }).filterNotNull().joinToString(" → "), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 260.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Sends a place request through the desk's shared submit call and suspends until it returns.
 */
private suspend fun submitPlace(controller: ManualDesk) {
    controller.submit("place")
}

/*
 * Sends a modify request through the desk's shared submit call and suspends until it returns.
 */
private suspend fun submitModify(controller: ManualDesk) {
    controller.submit("modify")
}

/*
 * Sends a cancel request through the desk's shared submit call.
 */
private suspend fun submitCancel(desk: ManualDesk) {
    desk.submit("cancel")
}

/*
 * Selects a watch contract by symbol without changing the side tab.
 */
private suspend fun selectWatchSymbol(desk: ManualDesk, symbol: String) {
    desk.selectWatchContract(symbol)
}

/*
 * Selects the symbol's watch contract, then switches the side tab to index 1 once that suspending
 * call returns.
 */
private suspend fun selectWatchContractAndShowTab(desk: ManualDesk, symbol: String, sideTab: MutableState<Int>) {
    desk.selectWatchContract(symbol)
    sideTab.value = 1
}

/*
 * Suspends while the desk refreshes its watchlist, with no other UI change.
 */
private suspend fun refreshWatchlist(desk: ManualDesk) {
    desk.refreshWatch()
}

/*
 * Stores orderKey as a lambda, so callers can pass it as a function value for order JSON objects.
 */
private val orderKeySelector: (JsonObject) -> String = { orderKey(it) }

// Formats the whole part with comma thousands separators, keeping sign and fraction.
private fun grouped(value: Double): String
{
    // The sign is split off first so the minus never lands inside a digit group.
    val plain = value.plainDecimal(); val negative = plain.startsWith('-')
    val body = plain.removePrefix("-"); val whole = body.substringBefore('.'); val fraction = body.substringAfter('.', "")
    // Reversing lets chunked(3) group from the units end. For "-1234567.5", "7654321" becomes
    // "765,432,1", which reverses to "1,234,567" and yields "-1,234,567.5".
    return (if (negative) "-" else "") + whole.reversed().chunked(3).joinToString(",").reversed() + if (fraction.isNotEmpty()) ".$fraction" else ""
}

/**
 * Renders one group's request history: a row of controls above a table of desk requests. Account
 * display names come from the state's accounts, and rows are merged from the desk's unresolved and
 * command lists. The merged rows are narrowed to the group and the query, then given one row per
 * id.
 */
@Composable
fun ColumnScope.RequestHistoryPanel(
    state: JsonObject,
    groupId: String,
    query: String,
    text: UiText,
    connected: Boolean,
    run: (EngineCommand, JsonObject) -> Unit,
    services: DesktopServices,
) {
    // Keyed by account key; the Account column falls back to the raw key when no entry exists.
    val accounts = rows(state, "accounts").associate { account -> account.text("key") to accountDisplay(account) }
    FlowRow {
        // The stop action lays itself out in this row's scope.
        requestHistoryStopAction(text, connected, state, groupId, run)
    }
    val desk = obj(state, "desk")
    // Unresolved rows come before commands, so when an id appears in both lists, distinctBy keeps
    // the unresolved copy.
    val rows = (rows(desk, "unresolved") + rows(desk, "commands"))
        .filter { it.text("groupId") == groupId && matches(it, query) }
        .distinctBy { it.text("id") }
    // Each column reads one field of the desk row through the history helpers below: the time it
    // last changed, the account's display name, symbol, source and broker request, its state and
    // the error code.
    val columns = listOf(
        TableColumn(text.tr("时间", "Time"), 140) { historyUpdatedAt(it, services) },
        TableColumn(text.tr("账户", "Account"), 140) { historyAccountName(it, accounts) },
        TableColumn(text.tr("请求", "Request"), 180) { historyTitle(it, text) },
        TableColumn(text.tr("结果", "Outcome"), 140, color = CellColor.Status) { historyStateLabel(it, text) },
        TableColumn(text.tr("说明", "Details"), 0) { historyErrorText(it) },
    )
    // Rows are keyed by id, which the earlier distinctBy made unique.
    DataTable(rows, ::historyRequestId, "", ::historyNoop, columns, "", modifier = Modifier.weight(1f).fillMaxWidth(), tag = "request-history")
}

// Heading above a table that fills the remaining height of the column.
@Composable
private fun PickerList(
    heading: String,
    modifier: Modifier,
    table: @Composable () -> Unit,
) = Column(modifier) {
    WText(heading, size = 14, bold = true, modifier = Modifier.padding(bottom = 8.dp))
    // The weight makes the table take whatever height is left after the heading.
    Box(Modifier.weight(1f).fillMaxWidth()) { table() }
}
private fun historyRequestId(it: JsonObject) = text(it, "id")
private fun historyNoop(it: String) {}
private fun historyUpdatedAt(it: JsonObject, services: DesktopServices) =
    services.localTime(text(it, "updatedAt"))
/**
 * Uses the mapped display name when the account id is known, otherwise the formatted raw id.
 */
private fun historyAccountName(it: JsonObject, names: Map<String, String>) =
    names[text(it, "account")] ?: displayText(text(it, "account"))
/**
 * Builds a two-line title: symbol and source on the first line, request method on the second.
 */
private fun historyTitle(it: JsonObject, text: UiText) =
    "${text(it, "symbol")} · ${deskSource(text(it, "source"), text)}\n" +
        requestName(text(it, "method"), text)
private fun historyStateLabel(it: JsonObject, text: UiText) = deskState(text(it, "state"), text)
private fun historyErrorText(it: JsonObject) = text(it, "error")
/**
 * Enabled only when connected, not frozen and given a group id. The click lambda is remembered per
 * run and groupId so it stays the same across recompositions. Clicking sends GroupStopEntries with
 * {"id": groupId}.
 */
@Composable
private fun FlowRowScope.requestHistoryStopAction(
    text: UiText,
    connected: Boolean,
    state: JsonObject,
    groupId: String,
    run: (EngineCommand, JsonObject) -> Unit,
) = Action(
    text.tr("停止本组全部入口", "Stop all entries in this group"),
    "requests-stop",
    connected && !flag(state, "frozen") && groupId.isNotEmpty(),
    WStyle.Text,
    "stop",
    remember(run, groupId) {
        { run(EngineCommand.GroupStopEntries, buildJsonObject { put("id", groupId) }) }
    },
)
/**
 * Writing the MutableState recomposes whatever reads it with this group.
 */
private fun authorizeGroup(group: JsonObject, authorizing: MutableState<JsonObject>) {
    authorizing.value = group
}

/**
 * One group's flatten tasks: a button that asks for the live flatten review (its dialog executes
 * the flatten), the group's recorded plans newest first, and the steps of the chosen plan.
 * [enabled] is false without a group or a connection.
 */
@Composable
fun ColumnScope.FlattenPanel(
    state: JsonObject,
    group: JsonObject,
    text: UiText,
    enabled: Boolean,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    run: (EngineCommand, JsonObject) -> Unit,
    open: (SetupDialog) -> Unit,
    services: DesktopServices,
) {
    val report = LocalReport.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val groupId = group.text("id")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Action(
            text.tr("核对并全平本组…", "Review and flatten this group…"), "flatten-preview",
            enabled && !flag(state, "frozen") && !loading.value, WStyle.Danger, "emergency",
        ) {
            loading.value = true
            scope.launch { flattenPanelPreview(open, invoke, state, report, text, groupId, loading) }
        }
    }
    val plans = rows(obj(state, "groupClose"), "plans").filter { it.text("groupId") == groupId }.reversed()
    val chosen = remember(groupId) { mutableStateOf("") }
    val plan = plans.firstOrNull { it.text("id") == chosen.value } ?: plans.firstOrNull()
    // The plans and the chosen plan's steps stand side by side, so each keeps the whole height:
    // stacked in the Manual page's short dock, neither had room left for a single row.
    Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        DataTable(
            plans, { it.text("id") }, plan?.text("id").orEmpty(), { chosen.value = it },
            listOf(
                TableColumn(text.tr("开始", "Started"), 150) { services.localTime(it.text("startedAt")) },
                TableColumn(text.tr("模式", "Mode"), 80) { if (it.text("mode") == "live") text.tr("实盘", "Live") else text.tr("演练", "Dry run") },
                TableColumn(text.tr("状态", "State"), 150, color = CellColor.Status) { deskState(it.text("state"), text) },
                TableColumn(text.tr("已核实步骤", "Confirmed steps"), 120) { p ->
                    "${rows(p, "steps").count { it.text("state") == "confirmed" }} / ${rows(p, "steps").size}"
                },
                TableColumn(text.tr("结束", "Finished"), 150) { services.localTime(it.text("finishedAt")) },
                TableColumn(text.tr("说明", "Details"), 0) { if (it.text("error").isEmpty()) "" else reasonText(it.text("error"), text) },
            ),
            text.tr("本组还没有全平任务。", "No flatten tasks for this group yet."), "flatten-plans",
            modifier = Modifier.weight(3f).fillMaxHeight(),
        )
        if (plan != null) {
            DataTable(
                rows(plan, "steps"), { step -> rows(plan, "steps").indexOf(step).toString() }, "", {},
                listOf(
                    TableColumn(text.tr("步骤", "Step"), 90) { if (it.text("kind") == "cancel") text.tr("撤单", "Cancel") else text.tr("平仓", "Close") },
                    TableColumn(text.tr("账户", "Account"), 150) { accountName(state, it.text("account")) },
                    TableColumn(text.tr("合约", "Symbol"), 110) { it.text("symbol") },
                    TableColumn(text.tr("订单 / 数量", "Order / quantity"), 130) { it.text("orderId").ifEmpty { it.text("quantity") } },
                    TableColumn(text.tr("状态", "State"), 0, color = CellColor.Status) { deskState(it.text("state"), text) },
                ),
                "", "flatten-steps", modifier = Modifier.weight(2f).fillMaxHeight(),
            )
        }
    }
}
