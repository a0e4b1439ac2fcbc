/*
 * Builds the manual trading page: a group toolbar with the authorization status, a chart beside
 * buy and sell panels laid out by the space available, and modal dialogs for picking contracts,
 * authorizing the group and answering desk prompts. Its data comes from three ManualDesk flows
 * (desk state, watchlist state and the pending prompt), collected as Compose state, and from the
 * engine snapshot passed in as state. Remembered locals (dockTab, dockExpanded, sideTab, picker,
 * authorizing) connect the panels to the dialogs: a panel sets picker or authorizing, and the
 * matching dialog at the end of the column stays open until the value is cleared. Commands go out
 * through run, which returns nothing, or through the suspending invoke, which returns a
 * JsonElement?.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.workingOrder
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Declared on ColumnScope so the desk area can use Modifier.weight(1f) and fill the height left
 * below the toolbar and the notice.
 */
@Composable
fun ColumnScope.ManualOrdersPage(
    state: JsonObject,
    desk: ManualDesk,
    groupId: String,
    query: String,
    text: UiText,
    connected: Boolean,
    dark: Boolean,
    run: (EngineCommand, JsonObject?) -> Unit,
    invoke: suspend (EngineCommand, JsonObject?) -> JsonElement?,
    open: (SetupDialog) -> Unit,
    services: DesktopServices,
    request: NavigationRequest?,
    selectGroup: (String) -> Unit,
) {
    // Collecting these flows makes the page recompose whenever the desk, the watchlist or the
    // pending prompt changes.
    val deskState by desk.state.collectAsState()
    val watchState by desk.watch.state.collectAsState()
    val prompt by desk.prompt.collectAsState()
    // Null when groupId matches no row in groups; the select then shows an empty name and the
    // authorize button is disabled.
    val group = state.rows("groups").firstOrNull { it.text("id") == groupId }
    var dockTab by remember { mutableStateOf(DeskTab.Orders) }
    var dockExpanded by remember { mutableStateOf(true) }
    // Set once the dock tab has been chosen explicitly, by the user or by a navigation request.
    var dockTouched by remember { mutableStateOf(false) }
    // Chooses the panel shown in the narrow layout: 0 shows the dock and any other value shows the
    // sell tab; it starts at 1.
    var sideTab by remember { mutableStateOf(1) }
    // forWatchlist + (abbr, underlying) for the contract picker dialog.
    var picker by remember { mutableStateOf<Pair<Boolean, Pair<String, String>>?>(null) }
    // Holds the group row being authorized; a non-null value shows the AskDialog below.
    val authorizing = remember { mutableStateOf<JsonObject?>(null) }
    // Keyed on the request serial, so a repeated request for the same target with a new serial
    // applies the tab again. Only requests for the Manual page whose tab matches a DeskTab entry
    // name take effect; any other name is ignored.
    LaunchedEffect(request?.serial) {
        if (request?.target?.page == "Manual") {
            DeskTab.entries.firstOrNull { it.name == request.target.tab }?.let { dockTab = it; dockExpanded = true; dockTouched = true }
        }
    }
    // Switches the freeze button's label, tone and icon.
    val frozen = state.flag("frozen")
    val selectedRow = desk.selectedOrderRow
    val working = workingOrder(selectedRow)
    val wpf = localWpf.current
    // Takes the first authorization in the desk entry whose source is panel and whose groupId is
    // this group; null means trading is locked.
    val grant = state.obj("desk").rows("authorizations").firstOrNull { it.text("source") == "panel" && it.text("groupId") == groupId }
    // Group toolbar on the left, authorization state on the right.
    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            WButton(text.tr("选择账户组", "Select group"), onClick = { open(SetupDialog.Groups) }, tone = WButtonTone.Input, icon = AppIcons.Account, fill = false)
            Box {
                // The option list is empty and the index is -1, so the group rows are passed in
                // through placeholder, shown by name and tagged by id.
                WSelect(
                    text.tr("选择", "Select") + " · " + (group?.text("name") ?: ""), emptyList(), -1, { selectGroup(it) },
                    width = 190.dp, placeholder = state.rows("groups"), valueText = { it.text("name") }, itemText = { it.text("name") }, itemTag = { it.text("id") },
                )
            }
            // Buttons that act through the engine are disabled while disconnected; the group
            // picker and the select stay usable.
            WButton(
                text.tr("批量设置账户", "Set accounts"), onClick = { open(SetupDialog.BatchAccounts) }, enabled = connected, tone = WButtonTone.Secondary, fill = false, icon = AppIcons.Account,
                modifier = Modifier.testTag("manual-batch-accounts"),
            )
            WButton(
                if (frozen) text.tr("已冻结", "Frozen") else text.tr("冻结组", "Freeze group"), onClick = { open(SetupDialog.Freeze) },
                enabled = connected, tone = if (frozen) WButtonTone.Secondary else WButtonTone.Warning, role = WButtonRole.Secondary,
                icon = if (frozen) AppIcons.Unlock else AppIcons.Lock, fill = false, modifier = Modifier.testTag("manual-freeze-group"),
            )
            WButton(
                text.tr("切换到连接", "Switch bridge"), onClick = { open(SetupDialog.Connection) }, enabled = connected, tone = WButtonTone.Secondary, fill = false, icon = AppIcons.Connection,
                modifier = Modifier.testTag("manual-switch-connection"),
            )
            // Opens the authorization dialog by storing the current group row; the button is off
            // when no group matched.
            WButton(
                text.tr("授权手动交易", "Authorize manual trading"), onClick = { authorizing.value = group }, enabled = connected && group != null,
                tone = WButtonTone.Secondary, fill = false, icon = AppIcons.Lock,
            )
        }
        // Three outcomes: no grant gives Trading locked; mode live gives Real trading enabled in
        // Error tone; any other mode, for example "dry", gives Dry run enabled in Success tone.
        val grantLabel = when { grant == null -> text.tr("交易未授权", "Trading locked"); grant.text("mode") == "live" -> text.tr("真实交易已启用", "Real trading enabled"); else -> text.tr("演练已启用", "Dry run enabled") }
        WStateLine(
            grantLabel,
            if (grant == null) "OnSurfaceVariant" else if (grant.text("mode") == "live") "Error" else "Success",
            13, true,
            modifier = Modifier.weight(1f).padding(start = 4.dp, bottom = 8.dp), testTag = "manual-authorization",
        )
    }
    // Notices with tone error or warning use the Error color, all others use Primary, and the text
    // is capped at three lines.
    deskState.notice?.let { WText(it.deskNoticeText(text), 12, if (it.tone == "error" || it.tone == "warning") "Error" else "Primary", modifier = Modifier.padding(bottom = 6.dp).testTag("manual-notice"), maxLines = 3) }
    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
        // At 960dp or wider, three columns of weight 0.5 each go to DeskFrame; below that the list
        // is empty. For example, a 1200dp-wide area takes the horizontal path.
        val horizontal = maxWidth >= 960.dp
        val columns = if (horizontal) {
            listOf(HorizontalDeskColumn("chart", 0.5f), HorizontalDeskColumn("buy", 0.5f), HorizontalDeskColumn("sell", 0.5f))
        } else {
            listOf()
        }
        val left = @Composable {
            DeskChart(desk, text, modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()))
        }
        val middle = @Composable {
            BoxWithConstraints(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // At 760dp or wider the dock and the sell tab sit side by side. When dockTab is
                // Watchlist the dock is compact and the sell tab full size; for any other tab it
                // is the other way round.
                val dualSide = maxWidth >= 760.dp
                val buyShown = !dualSide || dockTab != DeskTab.Watchlist
                val sellShown = !dualSide || dockTab == DeskTab.Watchlist
                if (dualSide) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // onAskReason asks the desk with user(zh, en), or with trRaw when that is
                    // blank, and writes each returned key and value into the intent. onToggle
                    // flips dockExpanded only when this side is shown, but always marks the tab as
                    // touched.
                    Box(Modifier.weight(1f)) { DeskDock(desk, watchState, text, dark, wpf, compact = !buyShown, showTabs = false, activeTab = dockTab, preview = selectedRow,
                        onOpenContracts = { a, u -> picker = true to (a to u) }, onAskReason = { top, zh, en -> desk.ask(user(zh, en).ifBlank { trRaw(zh, en) }, top).forEach { (k, v) -> desk.updateIntent(k, v) } },
                        onFlatten = { scope -> desk.flattenScope(scope, invoke) },
                        onSelectTab = { dockTab = it; dockTouched = true }, onSelectExpanded = { dockExpanded = it }, onTab = { dockTab = it },
                        onToggle = { buyShown.takeIf { shown -> shown }?.let { dockExpanded = !dockExpanded }; dockTouched = true }) }
                    // A changed stop answer is written to the SG_STOP form field.
                    Box(Modifier.weight(1f)) { DeskSellTab(desk, text, connected, { open(it) }, run, compact = !sellShown, stagePreview = selectedRow,
                        onOpenContracts = { a, u -> picker = false to (a to u) }, onStopAnswerChanged = { desk.setField(FormFieldId.SG_STOP, it) },
                        onFlatten = { scope -> desk.flattenScope(scope, invoke) }, onToggle = { sellShown.takeIf { shown -> shown }?.let { dockExpanded = !dockExpanded }; dockTouched = true }) }
                } else {
                    // In the narrow layout, picking a dock tab also expands the dock and marks it
                    // touched.
                    DeskDualTabs(dark = dark, dockTab = dockTab, sideTab = sideTab, onDock = { dockTab = it; dockExpanded = true; dockTouched = true }, onSide = { sideTab = it })
                    if (sideTab == 0) Box(Modifier.fillMaxWidth()) {
                        // Here compact follows dockExpanded directly, and onToggle flips it
                        // without any condition.
                        DeskDock(desk, watchState, text, dark, wpf, compact = !dockExpanded, showTabs = false, activeTab = dockTab, preview = selectedRow,
                            onOpenContracts = { a, u -> picker = true to (a to u) }, onAskReason = { top, zh, en -> desk.ask(user(zh, en).ifBlank { trRaw(zh, en) }, top).forEach { (k, v) -> desk.updateIntent(k, v) } },
                            onFlatten = { scope -> desk.flattenScope(scope, invoke) },
                            onSelectTab = { dockTab = it; dockTouched = true }, onSelectExpanded = { dockExpanded = it }, onTab = { dockTab = it }, onToggle = { dockExpanded = !dockExpanded })
                    } else Box(Modifier.fillMaxWidth()) { DeskSellTab(desk, text, connected, { open(it) }, run, compact = false, stagePreview = selectedRow,
                        onOpenContracts = { a, u -> picker = false to (a to u) }, onStopAnswerChanged = { desk.setField(FormFieldId.SG_STOP, it) },
                        onFlatten = { scope -> desk.flattenScope(scope, invoke) }) }
                }
            }
        }
        // DeskFrame places the chart slot and the desk slot according to columns.
        DeskFrame(Modifier.fillMaxWidth(), left, middle, columns = columns)
    }
    // Emergency stop shared by the dialogs below: disarms everything that is armed.
    val stopAll: suspend () -> Unit = { invoke(EngineCommand.GroupDisarmAll, emptyPayload) }
    // The dialog's underlying parameter receives abbr, while both abbr and underlying go to
    // pickContract. A pick made for orders rather than the watchlist switches the narrow layout to
    // the sell tab.
    picker?.let { (forWatchlist, ctx) ->
        val (abbr, underlying) = ctx
        ContractPickerDialog(
            underlying = abbr, accountName = desk.accountName(abbr), forWatchlist = forWatchlist, invoke = invoke,
            text = text, connected = connected, stopAll = stopAll, onDismiss = { picker = null },
            onPick = { contract -> desk.pickContract(contract, forWatchlist, abbr, underlying); if (!forWatchlist) sideTab = 1 },
        )
    }
    // The user must type the exact group name before confirming. Confirm authorizes with the typed
    // value and then sends a Snapshot command; cancel clears authorizing.
    authorizing.value?.let { c ->
        val name = c.text("name")
        AskDialog(
            title = text.tr("授权手动交易", "Authorize manual trading"),
            question = text.tr("该面板可向「${name}」组内参与账户发送真实订单。输入完整组名：", "This panel may send real orders to participating accounts in \"$name\". Type the exact group name:"),
            t = text, connected = connected, onCancel = { authorizing.value = null }, stopAll = stopAll,
            expectedText = name, fieldTestTag = "manual-authorize-name",
            onConfirm = { desk.authorize(it); invoke(EngineCommand.Snapshot, emptyPayload).also { authorizing.value = null } },
        )
    }
    prompt?.let { p ->
        key(p) {
            FormDialog(title = text.tr(p.title.zh, p.title.en), text = text, confirmLabel = text.tr(p.accept.zh, p.accept.en), tone = "alert",
                connected = connected, onDismiss = { desk.answer(p, false) }, onConfirm = { desk.answer(p, true) },
                stopAll = stopAll, width = 720.dp, height = 500.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    WText(p.body(text), 13, "Error")
                    // Shown only for prompts with close set, to say the page stays locked until
                    // the prompt is resolved.
                    if (p.close) WText(text.tr("决议前页面锁定；确认不交易后才能关闭确认窗。", "The page stays locked until resolved; closing waits for the confirm-no-trade decision."), 12, "OnSurfaceVariant")
                }
            }
        }
    }
}
