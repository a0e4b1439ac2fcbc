/*
 * Builds the manual orders page's action row and the small helpers that feed its order and
 * position lists. The row holds a group selector, enable and stop panel buttons gated by
 * connection, freeze and desk state, and a help dialog. The remaining functions turn order and
 * position JSON objects into display text. The handlers pass desk work to desk.run under a short
 * label and move the dock or side tab through shared MutableState.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject

// Group selector and panel authorization actions shown above the manual orders page.
@Composable
private fun FlowRowScope.Actions(
    state: JsonObject,
    groupId: String,
    grouped: (String) -> Unit,
    tr: UiText,
    group: JsonObject?,
    desk: ManualDesk,
    onHelp: (SetupDialog.Help) -> Unit,
    connected: Boolean,
    frozen: Boolean,
    deskState: State<DeskState>,
    authorizing: MutableState<Boolean>
) {
    GroupSelector(
        state = state,
        groupId = groupId,
        onGroupId = grouped,
        uiText = tr,
        modifier = Modifier
            .padding(end = 4.dp, bottom = 8.dp),
        testTag = "manual-group"
    )

    // Enabling also requires a selected group and no flattening in progress, so the button stays
    // disabled while group is null.
    Action(
        label = tr.tr("启用面板", "Enable panel"), testTag = "manual-authorize",
        enabled = isEnabled(connected, frozen, deskState, "authorize") &&
            group != null && !deskState.value.flattening,
        style = WStyle.Tonal, icon = "unlock"
    ) { authorizePanel(group, authorizing) }
    // Stop is only enabled while the desk state reports the panel as authorized.
    Action(
        label = tr.tr("停止面板", "Stop panel"), testTag = "manual-revoke",
        enabled = isEnabled(connected, frozen, deskState, "revoke") &&
            deskState.value.authorized,
        style = WStyle.Text, icon = "stop"
    ) { desk.run("revoke") { desk.revoke() } }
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

// Orders from an offline account are shown from the cache.
private fun orderStatusLabel(tr: UiText, it: JsonObject): String =
    if (it.flag("online")) orderStatus(it.text("status"), tr)
    else tr.tr("缓存", "Cached")

/**
 * Joins the raw text fields, so filled "2" and quantity "5" give "2 / 5".
 */
private fun orderFill(it: JsonObject): String =
    it.text("filled") + " / " + it.text("quantity")

private fun orderPriceLabel(tr: UiText, it: JsonObject): String =
    orderPrices(it, tr)

/**
 * The side tab reset to 0 sits inside the block given to desk.run, so it only happens when that
 * block runs.
 */
private fun loadOrder(desk: ManualDesk, sideTab: MutableState<Int>, it: String) {
    desk.run("load") {
        desk.load()
        sideTab.value = 0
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
 * Switches to side tab 1 inside the desk.run block, after positionChart is called.
 */
private fun showPositionChart(desk: ManualDesk, sideTab: MutableState<Int>, symbol: String) {
    desk.run("position-chart") {
        desk.positionChart(symbol)
        sideTab.value = 1
    }
}

// Side tabs are identified by their index as text.
private fun selectSideTab(sideTab: MutableState<Int>, it: String) {
    // toInt throws NumberFormatException for text that is not an integer.
    sideTab.value = it.toInt()
}
